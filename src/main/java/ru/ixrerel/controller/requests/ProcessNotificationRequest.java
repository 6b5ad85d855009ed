/*
 * Handles one push message payload in the background, after reading its text and ids from the
 * extras bundle. When autologin is on, it picks the id to post under and loads the referenced
 * subject into local storage. It then either posts a status-bar notification and asks the current
 * screen to update, or stays silent. Comments written by the logged-in user, and informer pushes
 * whose id is already stored, are not posted. The bundle helpers turn missing or non-numeric
 * extras into 0, so every id check below treats 0 as absent.
 */
package ru.ixrerel.controller.requests;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.HashMap;
import java.util.List;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.R;
import ru.ixrerel.activities.NotificationsActivity;
import ru.ixrerel.activities.UpdateNotifier;
import ru.ixrerel.api.ApiProvider;
import ru.ixrerel.api.IxrerelApi;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.controller.requests.base.BackgroundRequest;
import ru.ixrerel.helpers.NotificationHelper;
import ru.ixrerel.model.BaseIdModel;
import ru.ixrerel.model.Comment;
import ru.ixrerel.model.Employee;
import ru.ixrerel.model.Notification;
import ru.ixrerel.storage.BaseDaoHelper;
import ru.ixrerel.storage.EmployeeDaoHelper;
import ru.ixrerel.storage.TaskProjectDaoHelper;

public class ProcessNotificationRequest extends BackgroundRequest<Void> {

    private Bundle intentExtras;
    /**
     * Set at the start of each doInBackground run; later steps in the same run read it for the
     * login lookup and the refresh calls.
     */
    private IxrerelApi api;

    public ProcessNotificationRequest(IxrerelApplication app, Bundle intentExtras) {
        super(app);
        this.intentExtras = intentExtras;
    }

    @Override
    protected Void doInBackground() throws ApiException {
        api = ApiProvider.get(getApp());
        // Without autologin the whole payload is ignored and the run returns null with no
        // notification.
        if (getApp().getAutologin()) {
            String message = getString(intentExtras, "message");
            int informerNotificationId = getIntFromString(intentExtras, "informer_notification_id");
            int notificationId = getIntFromString(intentExtras, "notification_id");
            int subjectId = getIntFromString(intentExtras, "subject_id");
            // The informer id wins, then notification_id, then subject_id. Example: informer 12
            // and notification 5 give 12; both missing and subject 40 give 40.
            if (informerNotificationId != 0) {
                notificationId = informerNotificationId;
            } else if (notificationId == 0) {
                notificationId = subjectId;
            }
            String subjectClass = getString(intentExtras, "subject_class");
            Log.i(TAG, String.format("C2DM message received. Message = %s, notification_id = %d, " +
                    "subject_id = %d, subject_class = %s", message, notificationId, subjectId, subjectClass));
            String subjectType = "";
            // A subject class is needed to look the subject up; getString can return null for a
            // missing key, hence the null check before isEmpty.
            if ((subjectClass != null) && !subjectClass.isEmpty()) {
                subjectType = extractSubjectType(subjectClass);
                BaseIdModel object = NotificationHelper.loadObjectInDB(getApi(), getHelper(),subjectId, subjectType, false);
                if (object == null) {
                    // When the lookup yields no object, the subject id is removed from the local
                    // task and project tables and the user is still notified, here without a null
                    // check on the message.
                    TaskProjectDaoHelper.removeById(getHelper(), subjectId);
                    addStatusBarNotification(message, notificationId, subjectId, subjectType);
                    updateCurrentActivity();
                }
                else {
                    // A comment by the logged-in user ends the run early. Its author id is
                    // compared with the id of the stored employee whose login matches the API
                    // login; if that employee is not stored, the comment counts as someone else's.
                    if (object instanceof Comment) {
                        Employee employee = EmployeeDaoHelper.getEmployeeByLogin(getHelper(), api.getLogin());
                        if ((employee != null) && (((Comment) object).getAuthorId() == employee.getId())) {
                            return null;
                        }
                    }
                    boolean need_notify = true;
                    // Only informer pushes are deduplicated, before the refresh stores the new
                    // one. If the id is already in the local notification table, nothing is
                    // posted and the stored entry is only logged.
                    if (informerNotificationId != 0) {
                        RuntimeExceptionDao<Notification, Integer> dao = getHelper().getNotificationDao();
                        need_notify = !dao.idExists(notificationId);
                    }
                    if (subjectType != subjectClass) {
                        refreshNotificationsAndApprovals();
                    }
                    // A null message skips posting, but the current screen is still asked to
                    // update.
                    if (need_notify) {
                        if (message != null) {
                            addStatusBarNotification(message, notificationId, subjectId, subjectType);
                        }
                        updateCurrentActivity();
                    } else {
                        RuntimeExceptionDao<Notification, Integer> dao = getHelper().getNotificationDao();
                        // The stored copy is read only so it can be logged.
                        Notification oldNotification = BaseDaoHelper.getById(dao, notificationId);
                        Log.i(TAG, String.format("Old notification. Message = %s, notification_id = %d, " +
                                "subject_id = %d, subject_class = %s", oldNotification.getContentText(), oldNotification.getId(), oldNotification.getSubjectId(), oldNotification.getSubjectName()));
                    }
                }
            }
            else {
                // With no subject class there is no lookup or refresh; the message, if present, is
                // posted under the resolved id with an empty subject type.
                if (message != null) {
                    addStatusBarNotification(message, notificationId, subjectId, subjectType);
                }
                updateCurrentActivity();
            }
        }
        return null;
    }

