/*
 * Schedules a background refresh through a Timer. On each tick it hands a RefreshAllTimeUpdated
 * request to the activity's UI thread.
 */
package ru.ixrerel.helpers;

import java.util.TimerTask;

import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.controller.requests.RefreshAllTimeUpdated;

/**
 * Timer task that silently refreshes everything changed on the server since the last update.
 */
public class TimeUpdatedTimerHelper extends TimerTask {
	/**
	 * Held for the whole life of the task, since every run uses it.
	 */
	BaseActivity activity;

	public TimeUpdatedTimerHelper(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// The request is created and committed on the UI thread, as the other requests are.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new RefreshAllTimeUpdated(activity).commit();
			}
		});
	}
}
