/*
 * Reloads the allowed actions for every task and project stored locally and records them in the
 * local rights table, without progress UI. All server calls finish before any write, and the
 * writes run in one batch. On finish the favorite, task card, task comments and task list screens
 * are flagged for update and the current screen is refreshed. Errors are only sent to the error
 * reporter.
 */
package ru.ixrerel.controller.requests;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.Callable;

import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.activities.FavoriteActivity;
import ru.ixrerel.activities.TaskCardActivity;
import ru.ixrerel.activities.TaskCommentsActivity;
import ru.ixrerel.activities.TasksListActivity;
import ru.ixrerel.activities.UpdateNotifier;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.helpers.ErrorReporter;
import ru.ixrerel.model.TaskProjectActions;
import ru.ixrerel.model.TaskProjectRight;
import ru.ixrerel.storage.TaskProjectDaoHelper;

public class RefreshSingleTaskProjectRightsRequest extends BaseRefreshRequest {
    private List<Integer> taskIds;

    public RefreshSingleTaskProjectRightsRequest(BaseActivity activity) {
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
            // unset; once the flag is set, later ones are reported as a bare ApiException, so the
            // detailed error is reported once until something clears the flag.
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
    protected void refreshTaskProjectRights() throws ApiException {
        final List<Integer> taskIds = setTaskIds();
        final List<TaskProjectActions> taskActions = getApi().getTaskActions(taskIds);
        final List<Integer> projectIds = TaskProjectDaoHelper.getProjectIds(getHelper());
        final List<TaskProjectActions> projectActions = getApi().getProjectActions(projectIds);
        RuntimeExceptionDao<TaskProjectRight, Integer> dao = getHelper().getTaskProjectRightDao();

        dao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // false marks the task list and true the project list, matching the
                // setRightsLoaded call after each one.
                TaskProjectDaoHelper.createTaskProjectRights(getHelper(), false, taskActions);
                TaskProjectDaoHelper.setRightsLoaded(getHelper(), taskIds, false);
                TaskProjectDaoHelper.createTaskProjectRights(getHelper(), true, projectActions);
                TaskProjectDaoHelper.setRightsLoaded(getHelper(), projectIds, true);
                return null;
            }
        });
    }

    @Override
    protected void handleException(ApiException e) {
        ErrorReporter.processHandledException(e);
    }

    /**
     * Returns every task id stored locally; the task rights request covers exactly these ids.
     */
    public List<Integer> setTaskIds() {
        return TaskProjectDaoHelper.getTaskIds(getHelper());
    }
}
