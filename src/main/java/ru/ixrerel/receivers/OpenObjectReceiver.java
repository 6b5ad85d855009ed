/*
 * Reads a subject type, subject id and notification id from the broadcast's extras and opens the
 * matching object. With autologin set it goes straight to the object view; otherwise it goes
 * through the login screen.
 */
package ru.ixrerel.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.activities.LoginActivity;
import ru.ixrerel.helpers.NotificationHelper;
import ru.ixrerel.storage.DatabaseHelper;

public class OpenObjectReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra(NotificationHelper.SUBJECT_TYPE_KEY);
        // Missing int extras default to 0, and that 0 is passed on unchanged to either path.
        int subjectId = intent.getIntExtra(NotificationHelper.SUBJECT_ID_KEY, 0);
        int notificationId = intent.getIntExtra(NotificationHelper.NOTIFICATION_ID_KEY, 0);

        if (IxrerelApplication.getAutologin(context))
        {
            // The helper obtained here is released in the finally block, so each getHelper is
            // paired with a releaseHelper even if openObjectView throws.
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            try {
                NotificationHelper.openObjectView((IxrerelApplication) context.getApplicationContext(), type, subjectId, notificationId, databaseHelper);
            } finally {
                if (databaseHelper != null)
                    OpenHelperManager.releaseHelper();
            }
        }
        else
        {
            // Without autologin the same three values go to the login activity, with null as its
            // second argument.
            LoginActivity.intentActivity(context, null, type, subjectId, notificationId);
        }
    }
}
