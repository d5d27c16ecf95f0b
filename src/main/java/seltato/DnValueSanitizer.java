package seltato;

/**
 * Cleans the values that go into a distinguished name: control characters (line breaks included)
 * are removed and blanks at both ends are cut off.
 */
public final class DnValueSanitizer {

    private DnValueSanitizer() {
    }

    /**
     * @return the cleaned value; null for null
     */
    public static String sanitize(String value) {
        String clean = StringUtils.sanitize(value);
        // Inner tabs become blanks; trim alone would leave them inside the value.
        return clean == null ? null : clean.replace('\t', ' ').trim();
    }
}
