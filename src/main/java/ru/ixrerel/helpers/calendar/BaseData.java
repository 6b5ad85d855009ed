/*
 * Base for row objects built from a database cursor. getAllFromCursor creates one instance per row
 * by reflection. It passes each column's name and index to the subclass's fillFieldFromCursor,
 * which sets the fields it knows.
 */
package ru.ixrerel.helpers.calendar;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

abstract public class BaseData {

	public static final String ID_COLUMN = "_id";

	/**
	 * Called once per column for every row. Implementations decide which column names they map.
	 */
	abstract protected void fillFieldFromCursor(final Cursor cursor, String columnName, int columnNum);

	/**
	 * objectClass needs an accessible no-argument constructor, because newInstance failures are
	 * rethrown as RuntimeException. A cursor with no rows yields an empty list.
	 */
	protected static <T extends BaseData> List<T> getAllFromCursor(final Cursor cursor, final Class<T> objectClass) {
		List<T> objects = new ArrayList<T>();
        if (cursor.moveToFirst()) {
            final int COLUMNS = cursor.getColumnCount();
			final String[] columnsNames = cursor.getColumnNames();
            final int[] columnsNumbers = new int[COLUMNS];
            for (int columnCounter = 0; columnCounter < COLUMNS; columnCounter++){
                // Column indices are resolved once, before the row loop, and reused for every row.
                columnsNumbers[columnCounter] = cursor.getColumnIndex(columnsNames[columnCounter]);
            }
            do {
                T objectData = null;
                try {
                    objectData = objectClass.newInstance();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                for (int columnCounter = 0; columnCounter < COLUMNS; columnCounter++) {
                    objectData.fillFieldFromCursor(cursor, columnsNames[columnCounter], columnsNumbers[columnCounter]);
                }
                objects.add(objectData);
            } while (cursor.moveToNext());
        }
		return objects;
	}
}
