/*
 * Periodic timer task that keeps a task or project screen current. On each tick it cancels itself
 * once the activity no longer exists. Otherwise it switches to the UI thread, refreshes the screen
 * and starts background requests for rights, task data and, when still needed, comments.
 */
package ru.ixrerel.helpers;

import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

import ru.ixrerel.controller.requests.BaseTaskActivity;
import ru.ixrerel.controller.requests.LoadCommentsRequest;
import ru.ixrerel.controller.requests.RefreshSingleTaskProjectRightsRequest;
import ru.ixrerel.controller.requests.RefreshTaskRequestSilent;

public class BaseTaskTimerHelper extends TimerTask {
	BaseTaskActivity activity;

	public BaseTaskTimerHelper(BaseTaskActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// This check runs on the timer's own thread, and cancelling here stops every later tick.
		if (!activity.isExist()) {
			cancel();
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.refresh();
				update();
			}
		});
	}

	private void update() {
		// Checked again because the activity can stop existing between posting the runnable and
		// its running on the UI thread.
		if (!activity.isExist()) {
			activity.finish();
			return;
		}

		new RefreshSingleTaskProjectRightsRequest(activity) {
			@Override
			protected void onFinish(Void result) {
			}

			@Override
			public List<Integer> setTaskIds() {
				return Arrays.asList(BaseTaskTimerHelper.this.activity.getTaskProjectId());
			}
		}.commit();
		new RefreshTaskRequestSilent(activity, activity.getTaskProjectId(), activity.getIsProject()) {
			@Override
			protected void onFinish(Void result) {
			}
		}.commit();
		// Comments are requested only for a saved item whose comments are not yet loaded, so later
		// ticks skip this request once they are loaded.
		if (!activity.getBaseTaskProject().isCommentsLoaded() && activity.getBaseTaskProject().isSaved()) {
			new LoadCommentsRequest(activity, activity.getTaskProjectId(), activity.getIsProject()) {
				@Override
				protected void onFinish(Void result) {
				}
			}.commit();
		}
	}
}
