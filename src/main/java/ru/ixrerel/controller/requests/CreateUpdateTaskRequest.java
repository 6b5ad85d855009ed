/*
 * Creates or updates a task or project on the server, can apply a named action to it, and then
 * reloads it into local storage by id. The item's isProject flag chooses the API calls and the
 * cast to Project or Task. Validation requires a name and a responsible person.
 */
package ru.ixrerel.controller.requests;

import java.util.List;

import ru.ixrerel.R;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.controller.requests.base.ForegroundRequest;
import ru.ixrerel.model.BaseTaskProject;
import ru.ixrerel.model.Project;
import ru.ixrerel.model.Task;

public abstract class CreateUpdateTaskRequest extends ForegroundRequest<Void> {

    private final BaseTaskProject taskOrProject;
    private final boolean isNew;
    private final String action;

    public CreateUpdateTaskRequest(BaseActivity activity, BaseTaskProject taskOrProject, boolean isNew, String action) {
        super(activity);
        this.taskOrProject = taskOrProject;
        this.isNew = isNew;
        this.action = action;
    }

    @Override
    protected Void doInBackground()
            throws ApiException {
        if (taskOrProject.isProject()) {
            int id;
            // A new item uses the id the server returns for the action and the refresh; an
            // existing item uses its own id.
            if (isNew) {
                id = getApi().createProject((Project) taskOrProject);
            } else {
                getApi().updateProject((Project) taskOrProject);
                id = taskOrProject.getId();
            }
            // A null action skips this call; otherwise it runs after the create or update, on the
            // same id.
            if (action != null) {
                getApi().projectAction(id, action);
            }
            BaseRefreshRequest.refreshProject(getApi(), getHelper(), id);
        } else {
            int id;
            // As for projects, the task is refreshed once, after the action, so the stored
            // status is the new one.
            if (isNew) {
                id = getApi().createTask((Task) taskOrProject);
            } else {
                getApi().updateTask((Task) taskOrProject);
                id = taskOrProject.getId();
            }
            if (action != null) {
                getApi().taskAction(id, action);
            }
            BaseRefreshRequest.refreshTask(getApi(), getHelper(), id);
        }
        return null;
    }

    protected void validateParameters(List<String> fails) {
        // The missing-name message uses the project or task label to match the kind of item.
        checkFilled(taskOrProject.getName(), taskOrProject.isProject() ? R.string.project : R.string.task, fails);
        checkFilled(taskOrProject.getResponsibleId(), R.string.executor, fails);
    }
}
