/*
 * Carries one data item id for a delete operation, along with a fixed operation name and a
 * matching error response type.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class DeleteDataItemRequest extends SecPKIRequest {

	private static final long	serialVersionUID	= 100008L;

	/**
	 * Boxed, so it stays null until setDataItemId is called, and the setter accepts null too.
	 */
	private Integer	dataItemId;

	/**
	 * @param dataItemId
	 *            the dataItemId to set
	 */
	public void setDataItemId(final Integer dataItemId) {
		this.dataItemId = dataItemId;
	}

	public Integer getDataItemId() {
		return dataItemId;
	}

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.reqDeleteDataItem";
	}

	@Override
	public SecPKIResponse getErrorResponse(final int errorNumber, final String description) {
		return new DeleteDataItemErrorResponse(errorNumber, description);
	}

}
