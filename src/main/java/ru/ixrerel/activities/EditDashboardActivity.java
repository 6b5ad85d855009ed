/*
 * Shows the main dashboard layout in editable mode, since isEditableDashboard returns true;
 * intentActivity opens it from any context.
 */
package ru.ixrerel.activities;

import android.content.Context;
import android.content.Intent;

import ru.ixrerel.R;

public class EditDashboardActivity extends BaseDashboardActivity {
	public EditDashboardActivity() {
		super(false, -1, -1, true);
	}

	@Override
	protected void buildLayout() {
		setContentView(R.layout.main);
	}

	@Override
	protected boolean isEditableDashboard() {
		return true;
	}

	public static void intentActivity(Context context) {
		Intent intent = new Intent(context, EditDashboardActivity.class);
		context.startActivity(intent);
	}
}
