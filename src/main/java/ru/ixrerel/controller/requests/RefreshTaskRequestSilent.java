/*
 * Runs the same card refresh as its parent with the progress dialog switched off, then marks the
 * card and comments screens as stale and broadcasts an update that only those marked screens
 * should act on.
 */
package ru.ixrerel.controller.requests;

import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.activities.TaskCardActivity;
import ru.ixrerel.activities.TaskCommentsActivity;
import ru.ixrerel.activities.UpdateNotifier;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.helpers.ErrorReporter;

public class RefreshTaskRequestSilent extends RefreshTaskRequest
{
    public RefreshTaskRequestSilent(BaseActivity activity, int id, boolean isProject)
    {
        super(activity, id, isProject);

        // Called in the constructor, so the flag is already false before run() posts the code that
        // would show the dialog.
        setShowProgress(false);
    }

    @Override
    protected void onFinish(Void aVoid)
    {
        UpdateNotifier.setNeedsUpdating(
                TaskCardActivity.class,
                TaskCommentsActivity.class
        );

        updateCurrentActivity(true);
    }

    @Override
    protected void handleException(final ApiException e)
    {
        postToUi(new Runnable()
        {
            public void run()
            {
                hideProgress();
                ErrorReporter.processHandledException(e);
            }
        });
    }
}
