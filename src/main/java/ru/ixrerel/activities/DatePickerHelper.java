/*
 * Lets a pair of buttons act as date and time fields. Each button keeps its current value as a
 * Date in its view tag. A click opens a picker seeded from that tag, and the chosen value is
 * written back to the tag and the button text. getDateTime merges the two tags into one Date and
 * uses 23:59 when no time is chosen.
 */
package ru.ixrerel.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

import ru.ixrerel.R;
import ru.ixrerel.helpers.Format;

public class DatePickerHelper {

	private static Dialog createDatePickerDialog(Context context, int year, int month, int day, DatePickerDialog.OnDateSetListener listener) {
		// Year 0 means no date was given, so the picker opens on today; months are zero-based, as
		// Calendar uses them.
		if (year == 0) {
			Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		}
		return new DatePickerDialog(context, listener, year, month, day);
	}

	private static Dialog createTimePickerDialog(Context context, int hour, int minute, TimePickerDialog.OnTimeSetListener listener) {
		// A negative hour means no time was given, so the picker opens on the current time.
		if (hour < 0) {
			Calendar now = Calendar.getInstance();
			hour = now.get(Calendar.HOUR_OF_DAY);
			minute = now.get(Calendar.MINUTE);
		}
		// true selects the 24-hour view.
		return new TimePickerDialog(context, listener, hour, minute, true);
	}

	public static void setupTimePicker(final Context context, final Button timeButton) {
		timeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int hour;
				final int minute;

				Date tag = (Date) timeButton.getTag();
				if (tag != null) {
					Calendar c = Calendar.getInstance();
					c.setTime(tag);
					hour = c.get(Calendar.HOUR_OF_DAY);
					minute = c.get(Calendar.MINUTE);
				} else {
					// With no time chosen yet, the picker opens at 23:59, the same default
					// getDateTime applies.
					hour = 23;
					minute = 59;
				}

				Dialog dlg = createTimePickerDialog(context, hour, minute, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						setTime(context, timeButton, getTime(hourOfDay, minute));
					}
				});
				dlg.show();
			}
		});
	}

	public static void setupDatePicker(final Context context, final Button dateButton) {
		dateButton.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				final int year;
				final int month;
				final int day;

				Date tag = (Date) dateButton.getTag();
				if (tag != null) {
					Calendar c = Calendar.getInstance();
					c.setTime(tag);
					year = c.get(Calendar.YEAR);
					month = c.get(Calendar.MONTH);
					day = c.get(Calendar.DAY_OF_MONTH);

				} else {
					// Year 0 makes createDatePickerDialog fall back to today.
					year = month = day = 0;
				}

				Dialog dlg = createDatePickerDialog(context, year, month, day, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// The picked day is stored at 23:59:00.000.
						Date date = getDate(year, monthOfYear, dayOfMonth);
						setDate(context, dateButton, date);
					}
				});
				dlg.show();
			}
		});
	}

	public static void setDateTime(Context context, Button dateButton, Button timeButton, Date date) {
		setDate(context, dateButton, date);
		// A date whose time Format.isTimeSet reports as not set clears the time button.
		setTime(context, timeButton, !Format.isTimeSet(date) ? null : date);
	}

	public static void setDate(Context context, Button dateButton, Date date) {
		dateButton.setTag(date);
		// A null date clears the tag and shows the plain date label.
		dateButton.setText(date == null ? context.getString(R.string.date) : Format.formatDate(date, context));
	}

	private static void setTime(Context context, Button timeButton, Date date) {
		timeButton.setTag(date);
		timeButton.setText(date == null ? context.getString(R.string.time) : Format.formatTime(date));
	}

	/**
	 * Falls back to now when no date is set, unlike getDateTime, which returns null.
	 */
	public static Date getDate(Button dateButton) {
		Date date = (Date) dateButton.getTag();
		return date != null ? date : new Date();
	}

	/**
	 * Example: a date tag on day D with a time tag of 09:30 gives D at 09:30:00.000; with no time
	 * tag it gives D at 23:59:00.000. Returns null when no date is set, whatever the time tag
	 * holds.
	 */
	public static Date getDateTime(Button dateButton, Button timeButton) {
		Calendar c = Calendar.getInstance();
		Date date = (Date) dateButton.getTag();
		if (date == null) {
			return null;
		}
		c.setTime(date);
		// default time for date
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		// apply set time, if any
		Date timeDate = (Date) timeButton.getTag();
		if (timeDate != null) {
			Calendar timeCal = Calendar.getInstance();
			timeCal.setTime(timeDate);
			c.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
			c.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
		}
		return c.getTime();
	}

	private static Date getDate(int year, int monthOfYear, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		c.set(year, monthOfYear, dayOfMonth, 23, 59, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/**
	 * Keeps today's date and the current seconds; getDateTime reads only the hour and minute from
	 * it.
	 */
	private static Date getTime(int hourOfDay, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hourOfDay);
		c.set(Calendar.MINUTE, minute);
		return c.getTime();
	}

}
