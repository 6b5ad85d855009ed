/*
 * Deactivates one notification on the server, deletes it locally, marks NotificationsActivity for
 * updating, and refreshes the current activity, all in the background.
 */
package ru.ixrerel.controller.requests;

import java.util.Arrays;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.activities.NotificationsActivity;
import ru.ixrerel.activities.UpdateNotifier;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.controller.requests.base.BackgroundRequest;

public class MarkNotificationAsReadSilentlyRequest extends BackgroundRequest<Void> {

    private int id;

    public MarkNotificationAsReadSilentlyRequest(IxrerelApplication app, int id) {
        super(app);
        this.id = id;
    }

    @Override
    protected Void doInBackground() throws ApiException {
        // The single id is wrapped in a one-element list. The local row is deleted only if this
        // call returns without throwing.
        getApi().deactivateNotifications(Arrays.asList(id));
        getHelper().getNotificationDao().deleteById(id);
        UpdateNotifier.setNeedsUpdating(NotificationsActivity.class);
        updateCurrentActivity(true);
        return null;
    }

}
