/*
 * Request carrying date bounds and integer id bounds, all nullable and left null until set. Like
 * the other request, it returns a fixed name through getRequestName and builds an ErrorResponse
 * from a status and message.
 */
package welroren.secpki.bo;

import java.util.Date;

import seltato.ErrorResponse;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * A request for the list of import media of the archive, within a date and id range.
 */
public class ReqGetImportMediumList extends SecPKIRequest {

	private static final long serialVersionUID = 20250801001L;

	private Date dateFrom;
	private Date dateTo;
	private Integer idFrom;
	private Integer idTo;

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqGetImportMediumList";
	}

	@Override
	public SecPKIResponse getErrorResponse(int status, String errorMessage) {
		return new ErrorResponse(status, errorMessage);
	}

	public Date getDateFrom() {
		return dateFrom;
	}

	public void setDateFrom(Date dateFrom) {
		// Keeps the caller's Date object itself, so changing that object later shifts this
		// request's bound; setDateTo behaves the same.
		this.dateFrom = dateFrom;
	}

	public Date getDateTo() {
		return dateTo;
	}

	public void setDateTo(Date dateTo) {
		this.dateTo = dateTo;
	}

	public Integer getIdFrom() {
		return idFrom;
	}

	public void setIdFrom(Integer idFrom) {
		this.idFrom = idFrom;
	}

	public Integer getIdTo() {
		return idTo;
	}

	public void setIdTo(Integer idTo) {
		this.idTo = idTo;
	}
}
