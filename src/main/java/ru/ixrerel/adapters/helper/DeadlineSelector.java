/*
 * Labels a yyyy-MM-dd deadline string as exceeded, today, or other by its sign relative to now.
 */
package ru.ixrerel.adapters.helper;

import android.content.Context;

import java.text.ParseException;
import java.util.Date;

import ru.ixrerel.R;

public class DeadlineSelector extends DaySelector {
    public DeadlineSelector(Context context) {
        super(context);
    }

    /**
     * This overloads getDate(Date) rather than overriding it. If parsing throws, the original
     * string is returned unchanged.
     */
    public String getDate(String date) {
        try {
            Date today = new Date();
            long days = computeDays(today, date);
            date = days < 0 ? context.getString(R.string.deadline_exceed) : (days == 0 ? context.getString(R.string.day_today) : context.getString(R.string.deadline_others));
        } catch (IllegalArgumentException e) {
        } catch (ParseException e) {
        }
        return date;
    }
}
