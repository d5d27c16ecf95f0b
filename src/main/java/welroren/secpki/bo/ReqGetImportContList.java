/*
 * Request object carrying one import medium id. getRequestName returns a fixed name string, and
 * getErrorResponse wraps a status and message in an ErrorResponse.
 */
package welroren.secpki.bo;

import seltato.ErrorResponse;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * A request for the list of containers of an import medium of the archive.
 */
public class ReqGetImportContList extends SecPKIRequest {

	private static final long serialVersionUID = 20250801001L;

	private Long importMediumId;

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqGetImportContList";
	}

	@Override
	public SecPKIResponse getErrorResponse(int status, String errorMessage) {
		return new ErrorResponse(status, errorMessage);
	}

	public Long getImportMediumId() {
		return importMediumId;
	}

	public void setImportMediumId(Long importMediumId) {
		this.importMediumId = importMediumId;
	}

	public void setImportMediumId(int importMediumId) {
		// Boxes the int and passes it to the Long setter, so 5 is stored as 5L and both overloads
		// fill the same field.
		setImportMediumId(Long.valueOf(importMediumId));
	}
}
