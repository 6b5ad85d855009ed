/*
 * Null-tolerant comparisons that treat a null string as empty and a null date as the epoch. Null
 * never throws, and it sorts before non-empty strings and before later dates.
 */
package ru.ixrerel.helpers;

import java.util.Date;

public class CompareHelper {
	private static final String EMPTY_STRING = ""; 

	private static final Date MIN_DATE = new Date(0);
	
	public static String nullSafe(String string) { return string == null ? EMPTY_STRING : string; }
	public static Date nullSafe(Date date) { return date == null ? MIN_DATE : date; }
	
	public static int nullSafeCompare(Date date1, Date date2) { return nullSafe(date1).compareTo(nullSafe(date2)); }
	public static int nullSafeCompare(String string1, String string2) { return nullSafe(string1).compareTo(nullSafe(string2)); }
}
