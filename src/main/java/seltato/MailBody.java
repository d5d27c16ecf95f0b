package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * A complete e-mail to send: the header (Date, From, To, Cc, Reply-To, Subject, MIME-Version,
 * Message-ID and any further header fields) and the MIME body.
 */
public class MailBody {

    private final String from;
    private final String[] to;
    private final String[] cc;
    private final String replyTo;
    private final String subject;
    private final Map<String, String> additionalHeaders;
    private final MimePart body;

    /**
     * @param from the From header value (formatted name and address)
     * @param to the To addresses (formatted)
     * @param cc the Cc addresses (formatted), may be empty
     * @param replyTo the Reply-To address, null for none
     * @param subject the subject (encoded when it is not plain ASCII)
     * @param additionalHeaders further header fields, null for none
     * @param body the MIME body
     */
    public MailBody(String from, String[] to, String[] cc, String replyTo, String subject,
            Map<String, String> additionalHeaders, MimePart body) {
        this.from = from;
        this.to = to;
        this.cc = cc;
        this.replyTo = replyTo;
        this.subject = subject;
        this.additionalHeaders = additionalHeaders;
        this.body = body;
    }

    /**
     * The mail as it goes to the SMTP server (before dot stuffing).
     */
    public byte[] toBytes() throws IOException {
        StringBuilder header = new StringBuilder();
        // Locale.US keeps day and month names in English, as the Date header needs, whatever the
        // default locale. A new formatter is made per call because SimpleDateFormat must not be
        // shared between threads.
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
        header.append("Date: ").append(rfc822.format(new Date())).append("\r\n");
        header.append("From: ").append(from).append("\r\n");
        appendList(header, "To", to);
        appendList(header, "Cc", cc);
        // An empty Reply-To is treated like null, and no field is written.
        if (replyTo != null && !replyTo.isEmpty()) {
            header.append("Reply-To: ").append(replyTo).append("\r\n");
        }
        // A null subject gives an empty Subject field rather than leaving the field out.
        header.append("Subject: ").append(HeaderDecoder.encodeHeader(subject == null ? "" : subject, "UTF-8")).append("\r\n");
        // The random UUID makes each Message-ID different, even for the same mail sent twice.
        header.append("Message-ID: <").append(UUID.randomUUID()).append('@').append(domainOf(from)).append(">\r\n");
        if (additionalHeaders != null) {
            for (Map.Entry<String, String> h : additionalHeaders.entrySet()) {
                header.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
        }
        header.append("MIME-Version: 1.0\r\n");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is written as UTF-8 bytes ahead of the encoded body.
        out.write(header.toString().getBytes(StandardCharsets.UTF_8));
        out.write(body.encodeMultipart());
        return out.toByteArray();
    }

    private static void appendList(StringBuilder header, String name, String[] addresses) {
        // A null or empty list writes no field at all.
        if (addresses == null || addresses.length == 0) {
            return;
        }
        header.append(name).append(": ");
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0) {
                // Each further address goes on a folded continuation line: CRLF followed by a
                // space.
                header.append(",\r\n ");
            }
            header.append(addresses[i]);
        }
        header.append("\r\n");
    }

    private static String domainOf(String address) {
        if (address != null) {
            int at = address.lastIndexOf('@');
            if (at >= 0) {
                String domain = address.substring(at + 1).replaceAll("[>\\s\"]", "");
                if (!domain.isEmpty()) {
                    return domain;
                }
            }
        }
        // An address with no '@', or with nothing after it, gives "localhost".
        return "localhost";
    }
}
