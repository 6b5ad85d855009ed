/*
 * Refreshes the stored comments and attachments of one task or project, where the isProject flag
 * tells which kind the id names. Errors go through the shared refresh error path.
 */
package ru.ixrerel.controller.requests;

import ru.ixrerel.R;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.api.exception.ApiException;

public abstract class LoadCommentsRequest extends BaseRefreshRequest {
    private final int taskProjectId;
    private final boolean isProject;

    public LoadCommentsRequest(BaseActivity activity, int taskProjectId, boolean isProject) {
        super(activity);
        this.taskProjectId = taskProjectId;
        this.isProject = isProject;
    }

    @Override
    protected Void doInBackground() throws ApiException {
        // Exceptions of every type are caught here and passed to processExceptionWhileRefreshing.
        // doInBackground then returns null whether or not the refresh failed.
        try {
            setProgressTitle(R.string.getting_comments);
            refreshCommentsAndAttaches(taskProjectId, isProject);
        } catch (Exception e) {
            processExceptionWhileRefreshing(e);
        }
        return null;
    }

}
