/*
 * Holds one e-mail template of an organization: a pattern type, an optional e-mail group, a
 * language, a subject and a body kept as raw bytes, plus modified and oldFormat flags. validate
 * requires orgId, the pattern type, the language, the subject and the body, and limits the
 * optional description and the subject to 255 characters each, stopping at the first failure. Many
 * accessors are aliases. getBody, getMessage and setContent all use the same emailBody array, and
 * several boolean setters write the same modified or oldFormat field, so the last call wins.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

public class EMailPattern extends Entity {
	private static final long serialVersionUID = 20250424001L;

	/** attribute names */
	private static final String[] attributeNames = { "orgId", "eMailPttrnTypeId", "eMailGroupId", "languageId",
			"modified", "dateChanged", "modifiedBy",
			"description", "Subject", "emailBody", "oldFormat" };

	private Long      orgId;
	/**
	 * An Integer, unlike the Long ids beside it; setPatternTypeId and getPatternTypeId share this
	 * field.
	 */
	private Integer   eMailPttrnTypeId;
	private Long      eMailGroupId;
	private Long      languageId;
	private Boolean   modified;
	private String    description;
	private String    subject;
	/**
	 * Raw bytes with no charset stored beside them; setContent fills the array with UTF-8.
	 */
	private byte[]    emailBody;
	private Boolean   oldFormat;

	@Override 
	public String[] defAttributes() { return attributeNames; }
	
	@Override 
	public void validate() throws LookupException {
	if (getOrgId() == null) throw new LookupException(this, "OrgId", BoErrorType.REQUIRED);
	if (getEMailPttrnTypeId() == null) throw new LookupException(this, "EMailPttrnTypeId", BoErrorType.REQUIRED);
		if (getLanguageId()== null) throw new LookupException(this, "LanguageId", BoErrorType.REQUIRED);

		// skipped EntityId, Modified, DateLastChanged, ModifiedBy

		String value = getDescription();
		if ((value != null) && (value.length() > 255)) {
			throw new LookupException(this, "Description", BoErrorType.TOO_LONG);
		}

		// The subject is required while the description is optional; both share the 255-character
		// limit.
		value = getSubject();
		if (value == null) {
			throw new LookupException(this, "Subject", BoErrorType.REQUIRED);
		}
		else if (value.length() > 255) {
			throw new LookupException(this, "Subject", BoErrorType.TOO_LONG);
		}

		// Only null is rejected. An empty byte array passes, and the body length is not limited
		// here.
		if (getEmailBody() == null) {
			throw new LookupException(this, "EmailBody", BoErrorType.REQUIRED);
		}

	}

	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	public Integer getEMailPttrnTypeId() { return eMailPttrnTypeId; }
	public void setEMailPttrnTypeId(Integer eMailPttrnTypeId) { this.eMailPttrnTypeId = eMailPttrnTypeId; }
	/** The type id of the pattern; the same as {@link #getEMailPttrnTypeId()}. */
	public Integer getPatternTypeId() { return eMailPttrnTypeId; }
	public void setPatternTypeId(Integer patternTypeId) { this.eMailPttrnTypeId = patternTypeId; }
	public Long getEMailGroupId() { return eMailGroupId; }
	public void setEMailGroupId(Long eMailGroupId) { this.eMailGroupId = eMailGroupId; }
	public Long getLanguageId() { return languageId; }
	public void setLanguageId(Long languageId) { this.languageId = languageId; }
	public void setModified(Boolean modified) { this.modified = modified; }

	public Boolean getModified() {
		return modified;
	}
	
	/**
	 * Overrides the Entity description accessors with this class's own field, so validate reads
	 * the value stored here.
	 */
	@Override public String getDescription() { return description; }
	@Override public void setDescription(String description) { this.description = description; }
	public String getSubject() { return subject; }
	public void setSubject(String subject) { this.subject = subject; }
	/**
	 * Returns the stored array itself, so a caller changing its bytes changes the entity.
	 */
	public byte[] getEmailBody() { return emailBody; }
	public void setEmailBody(byte[] emailBody) { this.emailBody = emailBody; }
	public Boolean getOldFormat() { return oldFormat; }
	public void setOldFormat(Boolean oldFormat) { this.oldFormat = oldFormat; }


	// The template code names the columns by their meaning.

	/** The body of the pattern (UTF-8); the same as {@link #getEmailBody()}. */
	public byte[] getBody() { return emailBody; }
	public void setBody(byte[] body) { this.emailBody = body; }
	public byte[] getMessage() { return emailBody; }
	public void setMessage(byte[] message) { this.emailBody = message; }
	/**
	 * Encodes the string as UTF-8 into emailBody, e.g. "Hi" becomes two bytes. Null clears the
	 * body, which then fails validate as REQUIRED.
	 */
	public void setContent(String content) { this.emailBody = content == null ? null : content.getBytes(java.nio.charset.StandardCharsets.UTF_8); }

	/** True for a pattern in the old (plain) format; the same as {@link #getOldFormat()}. */
	public Boolean getLegacyFormat() { return oldFormat; }
	public void setLegacyFormat(Boolean legacyFormat) { this.oldFormat = legacyFormat; }
	public Boolean getFormat() { return oldFormat; }
	public void setFormat(Boolean format) { this.oldFormat = format; }
	/**
	 * setPlainText, setFormat and setLegacyFormat all write oldFormat.
	 */
	public void setPlainText(Boolean plainText) { this.oldFormat = plainText; }

	/** Whether the pattern was changed from its default content. */
	public void setChanged(Boolean changed) { this.modified = changed; }
	/**
	 * setActive and setEnabled write the same modified flag as setChanged and setModified, but
	 * take a primitive boolean, so they can never set it to null.
	 */
	public void setActive(boolean active) { this.modified = active; }
	public void setEnabled(boolean enabled) { this.modified = enabled; }

	/** When and by whom the pattern was last changed. */
	public void setUpdateDate(java.util.Date date) { setDateChanged(date); }
	/**
	 * Both delegate to Entity's dateChanged and modifiedBy, which are listed in attributeNames but
	 * have no fields in this class.
	 */
	public void setUpdateUserId(Long userId) { setModifiedBy(userId); }
}
