/*
 * Uploads tasks and comments that were saved locally with the unsaved flag, but only when an
 * account is saved, and then flags the comments screen for reloading. Tasks go first, and each new
 * task's comments are moved onto the server's copy before the comment pass runs. Each item has its
 * own try: a failure is reported through ErrorReporter, the item stays flagged for the next run,
 * and the loop goes on.
 */
package ru.ixrerel.controller.requests;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.activities.TaskCommentsActivity;
import ru.ixrerel.activities.TasksListActivity;
import ru.ixrerel.activities.UpdateNotifier;
import ru.ixrerel.api.IxrerelApi;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.controller.requests.base.BackgroundRequest;
import ru.ixrerel.helpers.ErrorReporter;
import ru.ixrerel.model.Comment;
import ru.ixrerel.model.Task;
import ru.ixrerel.storage.DatabaseHelper;
import ru.ixrerel.storage.TaskProjectDaoHelper;

public class CreateUnsavedResourcesRequest extends BackgroundRequest<Void> {

    public CreateUnsavedResourcesRequest(IxrerelApplication app) {
        super(app);
    }

    @Override
    protected Void doInBackground() throws ApiException {
        // Nothing is sent unless a non-empty saved account is present.
        if(getApp().getSavedAccount() != null && getApp().getSavedAccount().length() > 0) {
            createUnsavedTasks(getHelper(), getApi());
            createUnsavedComments(getHelper(), getApi());
        }
        return null;
    }

    public static void createUnsavedTasks(DatabaseHelper helper, IxrerelApi api) {
        RuntimeExceptionDao<Task, Integer> taskDao = helper.getTaskDao();
        try {
            RuntimeExceptionDao<Task, Integer> tasktDao = taskDao;
            // queryForEq loads every row flagged unsaved once, at the start; each row is then
            // reloaded before use.
            for (Task unsavedTask : tasktDao.queryForEq("unsaved", true)) {
                try {
                    // refresh returns the number of rows found, so 0 means the row is gone. The
                    // unsaved check skips a task that was already sent since the query ran.
                    if (tasktDao.refresh(unsavedTask) > 0 && unsavedTask.getUnsaved()) {
                        // Snapshot of the local task's comments, taken before the server copy is
                        // made and the local row may be deleted.
                        Object[] comments = unsavedTask.getComments().toArray();
                        // The local row is deleted only once the server has the task, and not when
                        // the server's copy took its id. A failure keeps it for the next run, and the
                        // try inside the loop goes on with the remaining tasks.
                        Task task = createTaskOnServer(api, helper, unsavedTask);
                        if (task.getId() != unsavedTask.getId())
                            tasktDao.delete(unsavedTask);
                        RuntimeExceptionDao<Comment, Integer> commentDao = helper.getCommentDao();
                        // Each comment is pointed at the server's task and saved, so it follows
                        // the task to the server's id.
                        for (Object commentObj : comments) {
                            Comment comment = (Comment)commentObj;
                            comment.setTask(task);
                            commentDao.createOrUpdate(comment);
                        }
                        // Reloads the task from the server by its new id after its comments have
                        // been moved.
                        BaseRefreshRequest.refreshTask(api, helper, task.getId());
                        UpdateNotifier.setNeedsUpdating(TasksListActivity.class);
                    }
                } catch (Exception ex) {
                    ErrorReporter.processHandledException(ex);
                }
            }
        } catch(Exception ex) {
            ErrorReporter.processHandledException(ex);
        }
    }

    public static void createUnsavedComments(DatabaseHelper helper, IxrerelApi api) {
        RuntimeExceptionDao<Comment, Integer> commentDao = helper.getCommentDao();
        try {
            // Hold the subject id and text of the last comment handled, starting at 0 and an empty
            // string.
            int lastTaskId = 0;
            String lastText = "";
            for (Comment unsavedComment : commentDao.queryForEq("unsaved", true)) {
                try {
                    if (commentDao.refresh(unsavedComment) > 0 && unsavedComment.isUnsaved()) {
                        //защита от повторной отсылки комментария
                        if(unsavedComment.getSubjectId() != lastTaskId || !unsavedComment.getText().equals(lastText))
                            CreateCommentRequest.createCommentOnServer(api, helper, unsavedComment);
                        // Deleted only once the server has it: a failed send keeps the comment
                        // for the next run.
                        commentDao.delete(unsavedComment);
                        // Only the directly preceding comment is compared. Example: two unsaved
                        // comments on subject 7, both "ok", in a row: the first is sent and
                        // deleted, the second matches and is only deleted. If a send throws, these
                        // values are not updated.
                        lastTaskId = unsavedComment.getSubjectId();
                        lastText = unsavedComment.getText();
                    }
                } catch (Exception ex) {
                    ErrorReporter.processHandledException(ex);
                }
            }
        } catch(Exception ex) {
            ErrorReporter.processHandledException(ex);
        }

    }

    /**
     * Creates the task, fetches the server's full card by the returned id, stores that card, and
     * returns it with the server's id and fields. An ApiException propagates to the caller.
     */
    public static Task createTaskOnServer(IxrerelApi api, DatabaseHelper helper, Task task) throws ApiException {
        int id = api.createTask(task);
        Task receivedTask = api.getTaskCard(id);
        TaskProjectDaoHelper.updateTask(helper, receivedTask, null, true);
        return receivedTask;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs after the base onPostExecute; the comments screen is flagged because local comments
        // may have been replaced or removed.
        UpdateNotifier.setNeedsUpdating(TaskCommentsActivity.class);
        updateCurrentActivity(true);
    }
}
