/*
 * Holds one calendar row (id, display name, color, selected flag) and maps cursor columns onto
 * those fields by name, using the generic row reader from BaseData.
 */
package ru.ixrerel.helpers.calendar;

import android.database.Cursor;

import java.util.List;

public class CalendarData extends BaseData {

	private int id;
	private String displayName;
	private int color;
	private boolean selected;

	public static final String DISPLAY_NAME_COLUMN = "displayName";
	public static final String COLOR_COLUMN = "color";
	public static final String SELECTED_COLUMN = "selected";

	/**
	 * Default projection used when a caller passes no columns.
	 */
	public static final String[] ALL_COLUMNS = new String[]{ID_COLUMN, DISPLAY_NAME_COLUMN, COLOR_COLUMN, SELECTED_COLUMN};

	/**
	 * Selection that keeps only rows whose selected column equals 1.
	 */
	public static final String WHERE_CALENDARS_SELECTED = SELECTED_COLUMN + "=1";

	public int getId() {
		return id;
	}

	public void setId(int newId) {
		this.id = newId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String newDisplayName) {
		this.displayName = newDisplayName;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int newColor) {
		this.color = newColor;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean newSelected) {
		this.selected = newSelected;
	}

	/**
	 * Delegates to the generic reader with this class, whose implicit no-argument constructor the
	 * reflection step needs.
	 */
	public static List<CalendarData> getAllFromCursor(Cursor cursor) {
		return getAllFromCursor(cursor, CalendarData.class);
	}

	@Override
	protected void fillFieldFromCursor(final Cursor cursor, String columnName, final int columnNum) {
		if (columnName.equals(ID_COLUMN)) {
			this.setId(cursor.getInt(columnNum));
		} else if (columnName.equals(DISPLAY_NAME_COLUMN)) {
			this.setDisplayName(cursor.getString(columnNum));
		} else if (columnName.equals(COLOR_COLUMN)) {
			this.setColor(cursor.getInt(columnNum));
		} else if (columnName.equals(SELECTED_COLUMN)) {
			this.setSelected(cursor.getInt(columnNum) == 1);
		}
	}
}
