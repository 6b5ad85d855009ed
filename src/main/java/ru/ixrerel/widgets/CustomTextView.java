/*
 * Forwards every layout pass of a TextView to one optional listener, once the TextView has
 * finished its own layout.
 */
package ru.ixrerel.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that reports each layout pass, e.g. to find out whether its text got ellipsized.
 */
public class CustomTextView extends TextView {

    public interface OnLayoutListener {
        void onLayout();
    }

    /**
     * Only one listener is held; setting another replaces it, and null turns the reports off.
     */
    private OnLayoutListener onLayoutListener;

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLayoutListener(OnLayoutListener onLayoutListener) {
        this.onLayoutListener = onLayoutListener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The parent layout runs first, so the listener sees the new line layout, ellipsis
        // included, and not the previous one.
        super.onLayout(changed, left, top, right, bottom);
        if (onLayoutListener != null) {
            onLayoutListener.onLayout();
        }
    }
}
