/*
 * Drives a two-button selector found by fixed ids in the activity's current layout: init labels
 * both buttons, paints the selected one with a highlighted background and white text, and reports
 * changes to a Listener. A counter view is shown, hidden and set separately, and showing it
 * left-aligns the left button's text.
 */
package ru.ixrerel.helpers;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.ixrerel.R;
import ru.ixrerel.activities.BaseActivity;

public class SelectorButtonsHelper {

	/**
	 * The activity's layout must already be set, since both buttons are looked up by id.
	 */
	public static void init(Activity activity, int leftTextResId, int rightTextResId, final boolean leftSelected, Listener listener) {
		Resources resources = activity.getResources();
		final Button leftButton = (Button) activity.findViewById(R.id.selector_left_button);
		final Button rightButton = (Button) activity.findViewById(R.id.selector_right_button);
		
		leftButton.setText(activity.getString(leftTextResId));
		rightButton.setText(activity.getString(rightTextResId));
		
		if (leftSelected) {
			selectLeft(leftButton, rightButton, resources);
		} else {
			selectRight(leftButton, rightButton, resources);
		}
		
		View.OnClickListener myHandler = new View.OnClickListener() {
			// Selection state lives in the shared handler, seeded from leftSelected, so clicks
			// compare against it without reading the buttons.
			private boolean isLeftSelected = leftSelected;

			@Override
			public void onClick(View v) {
				// One handler serves both buttons; the clicked view's identity gives the requested
				// side.
				boolean newSelection = (v == leftButton);
				// Clicking the already-selected button changes nothing and doesn't notify the
				// listener.
				if (isLeftSelected != newSelection) {
					isLeftSelected = newSelection;
					if (isLeftSelected) {
						selectLeft(leftButton, rightButton, resources); 
					} else {
						selectRight(leftButton, rightButton, resources); 
					}
					listener.selectionChanged(isLeftSelected);
				}
			}
		};
		leftButton.setOnClickListener(myHandler);
		rightButton.setOnClickListener(myHandler);
	}

	private static void selectLeft(Button leftButton, Button rightButton, Resources resources) {
		leftButton.setBackgroundResource(R.drawable.selector_left_selected);
		leftButton.setTextColor(resources.getColor(R.color.white));
		
		rightButton.setBackgroundResource(R.drawable.selector_right);
		rightButton.setTextColor(resources.getColor(R.color.black));
	}

	private static void selectRight(Button leftButton, Button rightButton, Resources resources) {
		leftButton.setBackgroundResource(R.drawable.selector_left);
		leftButton.setTextColor(resources.getColor(R.color.black));
		
		rightButton.setBackgroundResource(R.drawable.selector_right_selected); 
		rightButton.setTextColor(resources.getColor(R.color.white));
	}

	public static void showCounter(Activity activity) {
		Button leftButton = (Button) activity.findViewById(R.id.selector_left_button);
		leftButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		TextView selectorCounter = getSelectorCounter(activity);
		selectorCounter.setVisibility(View.VISIBLE);
	}

	/**
	 * Restores the centered text that showCounter replaced.
	 */
	public static void hideCounter(Activity activity) {
		Button leftButton = (Button) activity.findViewById(R.id.selector_left_button);
		leftButton.setGravity(Gravity.CENTER);

		TextView selectorCounter = getSelectorCounter(activity);
		selectorCounter.setVisibility(View.GONE);
	}
	
	private static TextView getSelectorCounter(Activity activity) {
		return (TextView) activity.findViewById(R.id.selector_counter);
	}

	/**
	 * Only sets the text; visibility stays as showCounter or hideCounter left it.
	 */
	public static void setCounterValue(BaseActivity activity, int i) {
		TextView selectorCounter = getSelectorCounter(activity);
		selectorCounter.setText(String.valueOf(i));
	}

	/**
	 * Receives the new state: true when the left button has just become selected.
	 */
	public static interface Listener {

		public void selectionChanged(boolean leftSelected);
	}
}
