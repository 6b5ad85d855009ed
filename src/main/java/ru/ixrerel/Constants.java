/*
 * Shared key names for the preferences that IxrerelApplication reads and writes, plus the C2DM
 * sender id.
 */
package ru.ixrerel;

public class Constants {
	/**
	 * Saved values are found by these exact strings, spaces included, so renaming a key leaves
	 * earlier saved values unread.
	 */
	public static final String PREFERENCE_LOGIN = "login";
	public static final String PREFERENCE_PASSWORD = "password";
	public static final String PREFERENCE_ACCOUNT = "account";
	public static final String PREFERENCE_AUTO_LOGIN = "auto login";
	public static final String PREFERENCE_TIMEUPDATED = "TimeUpdated";
	public static final String PREFERENCE_C2DM_ENABLED = "c2dm enabled";
	
	public static final String PREFERENCE_TASKS_FULL_VIEW = "tasks full view";
	public static final String PREFERENCE_EMPLOYEES_ONLY_WORKING = "employees only working";	
	public static final String PREFERENCE_TASK_CARD_FULL_VIEW = "task card full view";

    public static final String C2DM_SENDER_ID = "YOUR_C2DM_SENDER_ID";
}
