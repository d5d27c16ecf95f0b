package seltato;

/**
 * The texts of a history entry: subject, reason and comment, for example of a refusal.
 */
public class PlainTextHolder extends StepHolder {

    private String subject;
    private String reason;
    private String comment;

    /**
     * The texts are stored as given, and any of them may be null.
     */
    public PlainTextHolder(String subject, String reason, String comment) {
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
