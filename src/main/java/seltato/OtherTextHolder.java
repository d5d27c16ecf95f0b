package seltato;

/**
 * The texts of a history entry that are not the portfolio's own: subject, reason and comment
 * given by someone else, for example by a delegate.
 */
public class OtherTextHolder extends StepHolder {

    private String subject;
    private String reason;
    private String comment;

    /**
     * Any of the three texts may be null. There are no setters, so they never change after
     * construction.
     */
    public OtherTextHolder(String subject, String reason, String comment) {
        this.subject = subject;
        this.reason = reason;
        this.comment = comment;
    }

    public String getSubject() {
        return subject;
    }

    public String getReason() {
        return reason;
    }

    public String getComment() {
        return comment;
    }
}
