/*
 * Carries a document, its hash data and its signature as an Entity with plain getters and setters.
 * defAttributes names seven of its fields plus description, which is not declared here and so is
 * inherited. documentHashCollection, extData, ocspResponses and the two pdfFormFields values are
 * outside that list. validate only caps docHashAlgName at 255 characters.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A document together with its signature, as sent in signing and verification requests.
 */
public class DocumentSig extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private String docHashAlgName;
	private byte[] document;
	private byte[] documentArchiveHash;
	private byte[] documentHash;
	private DocumentHashCollection documentHashCollection;
	/**
	 * Each of these two-dimensional arrays holds several byte blocks; the getters return the outer
	 * array itself, not a copy.
	 */
	private byte[][] extData;
	private byte[][] ocspResponses;
	/**
	 * A Boolean read through a plain get-getter, so null reaches callers, unlike the flags that
	 * CertificateCheckResult reads through is-getters.
	 */
	private Boolean pssPadding;
	private byte[] signature;
	/**
	 * An Integer that validate does not check, so any value, including null, is accepted.
	 */
	private Integer signatureFormatType;

	/**
	 * description is listed even though no such field is declared here; it is the inherited value
	 * that OcspStatusType also reads through getDescription.
	 */
	private static final String[] attributeNames = {
		"docHashAlgName",
		"document",
		"documentArchiveHash",
		"documentHash",
		"pssPadding",
		"signature",
		"signatureFormatType",
		"description"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// docHashAlgName is the only bounded value; byte arrays of any size pass.
		checkMaxLength("docHashAlgName", docHashAlgName, 255);
	}

	public String getDocHashAlgName() {
		return docHashAlgName;
	}

	public void setDocHashAlgName(String docHashAlgName) {
		this.docHashAlgName = docHashAlgName;
	}

	public byte[] getDocument() {
		return document;
	}

	public void setDocument(byte[] document) {
		this.document = document;
	}

	public byte[] getDocumentArchiveHash() {
		return documentArchiveHash;
	}

	public void setDocumentArchiveHash(byte[] documentArchiveHash) {
		this.documentArchiveHash = documentArchiveHash;
	}

	public byte[] getDocumentHash() {
		return documentHash;
	}

	public void setDocumentHash(byte[] documentHash) {
		this.documentHash = documentHash;
	}

	public DocumentHashCollection getDocumentHashCollection() {
		return documentHashCollection;
	}

	public void setDocumentHashCollection(DocumentHashCollection documentHashCollection) {
		this.documentHashCollection = documentHashCollection;
	}

	public byte[][] getExtData() {
		return extData;
	}

	public void setExtData(byte[][] extData) {
		this.extData = extData;
	}

	public byte[][] getOcspResponses() {
		return ocspResponses;
	}

	public void setOcspResponses(byte[][] ocspResponses) {
		this.ocspResponses = ocspResponses;
	}

	public Boolean getPssPadding() {
		return pssPadding;
	}

	public void setPssPadding(Boolean pssPadding) {
		this.pssPadding = pssPadding;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public Integer getSignatureFormatType() {
		return signatureFormatType;
	}

	public void setSignatureFormatType(Integer signatureFormatType) {
		this.signatureFormatType = signatureFormatType;
	}

	/** The values to fill into the form fields of the PDF document before it is signed; not stored. */
	private seltato.FormFieldDataItem[] pdfFormFields;

	/** Whether the filled form fields are made read-only; not stored. */
	private Boolean pdfFormFieldsReadOnly;

	public seltato.FormFieldDataItem[] getPdfFormFields() {
		return pdfFormFields;
	}

	public void setPdfFormFields(seltato.FormFieldDataItem[] pdfFormFields) {
		this.pdfFormFields = pdfFormFields;
	}

	public Boolean getPdfFormFieldsReadOnly() {
		return pdfFormFieldsReadOnly;
	}

	public void setPdfFormFieldsReadOnly(Boolean pdfFormFieldsReadOnly) {
		this.pdfFormFieldsReadOnly = pdfFormFieldsReadOnly;
	}
}