    /**
     * Refreshes notifications and then approvals; a failure in either goes to the shared refresh
     * error handler, so approvals are skipped when notifications fail. If the handler returns, the
     * notifications screen is still flagged for update.
     */
    private void refreshNotificationsAndApprovals() throws ApiException {
        try {
            BaseRefreshRequest.refreshNotifications(getApp(), getHelper(), api);
            BaseRefreshRequest.refreshApprovals(getApp(), getHelper(), api);
        } catch (Exception e) {
            BaseRefreshRequest.processExceptionWhileRefreshing(e);
        }
        UpdateNotifier.setNeedsUpdating(NotificationsActivity.class);
    }

    /**
     * Maps a class name to a short type by case-insensitive substring search, checked in the order
     * task, project, employee, comment. Because of that order, a name such as TaskComment yields
     * task. Names that match none come back lowercased; a failure returns the empty string.
     */
    private String extractSubjectType(String subjectClass) {
        String res = "";
        try {
            subjectClass = subjectClass.toLowerCase();
            if(subjectClass.contains("task".toLowerCase())) {
                res = "task";
            }
            else if(subjectClass.contains("project".toLowerCase())) {
                res = "project";
            }
            else if(subjectClass.contains("employee".toLowerCase())) {
                res = "employee";
            }
            else if(subjectClass.contains("comment".toLowerCase())) {
                res = "comment";
            }
            else {
                res = subjectClass;
            }
        } catch (Exception exc) {
            return res;
        }
        return  res;
    }

    /**
     * Posts one status-bar entry whose tap sends a broadcast carrying the subject type, subject id
     * and notification id. The entry has default lights and clears itself when tapped. It plays
     * the default notification sound unless the needWave preference stores need as false; a
     * missing preference counts as true.
     */
    private void addStatusBarNotification(String message, int notificationId, int subjectId, String subjectType) {
    /* Build status bar notification */

        NotificationManager statusBarNotifManager =
                (NotificationManager) getApp().getSystemService(Context.NOTIFICATION_SERVICE);

        android.app.Notification statusBarNotif = new android.app.Notification(R.drawable.notification_icon_statusbar,
                message,
                System.currentTimeMillis());

        statusBarNotif.defaults |= android.app.Notification.DEFAULT_LIGHTS;

        SharedPreferences wavePreferences = getApp().getSharedPreferences("needWave", Context.MODE_PRIVATE);
        if (wavePreferences.getBoolean("need", true))
            statusBarNotif.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        statusBarNotif.flags |= android.app.Notification.FLAG_AUTO_CANCEL;

        Intent intent = new Intent(NotificationHelper.BROADCAST_ACTION);
        intent.putExtra(NotificationHelper.SUBJECT_TYPE_KEY, subjectType);
        intent.putExtra(NotificationHelper.SUBJECT_ID_KEY, subjectId);

        String tag = null;

        int count = 1;

        // For a stored comment, the entry is keyed by tag comment and the comment's subject id
        // instead of the push id, so every comment push on the same subject replaces one entry.
        // The count becomes the number of unread stored comments on that subject.
        if (subjectType == "comment") {
            Comment comment = getHelper().getCommentDao().queryForId(subjectId);
            if (comment != null) {
                HashMap<String, Object> queryForFields = new HashMap<String, Object>();
                queryForFields.put("subjectId", comment.getSubjectId());
                queryForFields.put("unread", true);
                List<Comment> ls = getHelper().getCommentDao().queryForFieldValues(queryForFields);
                count = ls.size();
                notificationId = comment.getSubjectId();
                tag = "comment";
            }
        }

        String title = getApp().getString(R.string.app_name);

        // Example: three unread comments give number 3 and a title of [3] followed by the app
        // name; a count of 0 or 1 keeps the plain title.
        if (count > 1) {
            statusBarNotif.number = count;
            title = "[" + count + "] " + title;
        }

        intent.putExtra(NotificationHelper.NOTIFICATION_ID_KEY, notificationId);
        // The request code is the notification id and FLAG_UPDATE_CURRENT is set, so a later push
        // with the same id replaces the extras of the pending intent already handed out.
        PendingIntent actionIntent = PendingIntent.getBroadcast(getApp(), notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        statusBarNotif.setLatestEventInfo(getApp(), title, message, actionIntent);

        // A notify call with the same tag and id replaces an existing entry instead of adding a
        // second one.
        statusBarNotifManager.notify(tag, notificationId, statusBarNotif);
    }

    /**
     * A missing key yields null, which parseInt rejects with NumberFormatException, so missing and
     * non-numeric values both return 0.
     */
    private int getIntFromString(Bundle bundle, String name) {
        String str = getString(bundle, name);
        int res = 0;
        try {
            res = Integer.parseInt(str);
        } catch (NumberFormatException e) {
        }
        return res;
    }

    /**
     * Any exception from the bundle, including a null bundle, gives the empty string; a missing
     * key gives null from Bundle.getString.
     */
    private String getString(Bundle bundle, String name) {
        String res = "";
        try {
            res = bundle.getString(name);
        } catch (Exception e) {
        }
        return res;
    }
}
