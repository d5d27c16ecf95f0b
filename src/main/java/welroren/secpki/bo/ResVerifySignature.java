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

	/** True when there is at least one check result and every check result is valid. */
	public boolean getValid() {
		// A missing or empty result list counts as not valid, so an error response built with the
		// status constructor never reports valid.
		if (documentSigCheckResult == null || documentSigCheckResult.length == 0) {
			return false;
		}
		for (DocumentSigCheckResult result : documentSigCheckResult) {
			// A null element fails the whole response instead of being skipped.
			if (result == null || !result.isValid()) {
				return false;
			}
		}
		return true;
	}
}
