package seltato;

/**
 * Comparison of phone numbers as users enter them, with spaces, dashes, slashes, brackets and
 * either "+" or "00" before the country code.
 */
public final class PhoneNumberUtils {

    private PhoneNumberUtils() {
    }

    /**
     * The number reduced to its digits; an international prefix "00" is written as "+".
     *
     * @return the normalised number, an empty text for null
     */
    public static String normalize(String number) {
        if (number == null) {
            return "";
        }
        StringBuilder digits = new StringBuilder();
        String trimmed = number.trim();
        // A "+" is only seen as the very first character; every other non-digit, including a later
        // "+", is dropped.
        boolean international = trimmed.startsWith("+");
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        String result = digits.toString();
        // "00" turns into "+" only when no "+" was given, so "0049 170" and "+49 170" both give
        // "+49170".
        if (!international && result.startsWith("00")) {
            international = true;
            result = result.substring(2);
        }
        return international ? "+" + result : result;
    }

    /**
     * Tells if both texts denote the same phone number; two missing or empty numbers are the same.
     */
    public static boolean isSameNumber(String number, String otherNumber) {
        // A plain text comparison of the normalised forms: "+49170..." and "0170..." are different
        // numbers here.
        return normalize(number).equals(normalize(otherNumber));
    }
}
