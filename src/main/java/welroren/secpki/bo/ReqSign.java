/*
 * Holds the document signatures to create as a request with a fixed operation name. On failure,
 * getErrorResponse builds a generic ErrorResponse from the given status and message.
 */
package welroren.secpki.bo;

import seltato.ErrorResponse;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * A request to sign documents with a sign unit of the server.
 */
public class ReqSign extends SecPKIRequest {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * Null until setDocumentSigs is called, which stores the given array reference.
	 */
	private DocumentSig[] documentSigs;

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.reqSign";
	}

	@Override
	public SecPKIResponse getErrorResponse(int status, String errorMessage) {
		return new ErrorResponse(status, errorMessage);
	}

	public DocumentSig[] getDocumentSigs() {
		return documentSigs;
	}

	public void setDocumentSigs(DocumentSig[] documentSigs) {
		this.documentSigs = documentSigs;
	}
}
