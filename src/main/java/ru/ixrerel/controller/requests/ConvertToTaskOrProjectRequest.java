/*
 * Turns a project into a task, or a task into a project, on the server. It then reloads both the
 * task record and the project record into the local database by id, and flags the task screens for
 * reloading.
 */
package ru.ixrerel.controller.requests;

import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.activities.TaskCardActivity;
import ru.ixrerel.activities.TaskCommentsActivity;
import ru.ixrerel.activities.TasksListActivity;
import ru.ixrerel.activities.UpdateNotifier;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.controller.requests.base.ForegroundRequest;

public class ConvertToTaskOrProjectRequest extends ForegroundRequest<Void> {

    private final int id;
    private final boolean isProject;

    public ConvertToTaskOrProjectRequest(BaseActivity activity, int id, boolean isProject) {
        super(activity);
        this.id = id;
        this.isProject = isProject;
    }

    @Override
    protected Void doInBackground()
            throws ApiException {
        int projectId;
        int taskId;
        // The server returns the id of the converted item, so both ids are known after either
        // branch. Example: for project 12, projectId is 12 and taskId is the value
        // convertProjectToTask returns.
        if (isProject) {
            projectId = id;
            taskId = getApi().convertProjectToTask(projectId);
        } else {
            taskId = id;
            projectId = getApi().convertTaskToProject(taskId);
        }
        // Both sides are refreshed so that local storage reflects the conversion for the old
        // record and the new one.
        BaseRefreshRequest.refreshTask(getApi(), getHelper(), taskId);
        BaseRefreshRequest.refreshProject(getApi(), getHelper(), projectId);
        return null;
    }

    @Override
    protected void onFinish(Void result) {
        UpdateNotifier.setNeedsUpdating(TasksListActivity.class);
        UpdateNotifier.setNeedsUpdating(TaskCardActivity.class);
        UpdateNotifier.setNeedsUpdating(TaskCommentsActivity.class);
        updateCurrentActivity(true);
    }

}
