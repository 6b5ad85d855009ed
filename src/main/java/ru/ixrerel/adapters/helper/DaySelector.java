/*
 * Converts dates into day offsets from now and into labels. Offsets from -2 to 2 map to localized
 * words from day before yesterday through day after tomorrow; other dates are formatted normally.
 * Subclasses reuse the context and the static day arithmetic.
 */
package ru.ixrerel.adapters.helper;

import android.content.Context;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import ru.ixrerel.R;
import ru.ixrerel.helpers.Format;

public class DaySelector {
    protected Context context;

    public DaySelector(Context context) {
        this.context = context;
    }

    public String getDate(Date date) {
        String result;
        if (date == null) {
            result = "";
        } else {
            Date today = new Date();
            long days = computeDays(today, date);
            // Example: a date one day ahead gives 1, which maps to the "tomorrow" string; five
            // days ahead falls through to Format.formatDate.
            result = days == 2 ? context.getString(R.string.day_after_tomorrow) : (days == 1 ? context.getString(R.string.day_tomorrow) : (days == 0 ? context.getString(R.string.day_today) : (days == -1 ?  context.getString(R.string.day_yesterday) : (days == -2 ? context.getString(R.string.day_before_yesterday)  : Format.formatDate(date, context)))));
        }
        return result;
    }

    /**
     * Parses the end date as yyyy-MM-dd first; a parse failure propagates as ParseException.
     */
    public static long computeDays(Date startDate, String endDate) throws ParseException {
        Date parsedDate = parseDate(endDate);
        return computeDays(startDate, parsedDate);
    }

    public static Date parseDate(String date) throws ParseException {
        return Format.parseDate(date, "yyyy-MM-dd");
    }

    public static long computeDays(Date startDate, Date endDate) {
        long days;
        // A missing end date counts as zero days, the same as today.
        if (endDate == null) {
            days = 0;
        } else {
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(startDate);

            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(endDate);

            days = daysBetween(startCalendar, endCalendar);
        }
        return days;
    }

    public static long daysBetween(Calendar startDate, Calendar endDate) {
        Day day1 = new Day(startDate);
        Day day2 = new Day(endDate);
        int daysBetween = day1.daysBetween(day2);
        // The count from Day.daysBetween is negated when the start is after the end, so past dates
        // give negative offsets.
        return day1.isAfter(day2) ? -daysBetween : daysBetween;
    }
}
