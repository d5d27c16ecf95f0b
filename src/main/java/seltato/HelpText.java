/*
 * Immutable pair of subject and body strings, set once in the constructor and read through
 * getters; toString prints both.
 */
package seltato;

public class HelpText {
    private final String subject;
    private final String body;

    public HelpText(String subject, String body) {
        this.subject = subject;
        this.body = body;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "ReminderMailContent{" +
                "subject='" + subject + '\'' +
                ", body='" + body + '\'' +
                '}';
    }
}
