/*
 * Refreshes completed tasks and then completed projects, updating the progress title before each
 * step. It then records that completed items have been loaded.
 */
package ru.ixrerel.controller.requests;

import ru.ixrerel.R;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.storage.FlagDaoHelper;

public abstract class LoadCompletedTasksAndProjectsRequest extends BaseRefreshRequest {
    public LoadCompletedTasksAndProjectsRequest(BaseActivity activity) {
        super(activity);
    }


    @Override
    protected Void doInBackground() throws ApiException {
        try {
            setProgressTitle(R.string.getting_tasks);
            refreshCompletedTasks();
            setProgressTitle(R.string.getting_projects);
            refreshCompletedProjects();
            // The "completed_loaded" flag is set only after both refreshes return normally. If
            // either one throws, the catch below runs and the flag is left unchanged.
            FlagDaoHelper.setFlag(this.getHelper(), "completed_loaded");
        } catch (Exception e) {
            processExceptionWhileRefreshing(e);
        }
        return null;
    }

}
