package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A class representing an ASN.1 UTCTime (universal tag 23) or GeneralizedTime (universal tag 24).
 * Times are written in UTC with seconds and the 'Z' suffix, as DER requires.
 */
public class Asn1Time extends AsnObject implements java.io.Serializable {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /** Whether this is a GeneralizedTime rather than a UTCTime */
    private boolean generalized;

    /** The point in time, to the second */
    private Date date;

    /**
     * Constructs a time object from a date. A UTCTime can only hold the years 1950 to 2049, so
     * other dates are written as GeneralizedTime anyway.
     *
     * @param date the point in time; milliseconds are dropped
     * @param generalized whether to write a GeneralizedTime rather than a UTCTime
     */
    public Asn1Time(Date date, boolean generalized) {
        // floorMod also truncates correctly before 1970. For -1500 ms it removes 500 ms to give
        // -2000, whereas % would give -1000.
        this.date = new Date(date.getTime() - Math.floorMod(date.getTime(), 1000L));
        Calendar cal = new GregorianCalendar(UTC);
        cal.setTime(this.date);
        int year = cal.get(Calendar.YEAR);
        // Two digit UTCTime years map to 1950 to 2049 when read, so dates outside that span must
        // be written as GeneralizedTime.
        this.generalized = generalized || year < 1950 || year > 2049;
        this.setContent(format(this.generalized ? "yyyyMMddHHmmss'Z'" : "yyMMddHHmmss'Z'")
                .getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Constructs a time object from the content of a DER encoding.
     *
     * @param bytes the content octets
     * @param generalized whether they are a GeneralizedTime rather than a UTCTime
     * @throws ParseException if the content is no valid time
     */
    public Asn1Time(byte[] bytes, boolean generalized) throws ParseException {
        this.setContent(bytes);
        this.generalized = generalized;
        this.date = parseTime(new String(bytes, StandardCharsets.US_ASCII), generalized);
    }

    /**
     * Reads YYMMDDhhmm[ss] (UTCTime, years 50 to 99 in the 1900s) or YYYYMMDDhh[mm[ss[.f*]]]
     * (GeneralizedTime), followed by Z, +hhmm or -hhmm; a GeneralizedTime without zone is taken as
     * UTC.
     */
    private static Date parseTime(String s, boolean generalized) throws ParseException {
        String kind = generalized ? "GeneralizedTime" : "UTCTime";
        int pos = 0;
        int year;
        if (generalized) {
            year = digits(s, pos, 4, kind);
            pos += 4;
        } else {
            year = digits(s, pos, 2, kind);
            // This is the UTCTime pivot: 49 reads as 2049 and 50 as 1950.
            year += year < 50 ? 2000 : 1900;
            pos += 2;
        }
        int month = digits(s, pos, 2, kind);
        int day = digits(s, pos + 2, 2, kind);
        int hour = digits(s, pos + 4, 2, kind);
        pos += 6;
        int minute = 0;
        int second = 0;
        int millis = 0;
        // Minutes may be left out only in a GeneralizedTime. Seconds are optional in both kinds.
        if (pos < s.length() && Character.isDigit(s.charAt(pos))) {
            minute = digits(s, pos, 2, kind);
            pos += 2;
        } else if (!generalized) {
            throw new ParseException("Missing minutes in " + kind + " " + s, pos);
        }
        if (pos < s.length() && Character.isDigit(s.charAt(pos))) {
            second = digits(s, pos, 2, kind);
            pos += 2;
        }
        if (generalized && pos < s.length() && (s.charAt(pos) == '.' || s.charAt(pos) == ',')) {
            pos++;
            int start = pos;
            while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                pos++;
            }
            if (pos == start) {
                throw new ParseException("Empty fraction in " + kind + " " + s, pos);
            }
            // The fraction is padded or cut to milliseconds. For example .5 gives "500" and .12345
            // gives "123"; further digits are dropped.
            String fraction = (s.substring(start, pos) + "00").substring(0, 3);
            millis = Integer.parseInt(fraction);
        }
        int offsetMinutes = 0;
        if (pos < s.length()) {
            char zone = s.charAt(pos);
            // Z must be the last character, and an offset must take exactly the last five
            // characters.
            if (zone == 'Z' && pos + 1 == s.length()) {
                pos++;
            } else if ((zone == '+' || zone == '-') && pos + 5 == s.length()) {
                offsetMinutes = digits(s, pos + 1, 2, kind) * 60 + digits(s, pos + 3, 2, kind);
                if (zone == '-') {
                    offsetMinutes = -offsetMinutes;
                }
                pos += 5;
            } else {
                throw new ParseException("Invalid time zone in " + kind + " " + s, pos);
            }
        } else if (!generalized) {
            throw new ParseException("Missing time zone in " + kind + " " + s, pos);
        }
        // Days are checked against 31 only, not against the month. A second of 60 is accepted for
        // a leap second and carries into the next minute.
        if (month < 1 || month > 12 || day < 1 || day > 31 || hour > 23 || minute > 59
                || second > 60) {
            throw new ParseException("Invalid date in " + kind + " " + s, 0);
        }
        Calendar cal = new GregorianCalendar(UTC);
        // Clearing stops fields of the current time, such as milliseconds, from leaking into the
        // result.
        cal.clear();
        cal.set(year, month - 1, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, millis);
        // This subtracts the offset to get UTC. For example 1200+0130 becomes 10:30 UTC.
        cal.add(Calendar.MINUTE, -offsetMinutes);
        return cal.getTime();
    }

    private static int digits(String s, int pos, int count, String kind) throws ParseException {
        if (pos + count > s.length()) {
            throw new ParseException("Truncated " + kind + " " + s, pos);
        }
        int value = 0;
        for (int i = pos; i < pos + count; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                throw new ParseException("Invalid character '" + c + "' in " + kind + " " + s, i);
            }
            value = value * 10 + (c - '0');
        }
        return value;
    }

