/*
 * An immutable pair of an action id and an icon; QuickAction shows the icon and hands the id back
 * to its click listener.
 */
package ru.ixrerel.widgets.quickaction;

import android.graphics.drawable.Drawable;

/**
 * One icon of a QuickAction popup.
 */
public class ActionItem {
    private final int actionId;
    private final Drawable icon;

    public ActionItem(int actionId, Drawable icon) {
        this.actionId = actionId;
        this.icon = icon;
    }

    public int getActionId() {
        return actionId;
    }

    public Drawable getIcon() {
        return icon;
    }
}
