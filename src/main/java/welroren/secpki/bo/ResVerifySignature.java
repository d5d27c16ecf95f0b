package welroren.secpki.bo;

import welroren.secpki.api.SecPKIResponse;

/**
 * The response to a signature verification: one check result per document signature.
 */
public class ResVerifySignature extends SecPKIResponse {

	private static final long serialVersionUID = 20250801001L;

	private DocumentSigCheckResult[] documentSigCheckResult;

	public ResVerifySignature() {
	}

	public ResVerifySignature(int statusCode, String statusMessage) {
		super(statusCode, statusMessage);
	}

	public DocumentSigCheckResult[] getDocumentSigCheckResult() {
		return documentSigCheckResult;
	}

	public void setDocumentSigCheckResult(DocumentSigCheckResult[] documentSigCheckResult) {
		this.documentSigCheckResult = documentSigCheckResult;
	}
}
