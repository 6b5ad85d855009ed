/*
 * Deactivates a list of notifications on the server in one call and then deletes each one from the
 * local database. Progress is shown only when the request is not silent, and NotificationsActivity
 * is flagged for an update only when it is silent.
 */
package ru.ixrerel.controller.requests;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.List;

import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.activities.NotificationsActivity;
import ru.ixrerel.activities.UpdateNotifier;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.controller.requests.base.ForegroundRequest;
import ru.ixrerel.model.Notification;

public abstract class MarkNotificationsAsReadRequest extends ForegroundRequest<Void> {
	private final List<Integer> ids;
	private final boolean silent;

	public MarkNotificationsAsReadRequest(BaseActivity activity, List<Integer> ids, boolean silent) {
		super(activity, !silent);
		this.ids = ids;
		this.silent = silent;
	}

	@Override
	protected Void doInBackground() throws ApiException {
		RuntimeExceptionDao<Notification, Integer> notificationDao = getHelper().getNotificationDao();
		// A single API call covers every id. Local deletes happen only after it returns, so a
		// failure leaves all the local rows in place.
		getApi().deactivateNotifications(ids);
		for (int id : ids) {
			notificationDao.deleteById(id);
		}
		// In silent mode no progress is shown and onFinish does nothing, so flagging
		// NotificationsActivity is the only sign that the data changed.
		if (silent) {
			UpdateNotifier.setNeedsUpdating(NotificationsActivity.class);
		}
		return null;
	}

	/**
	 * onFinish is left empty, so completion triggers nothing in this class.
	 */
	@Override
	protected void onFinish(Void aVoid) {
	}
}
