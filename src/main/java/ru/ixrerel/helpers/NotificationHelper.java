/*
 * Opens the screen for a notification's subject, a task, project, employee or comment, and fetches
 * such subjects from the API into the local database. openObjectView only looks objects up
 * locally, so a subject absent from the database opens no screen; loadObjectInDB stores it through
 * BaseRefreshRequest. A task opens its card when it awaits the current user's action, and its
 * comments otherwise.
 */
package ru.ixrerel.helpers;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.R;
import ru.ixrerel.activities.EmployeeCardActivity;
import ru.ixrerel.activities.TaskCardActivity;
import ru.ixrerel.activities.TaskCommentsActivity;
import ru.ixrerel.api.IxrerelApi;
import ru.ixrerel.controller.requests.BaseRefreshRequest;
import ru.ixrerel.controller.requests.MarkNotificationAsReadSilentlyRequest;
import ru.ixrerel.model.BaseIdModel;
import ru.ixrerel.model.Comment;
import ru.ixrerel.model.Employee;
import ru.ixrerel.model.Task;
import ru.ixrerel.storage.DatabaseHelper;
import ru.ixrerel.storage.EmployeeDaoHelper;
import ru.ixrerel.storage.TaskProjectDaoHelper;

public class NotificationHelper {

    public static final String BROADCAST_ACTION = "ru.ixrerel.intent.OPEN_OBJECT";
    public static final String SUBJECT_ID_KEY = "subject_id";
    public static final String SUBJECT_TYPE_KEY = "subject_type";
    public static final String NOTIFICATION_ID_KEY = "notification_id";

    /**
     * An unknown subject type opens nothing but may still be marked as read.
     */
    public static void openObjectView(IxrerelApplication application, String subjectType, int subjectId, int notificationId, DatabaseHelper databaseHelper) {
        if ("task".equals(subjectType)) {
            navigateFromComment(databaseHelper, application, subjectId, true);
        } else if ("project".equals(subjectType)) {
            if (TaskProjectDaoHelper.getById(databaseHelper.getProjectDao(), subjectId) != null) {
                TaskCommentsActivity.intentActivity(application, subjectId, true, R.string.dash_notifications, false, true);
            }
        } else if ("employee".equals(subjectType)) {
            if (EmployeeDaoHelper.getById(databaseHelper.getEmployeeDao(), subjectId) != null) {
                EmployeeCardActivity.intentActivity(application, subjectId, R.string.dash_notifications, false, true);
            }
        } else if ("comment".equals(subjectType)) {
            Comment comment = databaseHelper.getCommentDao().queryForId(subjectId);
            if (comment != null) {
                TaskCommentsActivity.intentActivity(application, comment, R.string.dash_notifications, true);
            }
        }
        // Marking is skipped for comments, for ids of zero or below and when the notification id
        // equals the subject id; otherwise it is sent whether or not a screen opened.
        if (notificationId > 0 && notificationId != subjectId && !"comment".equals(subjectType)) {
            new MarkNotificationAsReadSilentlyRequest(application, notificationId).commit();
        }
    }

    private static void navigateFromComment(DatabaseHelper databaseHelper, IxrerelApplication application, int subjectId, boolean needUpdate) {
        Task task;
        // The current user is found by the saved login; with no match nothing opens.
        Employee currentUser = EmployeeDaoHelper.getEmployeeByLogin(databaseHelper, application.getSavedLogin());
        // A failed task lookup is swallowed and opens nothing, like a missing task.
        try {
            task = TaskProjectDaoHelper.getById(databaseHelper.getTaskDao(), subjectId);
        } catch (Exception ignored) {
            return;
        }
        if (task == null || currentUser == null) return;
        // E.g. status "done" with ownerId equal to the user's id opens the card; the same task
        // seen by its responsible user opens comments.
        if (isTaskAssignedToCurrentUser(currentUser, task) || isCurrentUserNeedToCompleteTask(currentUser, task)) {
            TaskCardActivity.intentActivity(application.getApplicationContext(), subjectId, false, R.string.dash_notifications, true, true, needUpdate);
        } else {
            TaskCommentsActivity.intentActivity(application, subjectId, false, R.string.dash_notifications, false, true);
        }
    }

    /**
     * True for a task in status "assigned" whose responsible is the current user.
     */
    private static boolean isTaskAssignedToCurrentUser(Employee currentUser, Task task) {
        return (task.getStatus().equals("assigned")) && (task.getResponsibleId() == currentUser.getId());
    }

    private static boolean isCurrentUserNeedToCompleteTask(Employee currentUser, Task task) {
        return (task.getStatus().equals("done")) && (task.getOwnerId() == currentUser.getId());
    }


    /**
     * With mustLoadOnlyIfDoesntExist the API is called only for subjects missing locally,
     * otherwise always. Returns the fetched model, or null when nothing was fetched, the type is
     * unknown or an exception occurred, which goes to ErrorReporter.
     */
    public static BaseIdModel loadObjectInDB(IxrerelApi ixrerelApi, DatabaseHelper databaseHelper, int subjectId, String subjectType, boolean mustLoadOnlyIfDoesntExist) {
        try {
            if ("task".equals(subjectType)) {
                if (!mustLoadOnlyIfDoesntExist || databaseHelper.getTaskDao().queryForId(subjectId) == null)
                    return BaseRefreshRequest.refreshTask(ixrerelApi, databaseHelper, subjectId);
            } else if ("project".equals(subjectType)) {
                if (!mustLoadOnlyIfDoesntExist || databaseHelper.getProjectDao().queryForId(subjectId) == null)
                    return BaseRefreshRequest.refreshProject(ixrerelApi, databaseHelper, subjectId);
            } else if ("employee".equals(subjectType)) {
                if (!mustLoadOnlyIfDoesntExist || databaseHelper.getEmployeeDao().queryForId(subjectId) == null)
                    return BaseRefreshRequest.refreshEmployee(ixrerelApi, databaseHelper, subjectId);
            } else if ("comment".equals(subjectType)) {
                if (!mustLoadOnlyIfDoesntExist || databaseHelper.getCommentDao().queryForId(subjectId) == null) {
                    Comment comment = BaseRefreshRequest.refreshComment(ixrerelApi, databaseHelper, subjectId);
                    if (comment != null) {
                        // Make sure the task or project the comment belongs to is also loaded
                        boolean isComment2Project = "project".equals(comment.getSubjectType());
                        int taskOrProjectId = comment.getSubjectId();
                        // The parent is fetched only when absent, whatever the flag; an exception
                        // here reaches the outer catch, so null is returned instead of the
                        // comment.
                        if (isComment2Project && databaseHelper.getProjectDao().queryForId(taskOrProjectId) == null) {
                            BaseRefreshRequest.refreshProject(ixrerelApi, databaseHelper, taskOrProjectId);
                        } else if (!isComment2Project && databaseHelper.getTaskDao().queryForId(taskOrProjectId) == null) {
                            BaseRefreshRequest.refreshTask(ixrerelApi, databaseHelper, taskOrProjectId);
                        }
                    }
                    // The comment itself is returned, not its parent.
                    return comment;
                }
            }
        } catch (Exception e) {
            ErrorReporter.processHandledException(e);
        }
        return null;
    }
}
