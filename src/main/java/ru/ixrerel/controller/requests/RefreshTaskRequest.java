/*
 * Fetches a single task or project card, choosing which by the isProject flag, and then broadcasts
 * an update to the current activity. The progress title is set before the work runs, and any
 * failure is handed to processExceptionWhileRefreshing, whose return value becomes the request's
 * result.
 */
package ru.ixrerel.controller.requests;

import ru.ixrerel.R;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.api.exception.ApiException;

public class RefreshTaskRequest extends BaseRefreshRequest
{
    private final int id;
    private final boolean isProject;

    public RefreshTaskRequest(BaseActivity activity, int id, boolean isProject)
    {
        super(activity);
        this.id = id;
        this.isProject = isProject;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        setProgressTitle(isProject ? R.string.getting_project_card : R.string.getting_task_card);
    }

    @Override
    protected Void doInBackground() throws ApiException
    {
        try
        {
            if (isProject)
                refreshProject(id);
            else
                refreshTask(id);
            return null;
        }
        catch (Exception ex)
        {
            // Every exception is caught here, not only ApiException, so nothing thrown by the
            // refresh leaves doInBackground directly.
            return processExceptionWhileRefreshing(ex);
        }
    }    

    @Override
    protected void onFinish(Void aVoid)
    {
        updateCurrentActivity();
    }    
}
