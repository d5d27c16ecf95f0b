/*
 * Holds the filter settings of a signature list request as nullable fields that are set one at a
 * time. getRequestName names the request, and getErrorResponse builds a NotificationListResponse
 * from an error code and message.
 */
package seltato;

import java.util.Date;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Request for a list of archived signatures, filtered by offset, limit, status,
 * date range and filter text.
 */
public class SignatureListRequest extends SecPKIRequest {

	/**
	 * Java serialization compares this value, so changing it makes previously serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = 100018L;
	
	private Integer offset;
    private Integer limit;
    private Integer status;
    private Date fromDate;
    private Date toDate;
    private String filter;
    
	/**
	 * @see #limit
	 */
	public void setOffset(Integer offset) {
		this.offset = offset;
	}
	
	/**
	 * @see #offset
	 */
	public void setLimit(Integer limit) {
		this.limit = limit;
	}
	
	public void setStatus(Integer status) {
		this.status = status;
	}
	
	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}
	
	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}
	
	public void setFilter(String filter) {
		this.filter = filter;
	}

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqGetSecSignatureList";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String message) {
		// The caller's error code and message are passed unchanged into a
		// NotificationListResponse.
		return new NotificationListResponse(errorCode, message);
	}
}
