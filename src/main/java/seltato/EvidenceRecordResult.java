package seltato;

import java.util.Date;

/**
 * The outcome of validating one evidence record (RFC 4998): whether it proves the existence of the
 * data, the date of its earliest archive time stamp and, when it fails, why.
 */
public class EvidenceRecordResult {

    private final boolean valid;
    private final Date archiveTimeStampDate;
    private final String errorMessage;
    private final String description;

    /**
     * @param valid                the record proves the existence of the data
     * @param archiveTimeStampDate the date of the earliest archive time stamp, or null
     * @param errorMessage         why the record is not valid, or null
     * @param description          a short text about the record for display (may hold HTML line breaks)
     */
    public EvidenceRecordResult(boolean valid, Date archiveTimeStampDate, String errorMessage, String description) {
        this.valid = valid;
        this.archiveTimeStampDate = archiveTimeStampDate;
        this.errorMessage = errorMessage;
        this.description = description;
    }

    public boolean isValid() {
        return valid;
    }

    public Date getArchiveTimeStampDate() {
        return archiveTimeStampDate;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The description given, else the validity with the archive date or the error message.
     */
    public String getDescription() {
        // A given description takes precedence, so a valid result built with one never shows its
        // archive date here.
        if (null != description) {
            return description;
        }
        if (valid) {
            // The date is printed with Date.toString, in the default time zone of the JVM.
            return "Valid evidence record" + ((null == archiveTimeStampDate) ? "." : ", archived at " + archiveTimeStampDate + ".");
        }
        // The error message is appended as it stands, with no closing period added after it.
        return "Invalid evidence record" + ((null == errorMessage) ? "." : ": " + errorMessage);
    }
}
