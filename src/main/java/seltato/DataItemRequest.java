package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.workflow.bo.DataItem;

/**
 * Asks to create a data item.
 */
public class DataItemRequest extends SecPKIRequest {

    /**
     * Keep this value fixed so serialized requests stay readable across builds.
     */
    private static final long serialVersionUID = 100010L;

    private DataItem dataItem;

    public DataItem getDataItem() {
        return dataItem;
    }

    public void setDataItem(DataItem dataItem) {
        this.dataItem = dataItem;
    }

    @Override
    public String getRequestName() {
        // A fixed name, the same for every instance.
        return "welroren.secappserver.pki.PKIUserSecAppServer.createDataItem";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        // Error answers are DataItemResponse objects as well; their data item id stays null.
        return new DataItemResponse(errorCode, errorMessage);
    }
}
