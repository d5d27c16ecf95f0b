package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The answer to a {@link DataItemRequest}: status 0 and the id of the new data item.
 */
public class DataItemResponse extends SecPKIResponse {

    /**
     * Keep this value fixed so serialized responses stay readable across builds.
     */
    private static final long serialVersionUID = 100010L;

    /**
     * Stays null in a response built by the status constructor.
     */
    private Long dataItemId;

    public DataItemResponse() {
    }

    /**
     * Sets only the status; the data item id stays null.
     */
    public DataItemResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }

    public Long getDataItemId() {
        return dataItemId;
    }

    public void setDataItemId(Long dataItemId) {
        this.dataItemId = dataItemId;
    }
}
