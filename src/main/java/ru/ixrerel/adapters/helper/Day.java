/*
 * Turns a Calendar into a whole-day count in UTC, so two days compare by plain subtraction,
 * whatever the time of day or time zone.
 */
package ru.ixrerel.adapters.helper;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A calendar day, without the time of day.
 */
public class Day {
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    /** Days since 1970-01-01 of the calendar's year, month and day. */
    private final long epochDay;

    public Day(Calendar calendar) {
        // The local date is placed in UTC, so daylight saving shifts can't change the count.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes hour, minute, second and millisecond. Without it the current time would
        // go into the millis, and the division below could give the wrong day.
        utc.clear();
        utc.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The millis are an exact multiple of a day. Example: 1970-01-03 gives 172,800,000 ms /
        // 86,400,000 = 2.
        epochDay = utc.getTimeInMillis() / MILLIS_PER_DAY;
    }

    /**
     * The number of days between the two, never negative.
     */
    public int daysBetween(Day other) {
        // The difference is cast to int. Example: 2 March against 28 February of a non-leap year
        // gives 2.
        return (int) Math.abs(other.epochDay - epochDay);
    }

    public boolean isAfter(Day other) {
        return epochDay > other.epochDay;
    }
}