    private String format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(UTC);
        return f.format(this.date);
    }

    /**
     * Get the point in time
     */
    public Date getDate() {
        // Date is mutable, so a copy is returned to keep the stored time unchanged.
        return new Date(this.date.getTime());
    }

    /**
     * Same as getDate().
     */
    public Date getTime() {
        return getDate();
    }

    /**
     * Get the length of the content
     * 
     * @return the length of the content
     */
    public long getContentLength() {
        return this.content.length;
    }

    /**
     * Get the encoded byte's length
     * 
     * @return the encoded byte's length
     */
    public long getEncodedLength() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            long cL = this.getContentLength();
            // Tag 24 stands for both kinds here. Tags 23 and 24 both take one identifier octet, so
            // the header length is the same.
            return cL + Asn1Parser.writeTagAndLength(baos, 24, false, false, cL);
        } catch (IOException e) {
            throw new Error("IOException baosI: " + e.getMessage(), e);
        }
    }

    public void encodeTo(OutputStream out) throws IOException {
        Asn1Parser.writeTagAndLength(out, this.generalized ? 24 : 23, false, false,
                this.getContentLength());
        out.write(this.content);
    }

    /**
     * Get the date alone, as yyyy-MM-dd in UTC, as for a date of birth.
     */
    public String toIndentedDateString(String indent, boolean omitIndent) {
        // Only the UTC date is shown; the time of day is dropped.
        return (omitIndent ? indent : "") + format("yyyy-MM-dd");
    }

    /**
     * Same as toIndentedDateString(String, boolean).
     */
    public String formatTime(String indent, boolean omitIndent) {
        return toIndentedDateString(indent, omitIndent);
    }

    /**
     * Get the date and time in UTC.
     */
    @Override
    public String toIndentedString(String indent, boolean omitIndent) {
        return (omitIndent ? indent : "") + format("yyyy-MM-dd HH:mm:ss 'UTC'");
    }
}
