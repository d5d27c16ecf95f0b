package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads text lines byte by byte from a stream (SMTP dialogue, MIME headers), so that nothing after
 * the line is consumed, and takes media types and browser names apart.
 */
public class LineReader {

    /** The lines of a message head read by {@link #readHeaders(InputStream)}, for the readers of heads (HTTP). */
    protected final List<String> lines = new ArrayList<>();

    /**
     * Protected, so only subclasses that read heads create instances and fill lines.
     */
    protected LineReader() {
    }

    /**
     * Reads one line and returns it without its terminator (CRLF or LF). Bytes are read as
     * ISO-8859-1. Returns null at the end of the stream when nothing was read.
     */
    public static String readLine(InputStream in) throws IOException {
        return readLine(in, false, false);
    }

    /**
     * Reads one line.
     *
     * @param keepTerminator true: the line is returned with its CRLF or LF
     * @param crlfOnly true: only CRLF ends a line, a bare LF is part of it
     * @return the line, or null at the end of the stream when nothing was read
     */
    public static String readLine(InputStream in, boolean keepTerminator, boolean crlfOnly) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        boolean any = false;
        int previous = -1;
        while (true) {
            // Reading single bytes keeps the stream positioned right after the terminator, for
            // whoever reads the body next.
            int b = in.read();
            if (b < 0) {
                break;
            }
            any = true;
            line.write(b);
            // With crlfOnly a bare LF stays in the line and reading goes on. Example: "a\nb\r\n"
            // gives "a\nb".
            if (b == '\n' && (previous == '\r' || !crlfOnly)) {
                String text = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
                if (keepTerminator) {
                    return text;
                }
                // Two characters are cut only when a CR came right before the LF. Example:
                // "ab\r\n" gives "ab" and "ab\n" gives "ab".
                int cut = previous == '\r' ? 2 : 1;
                return text.substring(0, text.length() - cut);
            }
            previous = b;
        }
        // At the end of the stream a partial line is returned as read, including any trailing CR.
        // Null means no byte at all was read.
        return any ? new String(line.toByteArray(), StandardCharsets.ISO_8859_1) : null;
    }

    /**
     * The media type of a Content-Type value in lower case, without its parameters:
     * "text/html; charset=utf-8" gives "text/html". Null for null or empty.
     */
    public static String getMediaType(String contentType) {
        if (contentType == null) {
            return null;
        }
        int semi = contentType.indexOf(';');
        String type = (semi >= 0 ? contentType.substring(0, semi) : contentType).trim();
        // A value with nothing before the semicolon, such as "; charset=x", gives null.
        return type.isEmpty() ? null : type.toLowerCase(Locale.ROOT);
    }

    /**
     * The same as {@link #getMediaType(String)}.
     */
    public static String extractMimeType(String contentType) {
        return getMediaType(contentType);
    }

    /**
     * The name of the browser a User-Agent header names, or "unknown".
     */
    public static String getBrowserName(String userAgent) {
        if (userAgent == null) {
            return "unknown";
        }
        // The order matters: Edge and Opera also name Chrome, Chrome also names Safari.
        if (userAgent.contains("Edg/") || userAgent.contains("Edge/")) return "Edge";
        if (userAgent.contains("OPR/") || userAgent.contains("Opera")) return "Opera";
        if (userAgent.contains("Firefox/")) return "Firefox";
        if (userAgent.contains("MSIE") || userAgent.contains("Trident/")) return "Internet Explorer";
        if (userAgent.contains("Chrome/") || userAgent.contains("CriOS/")) return "Chrome";
        if (userAgent.contains("Safari/")) return "Safari";
        return "unknown";
    }

    /**
     * Reads header lines up to the empty line (or the end of the stream) and adds them to {@link #lines}.
     */
    protected void readHeaders(InputStream in) throws IOException {
        String line;
        // The empty line is consumed as well, so the body starts at the next byte of the stream.
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            lines.add(line);
        }
    }

    /**
     * @return the value of the first header line read with the name (case-insensitive), trimmed, or null
     */
    public String getHeader(String name) {
        for (String line : lines) {
            // A line without a colon, or one starting with it, never matches.
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /**
     * @return the length of the body the header Content-Length gives, or -1 if it gives none
     */
    public long getContentLength() {
        String value = getHeader("Content-Length");
        try {
            // A value that is not a number also gives -1.
            return value == null ? -1 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
