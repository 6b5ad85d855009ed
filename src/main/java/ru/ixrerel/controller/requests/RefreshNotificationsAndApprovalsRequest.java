/*
 * Refreshes notifications and then approvals in the background under a progress title; the first
 * failure skips the rest and goes to the shared refresh error handling, and on finish the current
 * screen updates.
 */
package ru.ixrerel.controller.requests;

import ru.ixrerel.R;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.api.exception.ApiException;

public class RefreshNotificationsAndApprovalsRequest extends BaseRefreshRequest {

	public RefreshNotificationsAndApprovalsRequest(BaseActivity activity) {
		super(activity);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		setProgressTitle(R.string.getting_notifications);
	}

	@Override
	protected Void doInBackground() throws ApiException {
		try {
			refreshNotifications();
			refreshApprovals();
		} catch (Exception e) {
			return processExceptionWhileRefreshing(e);
		}
		return null;
	}

	@Override
	protected void onFinish(Void result) {
		updateCurrentActivity();
	}

}
