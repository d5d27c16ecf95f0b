/*
 * Holds one archive object's deletion outcome as four final values that the constructor fixes and
 * the getters return unchanged, so an instance never changes after it is created.
 */
package seltato;

/**
 * The result of deleting one archive object in a TR-ESOR ArchiveDeletionResponse.
 */
public class DeletionResult {

    private final String aoid;
    private final int resultCode;
    /**
     * Boxed, so it may be null, unlike the primitive result code.
     */
    private final Integer minorResultCode;
    private final String message;

    public DeletionResult(String aoid, int resultCode, Integer minorResultCode, String message) {
        this.aoid = aoid;
        this.resultCode = resultCode;
        this.minorResultCode = minorResultCode;
        this.message = message;
    }

    public String getAoid() {
        return aoid;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Integer getMinorResultCode() {
        return minorResultCode;
    }

    public String getMessage() {
        return message;
    }
}
