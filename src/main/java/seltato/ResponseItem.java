package seltato;

/**
 * The result of one archive object in a TR-ESOR ArchiveDataResponse: its result codes, its AOID and the data locations that were read.
 */
public class ResponseItem {

    private final int majorCode;
    /**
     * Null when the result has no minor code.
     */
    private final Integer minorCode;
    private final String message;
    private final String aoid;
    private final XaipDataLocation[] dataLocations;

    public ResponseItem(int majorCode, Integer minorCode, String message, String aoid, XaipDataLocation[] dataLocations) {
        this.majorCode = majorCode;
        this.minorCode = minorCode;
        this.message = message;
        this.aoid = aoid;
        // The array is kept as given, not copied, so the caller and getDataLocations share it.
        this.dataLocations = dataLocations;
    }

    public int getMajorCode() {
        return majorCode;
    }

    public Integer getMinorCode() {
        return minorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getAoid() {
        return aoid;
    }

    public XaipDataLocation[] getDataLocations() {
        return dataLocations;
    }
}
