/*
 * Reloads the current tasks using a stored etag. Each task received is written into the local
 * database, along with its tags and attachments, and the new etag is saved. Before the load
 * starts, the "completed_loaded" flag is cleared. doInBackground sets the flag again only if
 * refreshTasks finishes without throwing. It routes failures through the refresh error handler,
 * but passes the original exception for a host-lookup failure only while the shared
 * isShowedCheckConnectionError flag is still false.
 */
package ru.ixrerel.controller.requests;

import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.Callable;

import ru.ixrerel.R;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.api.exception.DataNotChangedException;
import ru.ixrerel.helpers.Callback;
import ru.ixrerel.helpers.OnCacheMissListener;
import ru.ixrerel.model.EtagData;
import ru.ixrerel.model.Task;
import ru.ixrerel.storage.CommentDaoHelper;
import ru.ixrerel.storage.FlagDaoHelper;
import ru.ixrerel.storage.TagDaoHelper;
import ru.ixrerel.storage.TaskProjectDaoHelper;

public abstract class LoadTasksRequest extends BaseRefreshRequest {
    public LoadTasksRequest(BaseActivity activity) {
        super(activity);
    }

    @Override
    protected void refreshTasks() throws Exception {
        final int requestType = EtagData.REQUEST_TYPE_TASKS_ACTUAL;
        final String etag = findEtag(requestType, getHelper().getTaskDao());

        // The flag is cleared before the network call, so a load that fails partway leaves
        // completed items marked as not loaded.
        FlagDaoHelper.clearFlag(getHelper(), "completed_loaded");
        final OnCacheMissListener onCacheMissListener = new OnCacheMissListener() {
            @Override
            public void run() {
            }
        };
        // The per-task updates run inside ORMLite's batch mode on the task DAO rather than as
        // separate writes.
        getHelper().getTaskDao().callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                String newEtag = null;
                try {
                    newEtag = getApi().getTasks(etag, "any", true, onCacheMissListener, new Callback<Task>() {
                        @Override
                        public void run(Task task) throws ApiException {
                            task.setCommentsLoaded(true);
                            // The full set of tag ids is read again from the database for every
                            // task the API delivers.
                            Set<Integer> allTagIds = TagDaoHelper.getAllTagIds(getHelper());
                            TaskProjectDaoHelper.updateTask(getHelper(), task, allTagIds, true);
                            CommentDaoHelper.updateAttaches(getHelper(), task.getAttaches(), task);
                        }
                    }, true, true);
                    // This line is reached only when getTasks returns normally. A
                    // DataNotChangedException skips it, which keeps the old etag and leaves the
                    // local tasks untouched.
                    saveEtag(requestType, newEtag);
                } catch (DataNotChangedException e) {
                }
                return null;
            }
        });
        // Parent deadlines are recomputed after the batch, even when the server reported no
        // change.
        TaskProjectDaoHelper.updateParentDeadlines(getHelper());

    }

    @Override
    protected Void doInBackground() throws ApiException {
        try {
            setProgressTitle(R.string.getting_tasks);
            refreshTasks();
            FlagDaoHelper.setFlag(getHelper(), "completed_loaded");
        } catch (Exception e) {
            // When the cause is an UnknownHostException, the real exception is passed on only the
            // first time, and the flag is then set. Later failures of this kind pass a bare
            // Exception instead.
            if (UnknownHostException.class.isInstance(e.getCause())) {
                if (!isShowedCheckConnectionError) {
                    isShowedCheckConnectionError = true;
                    processExceptionWhileRefreshing(e);
                } else {
                    processExceptionWhileRefreshing(new Exception());
                }
            } else {
                processExceptionWhileRefreshing(e);
            }
        }
        return null;
    }

    /**
     * onFinish is overridden with an empty body, so nothing runs here when the request completes.
     */
    @Override
    protected void onFinish(Void result) {
    }
}
