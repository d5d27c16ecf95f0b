package seltato;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The outcome of validating an archive time stamp: the time stamp, its date, whether it is valid,
 * the messages and the fields they refer to, and whether there were warnings.
 */
public class ValidationResult {

    private final TimeStampInfo timeStampInfo;

    private final Date date;

    private final boolean valid;

    private final List<String> messages;

    private final List<String> fields;

    private final boolean warnings;

    public ValidationResult(TimeStampInfo timeStampInfo, Date date, boolean valid, List<String> messages,
            List<String> fields, boolean warnings) {
        this.timeStampInfo = timeStampInfo;
        this.date = date;
        this.valid = valid;
        // Null lists become empty ones that cannot be modified, so callers can iterate without
        // null checks. Non-null lists are kept as given.
        this.messages = messages == null ? Collections.emptyList() : messages;
        this.fields = fields == null ? Collections.emptyList() : fields;
        this.warnings = warnings;
    }

    public TimeStampInfo getTimeStampInfo() {
        return timeStampInfo;
    }

    /**
     * The same mutable Date is returned, so a caller's change alters this result.
     */
    public Date getDate() {
        return date;
    }

    public boolean isValid() {
        return valid;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getFields() {
        return fields;
    }

    public boolean hasWarnings() {
        return warnings;
    }
}
