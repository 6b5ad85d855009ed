/*
 * Queries the platform calendar content provider for selected calendars and turns the rows into
 * CalendarData objects.
 */
package ru.ixrerel.helpers.calendar;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class CalendarHelper {

	/**
	 * The provider authority is fixed once, from the platform version: "calendar" before 2.2.
	 */
	private static final String contentProvider = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? "com.android.calendar" : "calendar";
	
	public static List<CalendarData> getCalendars(final Activity activity, String[] columns) {
		Cursor cursor;
		List<CalendarData> calendarsData;
		try {
			Uri uri = Uri.parse(String.format("content://%s/calendars", contentProvider));
			// A null projection falls back to all known columns, and only rows with selected=1 are
			// returned. managedQuery lets the activity manage the cursor's lifecycle.
			cursor = activity.managedQuery(uri, columns == null ? CalendarData.ALL_COLUMNS : columns, CalendarData.WHERE_CALENDARS_SELECTED, null, null);
			calendarsData = CalendarData.getAllFromCursor(cursor);
		} catch (Exception e) {
			e.printStackTrace();
			calendarsData = new ArrayList<CalendarData>();
		}
		return calendarsData;
	}
}
