/*
 * Menu cell that draws a vertical divider line along its left edge, in the custom_menu_divider
 * colour, after the normal text drawing. CustomMenu turns the line off for the first cell of each
 * row.
 */
package ru.ixrerel.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.ixrerel.R;

public class CustomMenuTextView extends TextView {
	private Paint paint;
	private boolean drawLeftBorder = true;

	public CustomMenuTextView(Context context) {
		super(context);
		init();
	}

	public CustomMenuTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomMenuTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		paint = new Paint();
		// A stroke width of zero draws a hairline, one pixel wide whatever the canvas scale.
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(getResources().getColor(R.color.custom_menu_divider));
	}

	public void setDrawLeftBorder(boolean value) {
		drawLeftBorder = value;
		// Redraws at once so the change shows without waiting for another layout pass.
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (drawLeftBorder) {
		    canvas.drawLine(0, getMeasuredHeight(), 0, 0, paint);
		}
	}
}
