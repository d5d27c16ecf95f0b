/*
 * Bundles documents, their signatures and a set of options for a signature check into a request
 * with a fixed operation name. On failure it builds a ResVerifySignature from the status and
 * message, so a failure comes back in the signature-check response type with no check results.
 * Every option is a wrapper type, so each stays null until its setter runs, and a reader can tell
 * an unset option from false or zero.
 */
package welroren.secpki.bo;

import seltato.ErrorResponse;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * A request to verify signatures of documents: the documents with their signatures and what the check requires.
 */
public class ReqVerifySignature extends SecPKIRequest {

	private static final long serialVersionUID = 20250801001L;

	private Boolean allowPseudonym;
	private Boolean checkPermissionToSign;
	/**
	 * The documents with their signatures to check; null until set, and the setter stores the
	 * given array reference.
	 */
	private DocumentSig[] documentSig;
	private Boolean generateVerifyReports;
	/**
	 * insertArchiveTimestamp and insertTimestampIfMissing are separate flags, and both are sent as
	 * set, with no rule here tying one to the other.
	 */
	private Boolean insertArchiveTimestamp;
	private Boolean insertTimestampIfMissing;
	private Boolean requireNonRepudiationFlag;
	/**
	 * No check here keeps the requirement flags consistent with each other; each is carried
	 * exactly as set.
	 */
	private Boolean requirePrivKeyInQualifiedSignatureCreationDevice;
	private Boolean requireQualifiedCert;
	private Boolean returnSignersCert;
	private Boolean returnSignersUserId;
	/**
	 * Unlike the other options, this is a numeric id rather than a flag.
	 */
	private Integer signDataTypeId;
	/**
	 * storeDocuments and storeSignatures are set apart, so a request may ask to store one without
	 * the other.
	 */
	private Boolean storeDocuments;
	private Boolean storeSignatures;
	private Boolean treatExistingSigAsError;

	/**
	 * Returns the same constant on every call, so the name cannot vary per instance.
	 */
	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.reqVerifySignature";
	}

	/**
	 * Builds the typed response with the given status and message; its array of check results
	 * stays null.
	 */
	@Override
	public SecPKIResponse getErrorResponse(int status, String errorMessage) {
		return new ResVerifySignature(status, errorMessage);
	}

	public Boolean getAllowPseudonym() {
		return allowPseudonym;
	}

	public void setAllowPseudonym(Boolean allowPseudonym) {
		this.allowPseudonym = allowPseudonym;
	}

	public Boolean getCheckPermissionToSign() {
		return checkPermissionToSign;
	}

	public void setCheckPermissionToSign(Boolean checkPermissionToSign) {
		this.checkPermissionToSign = checkPermissionToSign;
	}

	/**
	 * Hands out the stored array itself, so changes made through it change this request.
	 */
	public DocumentSig[] getDocumentSig() {
		return documentSig;
	}

	public void setDocumentSig(DocumentSig[] documentSig) {
		this.documentSig = documentSig;
	}

	public Boolean getGenerateVerifyReports() {
		return generateVerifyReports;
	}

	public void setGenerateVerifyReports(Boolean generateVerifyReports) {
		this.generateVerifyReports = generateVerifyReports;
	}

	public Boolean getInsertArchiveTimestamp() {
		return insertArchiveTimestamp;
	}

	public void setInsertArchiveTimestamp(Boolean insertArchiveTimestamp) {
		this.insertArchiveTimestamp = insertArchiveTimestamp;
	}

	public Boolean getInsertTimestampIfMissing() {
		return insertTimestampIfMissing;
	}

	public void setInsertTimestampIfMissing(Boolean insertTimestampIfMissing) {
		this.insertTimestampIfMissing = insertTimestampIfMissing;
	}

	public Boolean getRequireNonRepudiationFlag() {
		return requireNonRepudiationFlag;
	}

	public void setRequireNonRepudiationFlag(Boolean requireNonRepudiationFlag) {
		this.requireNonRepudiationFlag = requireNonRepudiationFlag;
	}

	public Boolean getRequirePrivKeyInQualifiedSignatureCreationDevice() {
		return requirePrivKeyInQualifiedSignatureCreationDevice;
	}

	public void setRequirePrivKeyInQualifiedSignatureCreationDevice(Boolean requirePrivKeyInQualifiedSignatureCreationDevice) {
		this.requirePrivKeyInQualifiedSignatureCreationDevice = requirePrivKeyInQualifiedSignatureCreationDevice;
	}

	public Boolean getRequireQualifiedCert() {
		return requireQualifiedCert;
	}

	public void setRequireQualifiedCert(Boolean requireQualifiedCert) {
		this.requireQualifiedCert = requireQualifiedCert;
	}

	public Boolean getReturnSignersCert() {
		return returnSignersCert;
	}

	public void setReturnSignersCert(Boolean returnSignersCert) {
		this.returnSignersCert = returnSignersCert;
	}

	public Boolean getReturnSignersUserId() {
		return returnSignersUserId;
	}

	public void setReturnSignersUserId(Boolean returnSignersUserId) {
		this.returnSignersUserId = returnSignersUserId;
	}

	public Integer getSignDataTypeId() {
		return signDataTypeId;
	}

	public void setSignDataTypeId(Integer signDataTypeId) {
		this.signDataTypeId = signDataTypeId;
	}

	public Boolean getStoreDocuments() {
		return storeDocuments;
	}

	public void setStoreDocuments(Boolean storeDocuments) {
		this.storeDocuments = storeDocuments;
	}

	public Boolean getStoreSignatures() {
		return storeSignatures;
	}

	public void setStoreSignatures(Boolean storeSignatures) {
		this.storeSignatures = storeSignatures;
	}

	public Boolean getTreatExistingSigAsError() {
		return treatExistingSigAsError;
	}

	public void setTreatExistingSigAsError(Boolean treatExistingSigAsError) {
		this.treatExistingSigAsError = treatExistingSigAsError;
	}
}
