package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SmtpResponse {
    
    // examples: "211 System status, or system help reply",
    //           "214  Help message",
    //           "220 <domain> Service  ready",
    //           "250*+ Requested mail action okay, completed",
    //           "251++ User not local; will forward to <forward-path>",
    //           "252  Cannot VRFY user, but will accept message and attempt delivery",
    //           "334  (server challenge - not base64 encoded)",
    //           "    354  Start mail input; end with <CRLF>.<CRLF>",
    //           "+ Requested mail action aborted: error in processing",
    //           "421  <domain> Service not available,",

    private List<String> lines = new ArrayList<String>();

    /**
     * Reads one reply, possibly multi-line, and keeps each line's text after the code and
     * separator.
     */
    public SmtpResponse(InputStream input) throws SmtpResponseException, IOException {
        boolean moreLines = true;
        while (moreLines) {
            moreLines = false;
            String line = LineReader.readLine(input);
            Logger.logFine("<-" + line);
            if (line == null) {
                throw new IOException("SMTP response is null.");
            } else if (line.length() < 3) {
                throw new IOException("SMTP response too short: " + line);
            }
            char firstChar = line.charAt(0);
            // Replies 1xx to 3xx are accepted; anything else throws, marked permanent only for
            // 5xx.
            if (firstChar == '1' || firstChar == '2' || firstChar == '3') {
                // A bare three-character line ends the reply and adds no text.
                if (line.length() > 3) {
                    // "250-..." is followed by another line; "250 ..." or any other fourth
                    // character marks the last line.
                    if (line.charAt(3) == '-') {
                        moreLines = true;
                    }
                    lines.add(line.substring(4));
                }
            } else {
                throw new SmtpResponseException(firstChar == '5', "SMTP response: " + line);
            }
        }
    }

    public boolean containsText(String text) {
        for (String line : lines) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "SmtpResponse: " + lines;
    }
}
