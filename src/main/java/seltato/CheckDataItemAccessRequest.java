/*
 * Request object that carries a data item name and an access type. getRequestName returns a fixed
 * request-name string, and getErrorResponse wraps an error code and message in an
 * AccessCheckResponse, so failures of this request come back with the same response type.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class CheckDataItemAccessRequest extends SecPKIRequest {
    private static final long serialVersionUID = 100010L;

    private String dataItemName;

    /**
     * Boxed Integer, so the access type stays null until setAccessType is called.
     */
    private Integer accessType;

    public void setAccessType(Integer accessType) {
        this.accessType = accessType;
    }

    public Integer getAccessType() {
        return accessType;
    }

    public void setDataItemName(String dataItemName) {
        this.dataItemName = dataItemName;
    }

    public String getDataItemName() {
        return dataItemName;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.checkDataItemAccess";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new AccessCheckResponse(errorCode, errorMessage);
    }
}
