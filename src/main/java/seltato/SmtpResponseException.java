/*
 * Signals an SMTP failure and records whether it is permanent. When the message has the form "SMTP
 * response: <reply>", the numeric code, the enhanced code and the reply text are parsed from it.
 */
package seltato;

public class SmtpResponseException extends Exception {
    private boolean permanent;
    private int code;
    private String enhancedCode;   // e.g., "4.2.1"
    private String reply;

    public SmtpResponseException(boolean permanent, String message) {
        this(permanent, message, null);
    }

    public SmtpResponseException(boolean permanent, String message, Throwable cause) {
        super(message, cause);
        this.permanent = permanent;

        if (message.startsWith("SMTP response: ")) {
            // The 15 characters of "SMTP response: " are removed. The rest is split at most twice,
            // at a '-' directly after three leading digits or at any space. For example "550 5.1.1
            // User unknown" gives 550, "5.1.1" and "User unknown", and "421-4.2.1 busy" gives 421,
            // "4.2.1" and "busy". A reply that does not start with digits makes parseInt throw.
            String[] parts = message.substring(15).split("(?<=^\\d{3})-| ",3);
            code = Integer.parseInt(parts[0]);
            if (parts.length > 1) {
                enhancedCode = parts[1];
            }
            if (parts.length > 2) {
                reply = parts[2];
            }
        }
    }

    public int getCode() {
        return code;
    }
}
