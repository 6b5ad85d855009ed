/*
 * Shows a static business page: a header from a string resource and body text from a raw resource,
 * both rendered as HTML. A click handler opens the system sync settings, and intentActivity starts
 * this screen from another activity.
 */
package ru.ixrerel.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;

import ru.ixrerel.R;
import ru.ixrerel.api.utils.ApiHelper;
import ru.ixrerel.helpers.ErrorReporter;

public class BusinessActivity extends BaseDashboardActivity {
	
	public BusinessActivity() {
		super(R.color.pen_cyan, R.string.dash_business);
	}

	protected void buildLayout() {
		setContentView(R.layout.business);

		TextView businessHeader1 = (TextView) findViewById(R.id.eventsHeader1);
		businessHeader1.setText(Html.fromHtml(getString(R.string.business_header1)));

		TextView businessText = (TextView) findViewById(R.id.business_text);
		// The raw resource is read whole each time the layout is built.
		businessText.setText(Html.fromHtml(readBusinessText()));
	}

	private String readBusinessText() {
		InputStream is = getResources().openRawResource(R.raw.business_text);
		return ApiHelper.readAll(is);
	}

	/**
	 * If no app handles the sync settings action, the exception is reported and the screen stays
	 * open.
	 */
	public void onClick(View view) {

		try {
			Intent intent = new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ErrorReporter.processHandledException(e);
		}
	}
	
	public static void intentActivity(BaseActivity activity) {
		Intent intent = new Intent(activity, BusinessActivity.class);
		activity.startActivity(intent);
	}
}
