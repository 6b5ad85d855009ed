/*
 * Groups items by a Date value, using DaySelector to turn each date into a relative day label or a
 * formatted date for the header.
 */
package ru.ixrerel.adapters.helper;

import android.content.Context;

import java.util.Date;

import ru.ixrerel.api.utils.ISelector;

public class DayGroupHelper<T> extends GroupHelper<T, Date> {
    private DaySelector daySelector;

    public DayGroupHelper(Context context, int cursorLength, ISelector<T, Date> valueSelector) {
        super(cursorLength, valueSelector);
        daySelector = new DaySelector(context);
    }

    @Override
    protected String prepareHeaderValue(Date value) {
        return daySelector.getDate(value);
    }
}
