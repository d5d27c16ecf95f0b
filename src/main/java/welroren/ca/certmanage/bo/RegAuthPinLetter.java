/*
 * Holds a registration authority's PIN letter template: the document bytes, their content type and
 * file name, the owning organization and the letter name. The letter's id is the inherited entity
 * id, also reachable as pinLetterId. The bytes can be read and written under two names, content
 * and documentContent, which share one field.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A PIN letter template of a registration authority.
 */
public class RegAuthPinLetter extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private byte[] content;
	private String contentType;
	private String documentName;
	private Long orgId;
	private String pinLetterName;

	/**
	 * dateChanged and modifiedBy have no field declared in this class. pinLetterId is not listed;
	 * its accessors map to the entity id.
	 */
	private static final String[] attributeNames = {
		"content",
		"contentType",
		"documentName",
		"orgId",
		"pinLetterName",
		"dateChanged",
		"modifiedBy"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		checkMaxLength("contentType", contentType, 255);
		checkMaxLength("documentName", documentName, 255);
		checkMaxLength("pinLetterName", pinLetterName, 255);
	}

	public byte[] getContent() {
		return content;
	}

	/**
	 * Stores the caller's array itself, not a copy, so later changes to that array show through
	 * getContent.
	 */
	public void setContent(byte[] content) {
		this.content = content;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/** The id of the letter. */
	public Long getPinLetterId() {
		return getId();
	}

	/**
	 * Writes the inherited id, so getId and getPinLetterId always return the same value.
	 */
	public void setPinLetterId(Long pinLetterId) {
		setId(pinLetterId);
	}

	public String getPinLetterName() {
		return pinLetterName;
	}

	public void setPinLetterName(String pinLetterName) {
		this.pinLetterName = pinLetterName;
	}

	/**
	 * The same attribute as content.
	 */
	public byte[] getDocumentContent() {
		return content;
	}

	/**
	 * Overwrites the same field as setContent, so whichever of the two is called last wins.
	 */
	public void setDocumentContent(byte[] documentContent) {
		this.content = documentContent;
	}
}
