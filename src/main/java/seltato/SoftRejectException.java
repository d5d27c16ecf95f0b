package seltato;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * This exception is thrown when an operation fails, but is not fatal.
 * It may succeed, for instance, if the submitter overrides the remarks.
 * The  exception  includes  details  on  the  reject  reasons  and  an
 * indication  whether  a  successful  response  is  still possible with
 * identical parameters.
 */
public class SoftRejectException extends Exception {

    private static final long serialVersionUID = 20221125001L;

    private List<String> rejectReasons;

    /**
     * Package-private, unlike the other fields, so code in seltato can change it after
     * construction.
     */
    boolean overridable;

    private byte[] data;

    /**
     * Constructs a SoftRejectException.
     *
     * @param message A detail message.
     */
    public SoftRejectException(String message, @NotNull List<String> rejectReasons,
                               boolean overridable, byte[] data) {
        super(message);
        Objects.requireNonNull(rejectReasons,
                "No rejectReasonList to construct a CertSignReqSoftRejectException.");
        // Stores the caller's list and array themselves, so later changes by the caller show
        // through the getters.
        this.rejectReasons = rejectReasons;
        this.overridable = overridable;
        this.data = data;
    }

    public List<String> getRejectReasons() {
        return rejectReasons;
    }

    public boolean isOverridable() {
        return overridable;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Returns the full exception message, including details on the RejectReasons if
     * any.
     */
    @Override
    public String toString() {
        // Reasons are appended after the message, separated by spaces. A null message starts the
        // text with "null".
        String fullMsg = getLocalizedMessage();
        if (rejectReasons != null) {
            for (String rr : rejectReasons) {
                fullMsg = fullMsg + " " + rr;
            }
        }
        if (overridable) {
            fullMsg = fullMsg + " The submitter may override the remarks.";
        }
        return fullMsg;
    }
}
