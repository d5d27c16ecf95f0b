package seltato;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes and encodes the "encoded words" of mail header values (RFC 2047), such as
 * "=?UTF-8?B?w6TDtsO8?=" or "=?ISO-8859-1?Q?M=FCller?=".
 */
public final class HeaderDecoder {

    /**
     * Groups: charset, encoding B or Q in either case, encoded text. The text may not hold '?', so
     * a word ends at the first "?=".
     */
    private static final Pattern ENCODED_WORD =
            Pattern.compile("=\\?([^?]+)\\?([BbQq])\\?([^?]*)\\?=");
    /** White space between two encoded words is not part of the text. */
    private static final Pattern BETWEEN_WORDS = Pattern.compile("(\\?=)\\s+(=\\?)");

    private HeaderDecoder() {
    }

    /**
     * The header value with its encoded words decoded. Words in an unknown charset or with a
     * broken encoding are left as they are.
     */
    public static String decode(String value) {
        // Values without "=?" come back as the same object, null included.
        if (value == null || value.indexOf("=?") < 0) {
            return value;
        }
        // Adjacent words are joined first, so "=?UTF-8?Q?a?= =?UTF-8?Q?b?=" decodes to "ab", not
        // "a b".
        String joined = BETWEEN_WORDS.matcher(value).replaceAll("$1$2");
        Matcher m = ENCODED_WORD.matcher(joined);
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (m.find()) {
            out.append(joined, last, m.start());
            String decoded;
            try {
                // A language suffix after '*' (RFC 2231) is dropped: "UTF-8*de" names UTF-8.
                Charset cs = Charset.forName(m.group(1).split("\\*")[0]);
                byte[] bytes = "B".equalsIgnoreCase(m.group(2))
                        ? Base64Codec.decode(m.group(3))
                        : decodeQ(m.group(3));
                decoded = new String(bytes, cs);
            } catch (RuntimeException e) {
                // An unknown charset, bad Base64 or bad Q hex ends up here, and the word is kept
                // as written.
                decoded = m.group();
            }
            out.append(decoded);
            last = m.end();
        }
        out.append(joined.substring(last));
        return out.toString();
    }

    private static byte[] decodeQ(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '_') {
                out.write(' ');
            } else if (c == '=' && i + 2 < text.length()) {
                out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                // Any other character goes in as its low byte.
                out.write(c);
            }
        }
        return out.toByteArray();
    }

    /**
     * The value as one encoded word in the given charset (null: UTF-8) when it holds characters
     * outside printable ASCII; else the value unchanged.
     */
    public static String encodeHeader(String value, String charset) {
        if (value == null) {
            return null;
        }
        boolean plain = true;
        for (int i = 0; i < value.length() && plain; i++) {
            char c = value.charAt(i);
            // Tab and other control characters also force encoding; an empty value stays plain.
            plain = c >= 0x20 && c < 0x7f;
        }
        if (plain) {
            return value;
        }
        Charset cs = charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset);
        // The whole value becomes one word under the charset's canonical name; an unknown charset
        // name throws from Charset.forName.
        return "=?" + cs.name() + "?B?" + Base64Codec.encode(value.getBytes(cs)) + "?=";
    }

    /**
     * The same as {@link #encodeHeader(String, String)} with UTF-8.
     */
    public static String encode(String value) {
        return encodeHeader(value, null);
    }
}
