package seltato;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A phone number split into country calling code and national number, e.g. +49 1701234567.
 */
public final class PhoneNumber {

    private final int countryCode;
    private final String nationalNumber;
    private final String region;

    /**
     * @param countryCode
     *            The country calling code, e.g. 49.
     * @param nationalNumber
     *            The national number without trunk prefix, e.g. "1701234567".
     * @param region
     *            (can be null) The region code, e.g. "DE".
     */
    public PhoneNumber(int countryCode, String nationalNumber, String region) {
        this.countryCode = countryCode;
        // A null national number fails here with a NullPointerException; equals and hashCode rely
        // on it being non-null.
        this.nationalNumber = Objects.requireNonNull(nationalNumber);
        this.region = region;
    }

    /**
     * Parses a number in international form (+49 ..., 0049 ...) or in the national form of the
     * default region.
     *
     * @param number
     *            (can be null) The number as entered.
     * @return The number or null for null, empty or invalid input.
     */
    public static PhoneNumber parse(String number) {
        ChangeLine parts = PhoneNumberFormatter.parse(number);
        if (parts == null) {
            return null;
        }
        String region = parts.getLowerNote();
        // The region is upper-cased so it reads like "DE"; a missing region stays null.
        return new PhoneNumber(parts.getDelta(), parts.getLabel(), region == null ? null : region.toUpperCase());
    }

    /**
     * Finds the first valid phone number among the values of the given names.
     *
     * @param values
     *            (can be null) The values.
     * @param keys
     *            (can be null) The names to look at, in order.
     * @return The number or null if none of the values is a valid phone number.
     */
    public static PhoneNumber find(Map<String, Object> values, List<String> keys) {
        if (values == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            Object value = values.get(key);
            if (value != null) {
                // A value that is not text is parsed through its toString; a value that does not
                // parse is skipped, not an error.
                PhoneNumber number = parse(value.toString());
                if (number != null) {
                    return number;
                }
            }
        }
        return null;
    }

    /**
     * @param first
     *            (can be null) A number as entered.
     * @param second
     *            (can be null) Another number as entered.
     * @return True if both are the same valid number, or both are empty.
     */
    public static boolean isSameNumber(String first, String second) {
        PhoneNumber a = parse(first);
        PhoneNumber b = parse(second);
        if (a == null || b == null) {
            // If either text fails to parse, the pair counts as the same only when both are null
            // or empty, so two equal but invalid texts give false.
            return StringUtils.isEmpty(first) && StringUtils.isEmpty(second);
        }
        return a.equals(b);
    }

    /**
     * @return The number in international form without spaces, e.g. "+491701234567".
     */
    public String getNumber() {
        return "+" + countryCode + nationalNumber;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public String getNationalNumber() {
        return nationalNumber;
    }

    /**
     * @return The region code, e.g. "DE", or null if unknown.
     */
    public String getRegion() {
        return region;
    }

    /**
     * @return The number for display, e.g. "+49 1701234567".
     */
    public String format() {
        return "+" + countryCode + " " + nationalNumber;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PhoneNumber)) {
            return false;
        }
        PhoneNumber other = (PhoneNumber) obj;
        // The region is left out, so numbers with the same code and national digits are equal
        // whatever region was recorded, e.g. +1 with US or CA.
        return countryCode == other.countryCode && nationalNumber.equals(other.nationalNumber);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, as hashing requires.
        return 31 * countryCode + nationalNumber.hashCode();
    }

    @Override
    public String toString() {
        return getNumber();
    }
}
