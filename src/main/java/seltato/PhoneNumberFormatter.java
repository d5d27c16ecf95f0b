package seltato;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Splits phone numbers into country calling code and national number. The result is a ChangeLine
 * whose delta is the country calling code, whose label is the national number (without trunk
 * prefix) and whose note is the region code, so formatShort() gives "+49 1701234567".
 */
public final class PhoneNumberFormatter {

    /** Region codes by country calling code. */
    private static final Map<Integer, String> REGIONS = new HashMap<>();

    /** Country calling codes by region code. */
    private static final Map<String, Integer> CODES = new HashMap<>();

    private static final int MIN_NATIONAL_DIGITS = 4;

    private static final int MAX_NATIONAL_DIGITS = 14;

    static {
        // Each calling code appears once here, so for these rows REGIONS and CODES are inverse of
        // each other.
        final Object[][] table = { { 1, "US" }, { 7, "RU" }, { 20, "EG" }, { 27, "ZA" }, { 30, "GR" }, { 31, "NL" },
                { 32, "BE" }, { 33, "FR" }, { 34, "ES" }, { 36, "HU" }, { 39, "IT" }, { 40, "RO" }, { 41, "CH" },
                { 43, "AT" }, { 44, "GB" }, { 45, "DK" }, { 46, "SE" }, { 47, "NO" }, { 48, "PL" }, { 49, "DE" },
                { 51, "PE" }, { 52, "MX" }, { 54, "AR" }, { 55, "BR" }, { 56, "CL" }, { 57, "CO" }, { 60, "MY" },
                { 61, "AU" }, { 62, "ID" }, { 63, "PH" }, { 64, "NZ" }, { 65, "SG" }, { 66, "TH" }, { 81, "JP" },
                { 82, "KR" }, { 84, "VN" }, { 86, "CN" }, { 90, "TR" }, { 91, "IN" }, { 92, "PK" }, { 98, "IR" },
                { 212, "MA" }, { 213, "DZ" }, { 216, "TN" }, { 234, "NG" }, { 254, "KE" }, { 351, "PT" },
                { 352, "LU" }, { 353, "IE" }, { 354, "IS" }, { 355, "AL" }, { 356, "MT" }, { 357, "CY" },
                { 358, "FI" }, { 359, "BG" }, { 370, "LT" }, { 371, "LV" }, { 372, "EE" }, { 373, "MD" },
                { 375, "BY" }, { 380, "UA" }, { 381, "RS" }, { 382, "ME" }, { 385, "HR" }, { 386, "SI" },
                { 387, "BA" }, { 389, "MK" }, { 420, "CZ" }, { 421, "SK" }, { 423, "LI" }, { 852, "HK" },
                { 886, "TW" }, { 961, "LB" }, { 962, "JO" }, { 966, "SA" }, { 971, "AE" }, { 972, "IL" },
                { 974, "QA" } };
        for (Object[] row : table) {
            REGIONS.put((Integer) row[0], (String) row[1]);
            CODES.put((String) row[1], (Integer) row[0]);
        }
        // Only added to CODES: REGIONS keeps US for 1 and GB for 44, so a parsed +1 number reports
        // region US even when CA was given.
        CODES.put("CA", 1);
        CODES.put("UK", 44);
    }

    private PhoneNumberFormatter() {
    }

    /**
     * Parses a number in international form (+49 ..., 0049 ...) or in the national form of the
     * default region (the region of the default locale, else Germany).
     *
     * @return the parts, or null for null, empty or invalid input
     */
    public static ChangeLine parse(String number) {
        return parseWithCountryCode(number, null);
    }

    /**
     * Parses the number of the country given by its calling code ("49", "+49") or region code
     * ("DE").
     *
     * @return the number, or null for null, empty or invalid input
     */
    public static PhoneNumber parse(String countryCode, String number) {
        final ChangeLine line = parseWithCountryCode(number, countryCode);
        // The region is looked up by calling code, not taken from the argument; "CA" gives 1 and
        // so region US.
        return line == null ? null : new PhoneNumber(line.getDelta(), line.getLabel(), REGIONS.get(line.getDelta()));
    }

    /**
     * Parses a number; a number in national form belongs to the given country, named by its
     * calling code ("49", "+49") or its region code ("DE").
     */
    public static ChangeLine parseWithCountryCode(String number, String countryCode) {
        if (number == null) {
            return null;
        }
        // Separators go first, so "+49 (170) 123-4567" becomes "+491701234567"; a "+" anywhere but
        // at the start then fails the digit check.
        String digits = number.trim().replaceAll("[\\s\\-./()]", "");
        if (digits.isEmpty()) {
            return null;
        }
        boolean international = false;
        if (digits.startsWith("+")) {
            digits = digits.substring(1);
            international = true;
        } else if (digits.startsWith("00")) {
            digits = digits.substring(2);
            international = true;
        }
        if (!digits.matches("[0-9]+")) {
            return null;
        }
        int callingCode;
        String national;
        if (international) {
            callingCode = -1;
            national = null;
            // Tries the first 1, 2, then 3 digits; the first known code wins, e.g. "4917012345"
            // has no code 4, so 49 is taken and "17012345" stays. length < digits.length() leaves
            // at least one digit for the national part.
            for (int length = 1; length <= 3 && length < digits.length(); length++) {
                final int candidate = Integer.parseInt(digits.substring(0, length));
                if (REGIONS.containsKey(candidate)) {
                    callingCode = candidate;
                    national = digits.substring(length);
                    break;
                }
            }
            if (callingCode < 0) {
                return null;
            }
        } else {
            // A national number takes the given country, else the default locale's country, else
            // 49.
            callingCode = toCallingCode(countryCode);
            national = digits;
        }
        // the trunk prefix 0 is not dialled from abroad (Italy keeps it)
        if (national.startsWith("0") && callingCode != 39) {
            national = national.substring(1);
        }
        // Checked after the trunk 0 is dropped, so "0123" (3 digits left) fails, and so does a
        // national part of more than 14 digits.
        if (national.length() < MIN_NATIONAL_DIGITS || national.length() > MAX_NATIONAL_DIGITS) {
            return null;
        }
        final String region = REGIONS.get(callingCode);
        // The region is null when the calling code came as digits not in the table, e.g. country
        // "999".
        return new ChangeLine("+" + callingCode + national, callingCode, national, region);
    }

    /**
     * The first of the given values that holds a valid phone number.
     */
    public static ChangeLine findPhoneNumber(Map<String, Object> values, List<String> keys) {
        if (values == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            final Object value = values.get(key);
            if (value != null) {
                // No country is given, so national numbers take the default region.
                final ChangeLine parsed = parse(value.toString());
                if (parsed != null) {
                    return parsed;
                }
            }
        }
        return null;
    }

    private static int toCallingCode(String countryCode) {
        if (countryCode != null) {
            final String code = countryCode.trim();
            // One to three digits, optionally after "+", are taken as they stand even when the
            // code is not in the table, e.g. "+49" gives 49.
            if (code.matches("\\+?[0-9]{1,3}")) {
                return Integer.parseInt(code.startsWith("+") ? code.substring(1) : code);
            }
            // Matched in Locale.ROOT upper case, so "de" works whatever the default locale.
            final Integer byRegion = CODES.get(code.toUpperCase(Locale.ROOT));
            if (byRegion != null) {
                return byRegion;
            }
        }
        final Integer byLocale = CODES.get(Locale.getDefault().getCountry());
        // A default locale without a known country falls back to 49.
        return byLocale != null ? byLocale : 49;
    }
}
