/*
 * Converts between Date and the PDF date string: formatting uses the local time zone and appends
 * its UTC offset, while parsing reads fixed-width two-digit fields after a four-digit year, plus
 * an optional offset. Both format and toPdfDate wrap the string in a PdfString.
 */
package seltato;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Dates in the PDF form D:YYYYMMDDHHmmSS+HH'mm'.
 */
public final class PdfDateUtils {

    private PdfDateUtils() {
    }

    public static PdfString toPdfDate(Date date) {
        return new PdfString(toDateString(date));
    }

    public static PdfString format(Date date) {
        return toPdfDate(date);
    }

    /**
     * The date in the local time zone with its offset from UTC.
     */
    public static String toDateString(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // ZONE_OFFSET plus DST_OFFSET gives the full offset in milliseconds, turned into minutes:
        // UTC+1 in summer time gives (3600000 + 3600000) / 60000 = 120, written as +02'00'.
        int offsetMinutes = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000;
        StringBuilder sb = new StringBuilder("D:");
        sb.append(String.format("%04d%02d%02d%02d%02d%02d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)));
        // A zero offset is written as Z rather than +00'00'.
        if (offsetMinutes == 0) {
            sb.append('Z');
        } else {
            sb.append(offsetMinutes > 0 ? '+' : '-');
            int abs = Math.abs(offsetMinutes);
            // An offset of -330 minutes has abs 330, which is written as -05'30'.
            sb.append(String.format("%02d'%02d'", abs / 60, abs % 60));
        }
        return sb.toString();
    }

    /**
     * Reads a PDF date; missing trailing parts default to their lowest value and a missing offset
     * means UTC.
     */
    public static Date parse(String value) throws ParseException {
        if (value == null) {
            throw new ParseException("No date", 0);
        }
        String s = value.startsWith("D:") ? value.substring(2) : value;
        if (s.length() < 4) {
            throw new ParseException("Invalid PDF date '" + value + "'", 0);
        }
        try {
            int year = Integer.parseInt(s.substring(0, 4));
            int month = part(s, 4, 1);
            int day = part(s, 6, 1);
            int hour = part(s, 8, 0);
            int minute = part(s, 10, 0);
            int second = part(s, 12, 0);
            TimeZone zone = TimeZone.getTimeZone("UTC");
            // The offset sign sits right after the fourteen digits; any other character there,
            // such as Z, leaves the zone at UTC.
            if (s.length() > 14) {
                char sign = s.charAt(14);
                if (sign == '+' || sign == '-') {
                    // Apostrophes are dropped, so +05'30' leaves 0530, giving (5 * 60 + 30) *
                    // 60000 = 19800000 ms ahead of UTC.
                    String rest = s.substring(15).replace("'", "");
                    int hours = rest.length() >= 2 ? Integer.parseInt(rest.substring(0, 2)) : 0;
                    int minutes = rest.length() >= 4 ? Integer.parseInt(rest.substring(2, 4)) : 0;
                    int offset = (hours * 60 + minutes) * 60000 * (sign == '-' ? -1 : 1);
                    zone = new java.util.SimpleTimeZone(offset, "PDF");
                }
            }
            GregorianCalendar calendar = new GregorianCalendar(zone);
            // clear() zeroes every field, so the result carries no milliseconds from the current
            // time.
            calendar.clear();
            // Calendar months count from 0, hence month - 1.
            calendar.set(year, month - 1, day, hour, minute, second);
            return calendar.getTime();
        } catch (NumberFormatException e) {
            // Non-digit text in any field surfaces as a ParseException at offset 0.
            throw new ParseException("Invalid PDF date '" + value + "'", 0);
        }
    }

    private static int part(String s, int start, int defaultValue) {
        // A field that the string is too short to hold takes its default, so a year alone gives
        // January 1 at midnight.
        if (s.length() < start + 2) {
            return defaultValue;
        }
        return Integer.parseInt(s.substring(start, start + 2));
    }
}
