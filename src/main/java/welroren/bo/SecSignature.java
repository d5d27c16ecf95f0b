/*
 * Holds a stored signature as an entity: the signature bytes and the signed document bytes, the
 * archive and organization ids, the format and type ids, and the signer's name. validate passes
 * only signedBy to checkMaxLength, with a limit of 255. The ids and the byte arrays are not
 * checked there.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A signature stored in the archive, with the signed document.
 */
public class SecSignature extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long archiveId;
	private byte[] document;
	private Long orgId;
	private byte[] signature;
	private Long signatureFormatId;
	private Long signatureTypeId;
	private String signedBy;

	private static final String[] attributeNames = {
		"archiveId",
		"document",
		"orgId",
		"signature",
		"signatureFormatId",
		"signatureTypeId",
		"signedBy"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		checkMaxLength("signedBy", signedBy, 255);
	}

	public Long getArchiveId() {
		return archiveId;
	}

	public void setArchiveId(Long archiveId) {
		this.archiveId = archiveId;
	}

	public byte[] getDocument() {
		return document;
	}

	/**
	 * The setters for document and signature keep the array passed in, and the getters return that
	 * same array. Later writes to the array by a caller therefore show through this object.
	 */
	public void setDocument(byte[] document) {
		this.document = document;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public Long getSignatureFormatId() {
		return signatureFormatId;
	}

	public void setSignatureFormatId(Long signatureFormatId) {
		this.signatureFormatId = signatureFormatId;
	}

	public Long getSignatureTypeId() {
		return signatureTypeId;
	}

	public void setSignatureTypeId(Long signatureTypeId) {
		this.signatureTypeId = signatureTypeId;
	}

	public String getSignedBy() {
		return signedBy;
	}

	public void setSignedBy(String signedBy) {
		this.signedBy = signedBy;
	}
}
