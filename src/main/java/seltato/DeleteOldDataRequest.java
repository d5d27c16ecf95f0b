/*
 * Carries a cutoff date for an old-data delete operation, with a fixed operation name and a
 * matching error response type.
 */
package seltato;

import java.util.Date;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class DeleteOldDataRequest extends SecPKIRequest {

	private static final long	serialVersionUID	= 100006L;

	/**
	 * Keeps the same Date reference that was passed in, not a copy, and stays null until
	 * setCutoffDate is called.
	 */
	private Date	cutoffDate;

	/**
	 * @param cutoffDate
	 *            the cutoffDate to set
	 */
	public void setCutoffDate(final Date cutoffDate) {
		this.cutoffDate = cutoffDate;
	}

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqDeleteOldData";
	}

	@Override
	public SecPKIResponse getErrorResponse(final int errorNumber, final String description) {
		return new DeleteOldDataErrorResponse(errorNumber, description);
	}

}
