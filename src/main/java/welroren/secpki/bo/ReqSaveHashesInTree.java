/*
 * Carries an array of hash payloads and an updateExisting flag as a request with a fixed operation
 * name. On failure, getErrorResponse wraps the status and message in a generic ErrorResponse
 * rather than a typed response.
 */
package welroren.secpki.bo;

import seltato.BinaryPayload;
import seltato.ErrorResponse;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * A request to store document hashes in the hash tree of the long term archive.
 */
public class ReqSaveHashesInTree extends SecPKIRequest {

	private static final long serialVersionUID = 20250801001L;

	private BinaryPayload[] hashes;

	/**
	 * A Boolean wrapper, so it stays null until set and a caller can tell it apart from false.
	 */
	private Boolean updateExisting;

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqSaveHashesInTree";
	}

	@Override
	public SecPKIResponse getErrorResponse(int status, String errorMessage) {
		return new ErrorResponse(status, errorMessage);
	}

	public BinaryPayload[] getHashes() {
		return hashes;
	}

	public void setHashes(BinaryPayload[] hashes) {
		this.hashes = hashes;
	}

	public Boolean getUpdateExisting() {
		return updateExisting;
	}

	public void setUpdateExisting(Boolean updateExisting) {
		this.updateExisting = updateExisting;
	}
}
