/*
 * Fetches the ids of employees to whom one task can be delegated, as a foreground request that
 * shows a progress title. The class is abstract, so a subclass decides what to do with the
 * returned id list.
 */
package ru.ixrerel.controller.requests;

import java.util.List;

import ru.ixrerel.R;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.controller.requests.base.ForegroundRequest;

public abstract class GetEmployeesToDelegateRequest extends ForegroundRequest<List<Integer>> {
    private final int taskId;

    public GetEmployeesToDelegateRequest(BaseActivity activity, int taskId) {
        super(activity);
        this.taskId = taskId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        setProgressTitle(R.string.getting_employees_to_delegate);
    }

    @Override
    protected List<Integer> doInBackground() throws ApiException {
        // This runs in the background step. Any ApiException thrown by the call leaves
        // doInBackground unchanged, and no empty list is substituted for it.
        return getApi().getEmployeesToDelegate(taskId);
    }
}
