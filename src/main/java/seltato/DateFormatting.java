package seltato;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the pages show them: date and time in the medium style of the reader's language, in
 * the time zone of the server.
 */
public final class DateFormatting {

    private DateFormatting() {
    }

    /**
     * The date and time in the medium style of the locale; an empty text for no date, and the
     * default locale when none is given.
     */
    public static String formatLocalDateTime(Date date, Locale locale) {
        if (date == null) {
            return "";
        }
        // A new format for each call keeps concurrent callers apart, since DateFormat instances
        // are not thread-safe.
        final DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
                locale == null ? Locale.getDefault() : locale);
        return format.format(date);
    }

    /**
     * The point in time the given number of days from now (in the past for a negative number).
     */
    public static Date daysFromNow(int days) {
        // Calendar.add on DAY_OF_MONTH keeps the local clock time, so daysFromNow(-7) is one week
        // ago at the same hour, even across a daylight-saving change.
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
