/*
 * Sends an action for a task or project to the server, reloads that item, then queues a silent
 * mark-as-read request for each stored approval whose subject id matches. The task list, card and
 * comments screens are then flagged as needing an update, and a broadcast asks only flagged
 * screens to refresh.
 */
package ru.ixrerel.controller.requests;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.List;

import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.activities.NotificationsActivity;
import ru.ixrerel.activities.TaskCardActivity;
import ru.ixrerel.activities.TaskCommentsActivity;
import ru.ixrerel.activities.TasksListActivity;
import ru.ixrerel.activities.UpdateNotifier;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.controller.requests.base.ForegroundRequest;
import ru.ixrerel.model.Approval;
import ru.ixrerel.storage.DatabaseHelper;

public class TaskActionRequest extends ForegroundRequest<Void>
{
    private final int id;
    private final String action;
    private final boolean isProject;
    private final DatabaseHelper helper;

    public TaskActionRequest(BaseActivity activity, DatabaseHelper helper, int id, String action, boolean isProject)
    {
        super(activity);

        this.id = id;
        this.action = action;
        this.isProject = isProject;
        // A null helper falls back to the request's own helper, which run() sets; doInBackground
        // reads that one.
        if (helper == null) {
            this.helper = getHelper();
        } else {
            this.helper = helper;
        }
    }

    @Override
    protected Void doInBackground() throws ApiException
    {
        if (isProject)
        {
            getApi().projectAction(id, action);
            // Runs on the background thread, where getHelper() returns the helper that
            // Request.run() obtained for this request.
            BaseRefreshRequest.refreshProject(getApi(), getHelper(), id);
        }
        else
        {
            getApi().taskAction(id, action); 
            BaseRefreshRequest.refreshTask(getApi(), getHelper(), id);
        }

        // When no helper is available, the approval step is skipped.
        if(getHelper() != null) {
            try {
                RuntimeExceptionDao<Approval, Integer> approvalDao = getHelper().getApprovalDao();

                List<Approval> approvals = approvalDao.queryForAll();
                // Every approval is loaded and filtered in memory by subject id; a task approval
                // and a project approval with the same id both match, since isProject is not
                // compared here.
                for(int i = 0; i < approvals.size(); ++i) {
                    Approval oneApproval = approvals.get(i);
                    if(oneApproval != null && oneApproval.getSubjectId() == id) {
                        // The empty anonymous subclass has no simple name, so getName() on it
                        // walks up to the named superclass.
                        final MarkApprovalAsReadSilentlyRequest requestApproval = new MarkApprovalAsReadSilentlyRequest(
                                getApp(),
                                oneApproval.getId(),
                                oneApproval.getSubjectId(),
                                oneApproval.isProject()
                        ){};
                        requestApproval.commit();
                    }
                }
                UpdateNotifier.setNeedsUpdating(NotificationsActivity.class);
            }
            catch (Exception e) {
                // A RuntimeException is not an ApiException, so Request.run() does not catch it;
                // it leaves run() after the finally block has released the helper.
                throw new RuntimeException(e);
            }
        }

        return null;
    }

    @Override
    protected void onFinish(Void v)
    {
        UpdateNotifier.setNeedsUpdating(TasksListActivity.class);
        UpdateNotifier.setNeedsUpdating(TaskCardActivity.class);
        UpdateNotifier.setNeedsUpdating(TaskCommentsActivity.class);
        
        updateCurrentActivity(true);
    }
}
