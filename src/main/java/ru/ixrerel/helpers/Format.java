/*
 * Turns dates into display text and parses the app's stored date strings. formatDate labels a
 * timestamp as today, yesterday, or day and month by comparing midnight-truncated dates from
 * getToday, getDateOnly and subtractDay. Parsing tries the full date-time pattern before the
 * date-only one.
 */
package ru.ixrerel.helpers;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.ixrerel.R;

public class Format {

    /**
     * Locale for every pattern formatter here; parseDate uses the device default locale instead.
     */
    public static final Locale RU = new Locale("ru", "RU");
    public static final String INNER_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String INNER_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Shared by getDateOnly, subtractDay and isTimeSet. Each sets its own time before reading, so
     * no value carries over between calls.
     */
    private static Calendar cal = Calendar.getInstance();
    private static final ThreadSafeSimpleDateFormat sdf_hhmm = new ThreadSafeSimpleDateFormat("HH:mm", RU);
    private static final ThreadSafeSimpleDateFormat sdf_yyyy = new ThreadSafeSimpleDateFormat(" yyyy", RU);
    private static final ThreadSafeSimpleDateFormat sdf_dMMMM = new ThreadSafeSimpleDateFormat("d MMMM", RU);

    /**
     * Builds a new formatter on each call, so any pattern string works; a null date yields an
     * empty string.
     */
    public static String formatDateTime(Date date, String format) {
        return date == null ? "" : new ThreadSafeSimpleDateFormat(format, RU).format(date);
    }

    public static String formatTime(Date date) {
        return date == null ? "" : sdf_hhmm.format(date);
    }

    public static String formatDate(Date timestamp, Context context) {
        if (timestamp == null) return "";

        Date today = getToday();
        Date date = getDateOnly(timestamp);

        String result;
        // Both sides are midnight values, so equals matches any time on the same calendar day;
        // subtractDay steps back one calendar day from today's midnight.
        if (date.equals(today))
            result = context.getString(R.string.day_today);
        else if (date.equals(subtractDay(today)))
            result = context.getString(R.string.day_yesterday);
        else {
            result = sdf_dMMMM.format(timestamp);
            // getYear is only compared for equality, so its 1900 offset doesn't matter; the year
            // pattern's leading space gives "5 <month> 2023" for a past year and no year in the
            // current one.
            if (today.getYear() != timestamp.getYear())
                result += sdf_yyyy.format(timestamp);
        }

        return result;
    }

    public static String formatDateTime(Date timestamp, Context context) {
        // Joins the relative date, the time_at word and HH:mm, separated by spaces.
        return timestamp == null ? "" : formatDate(timestamp, context).concat(" " + context.getString(R.string.time_at) + " " + formatTime(timestamp));
    }

    /**
     * DateFormat.parse ignores text after the matched pattern, which stringToDate relies on
     * choosing its order around.
     */
    public static Date parseDate(String string, String format) throws ParseException {
        return new SimpleDateFormat(format).parse(string);
    }

    public static Date getDateOnly(Date date) {
        if (date == null) return null;

        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    public static Date getToday() {
        return getDateOnly(new Date());
    }

    public static Date subtractDay(Date date) {
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return cal.getTime();
    }

    /**
     * A non-null text needs at least one character for substring(0, 1).
     */
    public static String capitalizeFirstLetter(String text) {
        if (text == null) return null;
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * Seconds and milliseconds are ignored: 00:00:30 counts as no time set, 00:01 as set.
     */
    public static boolean isTimeSet(Date date) {
        if (date == null) return false;
        cal.setTime(date);
        return cal.get(Calendar.HOUR_OF_DAY) > 0 || cal.get(Calendar.MINUTE) > 0;
    }

    public static Date stringToDate(String dateStr) throws ParseException {
        if (dateStr == null || dateStr.trim().length() == 0) return null;
        Date result;
        // The date-time pattern goes first because the date-only pattern would also accept
        // "2024-01-05 10:30:00" and drop the time; "2024-01-05" fails the first and parses as
        // midnight through the fallback, whose ParseException propagates if it also fails.
        try {
            result = Format.parseDate(dateStr, INNER_DATETIME_FORMAT);
        } catch (ParseException pe) {
            result = Format.parseDate(dateStr, INNER_DATE_FORMAT);
        }
        return result;
    }

    /**
     * Blank input still returns null, not defaultValue; only unparsable text falls back.
     */
    public static Date stringToDate(String dateStr, Date defaultValue) {
        try {
            return stringToDate(dateStr);
        } catch (ParseException e) {
            return defaultValue;
        }
    }
}
