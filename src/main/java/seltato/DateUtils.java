package seltato;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * All utilities used for Date handling are here
 */
public final class DateUtils {

  /**
   * parse a a given dateString to Date
   *
   * @param dateString 03.03.2004, 08.12.2010 10:01
   * @throws ParseException
   */
  public static Date parseDate(final String dateString) throws ParseException {
    // Null or strings shorter than two characters give null, not a ParseException.
    if (dateString == null || dateString.length() < 2) {
      return null;
    }
    SimpleDateFormat sdf;
    // The format family is chosen by separator position: a dot at index 1 or 2, otherwise a slash
    // at index 2 or 4 or a dash at index 4, otherwise digits only.
    if ((dateString.charAt(1) == '.') || (dateString.length() > 2 && dateString.charAt(2) == '.')) { // German e.g. 3.12.2002
      // matches() must cover the whole string, so the shapes cannot overlap, e.g. "03.12.2002
      // 10:01" fits only the HH:mm shape.
      if (dateString.matches("\\d{2}\\.\\d{2}\\.\\d{4} \\d{2}:\\d{2}:\\d{2}")) { // e.g. 03.12.2002 10:01:00
        sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
      }
      else if (dateString.matches("\\d{2}\\.\\d{2}\\.\\d{4} \\d{2}:\\d{2}")) { // e.g. 03.12.2002 10:01
        sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
      }
      else if (dateString.matches("\\d{2}\\.\\d{2}\\.\\d{4}")) { // e.g. 03.12.2002
        sdf = new SimpleDateFormat("dd.MM.yyyy");
      }
      else if (dateString.matches("\\d{2}\\.\\d{1}\\.\\d{4}")) { // e.g. 03.1.2002
        sdf = new SimpleDateFormat("dd.M.yyyy");
      }
      else if (dateString.matches("\\d{1}\\.\\d{2}\\.\\d{4}")) { // e.g. 3.12.2002
        sdf = new SimpleDateFormat("d.MM.yyyy");
      }
      else if (dateString.matches("\\d{1}\\.\\d{1}\\.\\d{4}")) { // e.g. 1.1.2002
        sdf = new SimpleDateFormat("d.M.yyyy");
      }
      else {
        // A dotted string fitting none of the six shapes, e.g. "03.12.02", is rejected here.
        throw new ParseException(
            "Cannot parse given date because it has an unknown (german) format: " + dateString, 3);
      }
    }
    else if ((dateString.length() > 4 && dateString.charAt(4) == '/')
        || (dateString.length() > 2 && dateString.charAt(2) == '/')) { // American e.g. 7/21/2000
      if (dateString.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}")) { // e.g. 2000/07/21 11:32:18
        sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
      }
      else if (dateString.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}")) { // e.g. 2000/07/21 11:32
        sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
      }
      else if (dateString.matches("\\d{4}/\\d{2}/\\d{2}")) { // e.g. 2000/07/21
        sdf = new SimpleDateFormat("yyyy/MM/dd");
      }
      else if (dateString.matches("\\d{1}/\\d{2}/\\d{4}")) { // e.g. 7/21/2000
        sdf = new SimpleDateFormat("M/dd/yyy");
      }
      else if (dateString.matches("\\d{2}/\\d{2}/\\d{4}")) { // e.g. 07/21/2000
        sdf = new SimpleDateFormat("MM/dd/yyy");
      }
      else {
        throw new ParseException(
            "Cannot parse given date because it has an unknown (english) format: " + dateString, 6);
      }
    }
    else if (dateString.length() > 4 && dateString.charAt(4) == '-') { // e.g.  2011-02-18T13:36:17.824+01:00
      // Exactly ten characters means a date without time, e.g. "2011-02-18".
      if (dateString.length() == 10) { // e.g 2011-02-18
        sdf = new SimpleDateFormat("yyyy-MM-dd");
      }
      else { // e.g. 2011-02-18T13:36:17.824Z
        // The zone pattern is picked only by a '+', or a '-' after the date, being present; without
        // one the string must end in a literal 'Z', or use a space instead of 'T' with milliseconds.
        if (dateString.indexOf('.') > -1) {
          if (dateString.indexOf('+') > -1 || dateString.indexOf('-', 10) > -1) {
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
          }
          else if (dateString.contains(" ")) {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
          }
          else {
            // The quoted 'Z' is matched as text, not read as a zone, so the time is taken in the
            // JVM default time zone.
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
          }
        }
        else if (dateString.indexOf('+') > -1 || dateString.indexOf('-', 10) > -1) {
          sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        }
        else { // without time zone
          sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        }
      }
    }
    else {
      // Eight characters read as yyyyMMdd, e.g. "20110218"; this test runs before the digits
      // check, so an eight-digit millisecond value is read as a date.
      if (dateString.length() == 8) {
        sdf = new SimpleDateFormat("yyyyMMdd");
      }
      else {
        // Any other all-digit string is milliseconds since the epoch, e.g. "1298036177824"; more
        // digits than a long holds throw NumberFormatException, not ParseException.
        if (dateString.matches("[0-9]+")) {
          long timeStamp = Long.parseLong(dateString);
          // Currently no format pattern for this (epoch stamp) so we just do it manually:
          return new Date(timeStamp);
        }
        throw new ParseException(
            "Cannot parse given date because it has an unknown format: " + dateString, 12);
      }
    }
    // SimpleDateFormat is lenient by default, so month 13 rolls into the next year instead of
    // failing, and trailing text is ignored.
    return sdf.parse(dateString);
  }

  /**
   * Tries to create a {@link java.text.SimpleDateFormat} instance with the given pattern.
   * Throws a {@link IllegalArgumentException} if instance creation fails.
   *
   * @param pattern The SimpleDateFormat pattern to test.
   * @throws IllegalArgumentException Thrown if the creation of the {@code SimpleDateFormat} instance fails.
   */
  public static void validateDatePattern(String pattern) {
    // Only construction is tried; the rethrown exception names the pattern and keeps the cause.
    try {
      new SimpleDateFormat(pattern);
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("Error while validating the date format pattern " + pattern + " Reason: "
          + e.getLocalizedMessage(), e);
    }
  }

  public static String formatPdfDate(Date dat) {
    // Z gives an offset like "+0100"; cutting its last two characters and appending "'00'" yields
    // "D:20110218133617+01'00'". Offset minutes are dropped: +0530 becomes +05'00'.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssZ");
    String gmDate = "D:" + sdf.format(dat);
    gmDate = gmDate.substring(0, gmDate.length() - 2) + "'00'";
    return gmDate;
  }

  /**
   * Calculate a Date from the given (positive or negative) number of days counted from now.
   *
   * @param days: positive values are in the future, negative in the past
   */
  public static Date daysFromNow(int days) {
    return addDays(new Date(), days);
  }

  /**
   * Calculate a Date from the given (positive or negative) number of days counted from the given base date.
   *
   * @param days: positive values are in the future, negative in the past
   * @param base Base date. If this parameter is NULL, the current date is used as base.
   */
  public static Date addDays(Date base, int days) {
    if (base == null) {
      base = new Date();
    }
    // Zero returns the base instance itself, not a copy, so later changes to the result also
    // change base.
    if (days == 0) {
      return base;
    }
    // Runs in the default time zone; adding days keeps the wall-clock time, so a day across a
    // daylight-saving change lasts 23 or 25 hours.
    GregorianCalendar now = new GregorianCalendar();
    now.setTime(base);
    now.add(Calendar.DATE, days);
    return now.getTime();
  }

  /**
   * Calculate a Date from the given (positive or negative) number of hours counted from now.
   *
   * @param hours: positive values are in the future, negative in the past
   */
  public static Date hoursFromNow(int hours) {
    return addHours(new Date(), hours);
  }

  /**
   * Calculate a Date from the given (positive or negative) number of hours counted from the given base date.
   *
   * @param hours: positive values are in the future, negative in the past
   * @param base Base date. If this parameter is NULL, the current date is used as base.
   */
  public static Date addHours(Date base, int hours) {
    if (base == null) {
      base = new Date();
    }
    if (hours == 0) {
      return base;
    }
    GregorianCalendar now = new GregorianCalendar();
    now.setTime(base);
    // Hours are added as elapsed time, so the wall-clock hour can shift across a daylight-saving
    // change.
    now.add(Calendar.HOUR_OF_DAY, hours);
    return now.getTime();
  }

  /**
   * Calculate a Date from the given (positive or negative) number of minutes counted from now.
   *
   * @param minutes: positive values are in the future, negative in the past
   */
  public static Date minutesFromNow(int minutes) {
    return addMinutes(new Date(), minutes);
  }

  /**
   * Same rules as addHours: a null base means now, and zero returns base itself.
   */
  public static Date addMinutes(Date base, int minutes) {
    if (base == null) {
      base = new Date();
    }
    if (minutes == 0) return base;
    GregorianCalendar now = new GregorianCalendar();
    now.setTime(base);
    now.add(Calendar.MINUTE, minutes);
    return now.getTime();
  }

  /**
   * Calculate a Date from the given (positive or negative) number of seconds counted from now.
   *
   * @param seconds: positive values are in the future, negative in the past
   */
  public static Date secondsFromNow(int seconds) {
    // Unlike the add methods, zero still gives a fresh Date for now.
    if (seconds == 0) return new Date();

    // A new GregorianCalendar starts at the current time, so no setTime call is needed.
    GregorianCalendar now = new GregorianCalendar();
    now.add(Calendar.SECOND, seconds);
    return now.getTime();
  }

  /**
   * Expects a date followed by an offset, e.g. "2011-02-18+01:00" becomes "2011-02-18+0100";
   * strings shorter than three characters throw StringIndexOutOfBoundsException.
   */
  public static Date parseXmlDate(String date) throws ParseException {
    // Java is not really prepared to parse time zones with colon (+02:00)
    if (date.charAt(date.length() - 3) == ':')
      date = date.substring(0, date.length() - 3) + date.substring(date.length() - 2);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddZZZZZ");
    try {
      return sdf.parse(date);
    }
    catch (ParseException e) {
      // Re-throw with more precise error message
      throw new ParseException("Invalid XML date: " + date + ": " + e.getMessage(), 0);
    }
  }

  /**
   * A dot after index 0 selects the millisecond pattern, e.g. "2011-02-18T13:36:17.824+01:00"
   * parsed as "...17.824+0100".
   */
  public static Date parseXmlDateTime(String dateTime) throws ParseException {
    // Java is not really prepared to parse time zones with colon (+02:00)
    if (dateTime.charAt(dateTime.length() - 3) == ':')
      dateTime = dateTime.substring(0, dateTime.length() - 3) + dateTime.substring(dateTime.length() - 2);
    SimpleDateFormat sdf;
    if (dateTime.indexOf('.') > 0) {
      sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
    }
    else {
      sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    }
    try {
      return sdf.parse(dateTime);
    }
    catch (ParseException e) {
      // Re-throw with more precise error message
      throw new ParseException("Invalid XML dateTime: " + dateTime + ": " + e.getMessage(), 0);
    }
  }

  /**
   * Compares two dates
   *
   * @param d1 first date
   * @param d2 second date
   * @return {@code true} if both date instances are the same instant (= milliseconds) of time
   */
  public static boolean isSameInstant(Date d1, Date d2) {
    // The identity check also makes two nulls count as the same instant.
    if (d1 == d2) {
      return true;
    }
    else {
      if ((d1 == null) || (d2 == null)) {
        return false;
      }
    }
    return d1.getTime() == d2.getTime();
  }

  /**
   * Converts a given {@link java.util.Date} to an ISO timestamp ({@code yyyy-MM-dd'T'HH:mm:ss.SSS'Z'}).
   *
   * @param date The {@code Date} instance.
   * @return The formatted ISO timestamp string.
   */
  public static String formatIsoDate(@NotNull Date date) {
    // The 'Z' is written as literal text while the time uses the JVM default zone, not UTC.
    final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    return formatter.format(date);
  }

  /**
   * Converts a given {@code Date} to a locale-specific date and time string for the given locale.
   *
   * @param date The date object.
   * @param locale The locale which to use for date and time formatting.
   * @return The formatted date and time string, e.g. "02.06.20, 11:22".
   */
  public static String formatLocalDateTime(@NotNull Date date, @NotNull Locale locale) {
    final DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(locale);
    // Rendered in the system default zone, not the zone the date came from.
    return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).format(formatter);
  }

}
