/*
 * Removes one approval record from the local database, marks NotificationsActivity as needing an
 * update, and refreshes the current activity. It runs as a background request without a progress
 * display and makes no API call of its own.
 */
package ru.ixrerel.controller.requests;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.activities.NotificationsActivity;
import ru.ixrerel.activities.UpdateNotifier;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.controller.requests.base.BackgroundRequest;
import ru.ixrerel.storage.ApprovalDaoHelper;

public class MarkApprovalAsReadSilentlyRequest extends BackgroundRequest<Void> {

    private int apprId;
    private int subjId;
    private boolean isProject;

    public MarkApprovalAsReadSilentlyRequest(IxrerelApplication app, int apprId, int subjId, boolean isProject) {
        super(app);
        this.apprId = apprId;
        this.subjId = subjId;
        this.isProject = isProject;
    }

    @Override
    protected Void doInBackground() throws ApiException {
        ApprovalDaoHelper.delete(getHelper(), apprId, subjId, isProject);
        // The notifications screen is flagged before the current activity is refreshed, so it also
        // updates when it is shown later.
        UpdateNotifier.setNeedsUpdating(NotificationsActivity.class);
        updateCurrentActivity(true);
        return null;
    }
}
