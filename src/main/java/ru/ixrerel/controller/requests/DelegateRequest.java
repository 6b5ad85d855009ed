/*
 * Hands a task to another employee on the server, reloads that task into local storage by id, and
 * then updates the current screen.
 */
package ru.ixrerel.controller.requests;

import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.controller.requests.base.ForegroundRequest;

public class DelegateRequest extends ForegroundRequest<Void> {

    private final int taskId;
    private final int employeeId;

    public DelegateRequest(BaseActivity activity, int taskId, int employeeId) {
        super(activity);
        this.taskId = taskId;
        this.employeeId = employeeId;
    }

    @Override
    protected Void doInBackground()
            throws ApiException {
        // The refresh runs only after delegation succeeds; an ApiException from delegateTask skips
        // it.
        getApi().delegateTask(taskId, employeeId);
        BaseRefreshRequest.refreshTask(getApi(), getHelper(), taskId);
        return null;
    }

    @Override
    protected void onFinish(Void result) {
        updateCurrentActivity();
    }

}
