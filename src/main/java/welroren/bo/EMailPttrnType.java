/*
 * Describes a pattern type by a short name, a description and an Integer sms value. validate
 * requires the short name (at most 100 characters) and the description (at most 255), throwing a
 * LookupException at the first failure. The type is neither audited nor versioned.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

public class EMailPttrnType extends Entity {
	private static final long serialVersionUID = 20230314001L;

	private static final String[] attributeNames = { "eMailPttrnTypeId", "shortName", "description", "sms" };

	/**
	 * validate does not check this value, so null is accepted.
	 */
	private Integer   sms;

	@Override 
	public String[] defAttributes() { return attributeNames; }

	@Override public boolean isAuditable() { return false; }
	@Override public boolean isVersioned() { return false; }

	/** Validate e-mail pattern types. */
	@Override
	public void validate() throws LookupException {
		String value = getShortName();
		if (value == null) {
			throw new LookupException(this, "ShortName", BoErrorType.REQUIRED);
		}
		else if (value.length() > 100) {
			throw new LookupException(this, "ShortName", BoErrorType.TOO_LONG);
		}

		value = getDescription();
		if (value == null) {
			throw new LookupException(this, "Description", BoErrorType.REQUIRED);
		}
		else if (value.length() > 255) {
			throw new LookupException(this, "Description", BoErrorType.TOO_LONG);
		}	
	}

	@Override public String getIdAttributeName() { return "eMailPttrnTypeId"; }

	public Integer getSms() { return sms; }
	public void setSms(Integer sms) { this.sms = sms; }

	/** The id of the pattern type (eMailPttrnTypeId). */
	public Long getTypeId() { return getId(); }
	/**
	 * Goes through Entity's Long id, whereas EMailPattern stores the pattern type id as an
	 * Integer, so a caller moving the value between them must convert it.
	 */
	public void setTypeId(Long typeId) { setId(typeId); }
}
