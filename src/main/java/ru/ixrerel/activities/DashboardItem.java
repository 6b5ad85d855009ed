/*
 * Holds one dashboard entry: its fixed type, icon and label, plus mutable display state such as a
 * number, a checked flag and extra text.
 */
package ru.ixrerel.activities;

public class DashboardItem {
	
	public static enum Type {
		ALL_TASKS,
		INPUT,
		OUTPUT,
		AUDIT,
		INFIRE,

		PROJECTS,
		NOTIFICATIONS,
		FAVORITES,

		BUSINESS,
		EMPLOYEES,
		
		FINISHED,
		FILTER, OVERDUE
	}
	
	public final Type type;
	public final int iconResId;
	public final int textResId;
	
    /**
     * -1 until a number is assigned.
     */
    public int number = -1;

    public boolean isChecked = true;

    public String rightText = "";
    
    public String code = "";
	
	public DashboardItem(Type type, int iconResId, int textResId) {
		this.type = type;
		this.iconResId = iconResId;
		this.textResId = textResId;
	}
	
	/**
	 * For a label given as text: textResId is -1 and the text goes into rightText.
	 */
	public DashboardItem(Type type, int iconResId, String text) {
		this.type = type;
		this.iconResId = iconResId;
		textResId = -1;
		rightText = text;
	}
}
