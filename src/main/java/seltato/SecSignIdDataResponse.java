package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * A response regarding a SecSign ID's data.
 *
 */
public class SecSignIdDataResponse extends SecPKIResponse {

    /** The serial version UID. */
    private static final long serialVersionUID = 100014L;

    /** The timestamp. */
    private long timestamp;

    /** The count. */
    private int count;

    /** The retrieved data. */
    private byte[] data;

    /**
     * Constructor
     */
    public SecSignIdDataResponse() {
    }

    /**
     * Constructor
     * 
     * @param statusCode
     *     The status code of the response.
     * @param statusMsg
     *     The status message of the response.
     */
    public SecSignIdDataResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }

    /**
     * Gets the timestamp.
     * 
     * @return The timestamp.
     */
    public long getTimestamp() {
        // Defaults to 0 when nothing has assigned it.
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Gets the count.
     * 
     * @return The count.
     */
    public int getCount() {
        // Defaults to 0 when nothing has assigned it.
        return this.count;
    }

    /**
     * Gets the requested data.
     * 
     * @return The requested data.
     */
    public byte[] getData() {
        // Returns the stored array itself rather than a copy, so changes made by the caller alter
        // this response; null when nothing has assigned it.
        return this.data;
    }
}
