package seltato;

/**
 * Encodes values for the pages and REST answers: binary values (such as device hashes) as
 * URL-safe Base64, which the pages send back unchanged, and text as HTML-escaped text.
 */
public final class EncodingUtil {

    private EncodingUtil() {
    }

    /**
     * The bytes as URL-safe Base64 without padding; null for null.
     */
    public static String encode(byte[] data) {
        // Uses no padding and no '+' or '/', so the value can go into a URL or a form unchanged.
        return data == null ? null : Base64Codec.encodeUrlSafe(data);
    }

    /**
     * The bytes of a value written by {@link #encode(byte[])} (standard Base64 is accepted too);
     * null for null.
     *
     * @throws IllegalArgumentException if the value is no Base64
     */
    public static byte[] decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        // The standard alphabet is mapped to the URL-safe one and padding is dropped, so both
        // forms decode alike. For example, "ab+/==" becomes "ab-_" before decoding.
        return Base64Codec.decodeBase64Url(encoded.replace('+', '-').replace('/', '_').replace("=", ""));
    }

    /**
     * The text HTML-escaped; null for null.
     */
    public static String encode(String text) {
        return text == null ? null : StringUtils.escapeHtml(text);
    }
}
