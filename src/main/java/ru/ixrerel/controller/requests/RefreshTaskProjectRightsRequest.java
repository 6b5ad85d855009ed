/*
 * Reloads task and project rights through the inherited refresh step without progress UI, then
 * flags the task-related screens for update and refreshes the current one. Errors go only to the
 * error reporter.
 */
package ru.ixrerel.controller.requests;

import java.net.UnknownHostException;

import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.activities.FavoriteActivity;
import ru.ixrerel.activities.TaskCardActivity;
import ru.ixrerel.activities.TaskCommentsActivity;
import ru.ixrerel.activities.TasksListActivity;
import ru.ixrerel.activities.UpdateNotifier;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.helpers.ErrorReporter;

public class RefreshTaskProjectRightsRequest extends BaseRefreshRequest {


    public RefreshTaskProjectRightsRequest(BaseActivity activity) {
        super(activity);
        setShowProgress(false);

    }

    @Override
    protected void onFinish(Void result) {
        UpdateNotifier.setNeedsUpdating(FavoriteActivity.class, TaskCardActivity.class,
                TaskCommentsActivity.class, TasksListActivity.class);
        updateCurrentActivity(true);
    }

    @Override
    protected Void doInBackground() throws ApiException {
        try {
            refreshTaskProjectRights();
        } catch (ApiException e) {
            // A connection failure is reported with its cause only while the inherited flag is
            // unset; once the flag is set, later ones are reported as a bare ApiException. Other
            // failures are reported as they are.
            if (UnknownHostException.class.isInstance(e.getCause())) {
                if (!isShowedCheckConnectionError) {
                    isShowedCheckConnectionError = true;
                    handleException(e);
                } else {
                    handleException(new ApiException());
                }
            } else {
                handleException(e);
            }
        }
        return null;
    }

    @Override
    protected void handleException(ApiException e) {
        ErrorReporter.processHandledException(e);

    }


}
