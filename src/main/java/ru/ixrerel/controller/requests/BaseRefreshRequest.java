/*
 * Refreshes the local ORMLite database from the server API. Most list refreshes follow one
 * pattern: read the saved etag for a request type, then call the API inside a DAO batch with a
 * cache-miss listener that clears the affected tables and a callback that stores each item. After
 * that the new etag is saved, and a DataNotChangedException is swallowed so the stored rows stay
 * as they are. Single task and project refreshes fetch the card, the rights, the comments, the
 * checklist and the history one after another. Static overloads that take the helper and API
 * directly let the same work run without a request instance.
 */
package ru.ixrerel.controller.requests;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.adapters.helper.NotificationViewModel;
import ru.ixrerel.api.IxrerelApi;
import ru.ixrerel.api.exception.ApiBadHttpStatus;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.api.exception.DataNotChangedException;
import ru.ixrerel.api.utils.ISelector;
import ru.ixrerel.controller.requests.base.ForegroundRequest;
import ru.ixrerel.helpers.Callback;
import ru.ixrerel.helpers.CollectionUtils;
import ru.ixrerel.helpers.NotificationHelper;
import ru.ixrerel.helpers.OnCacheMissListener;
import ru.ixrerel.model.Approval;
import ru.ixrerel.model.ChecklistItem;
import ru.ixrerel.model.Comment;
import ru.ixrerel.model.Employee;
import ru.ixrerel.model.EtagData;
import ru.ixrerel.model.Filter;
import ru.ixrerel.model.HistoryItem;
import ru.ixrerel.model.Notification;
import ru.ixrerel.model.Phone;
import ru.ixrerel.model.Project;
import ru.ixrerel.model.ProjectAuditor;
import ru.ixrerel.model.ProjectExecutor;
import ru.ixrerel.model.ProjectTag;
import ru.ixrerel.model.RightType;
import ru.ixrerel.model.Severity;
import ru.ixrerel.model.StaticRight;
import ru.ixrerel.model.Tag;
import ru.ixrerel.model.Task;
import ru.ixrerel.model.TaskAuditor;
import ru.ixrerel.model.TaskExecutor;
import ru.ixrerel.model.TaskProjectActions;
import ru.ixrerel.model.TaskProjectRight;
import ru.ixrerel.model.TaskTag;
import ru.ixrerel.storage.CommentDaoHelper;
import ru.ixrerel.storage.DatabaseHelper;
import ru.ixrerel.storage.EmployeeDaoHelper;
import ru.ixrerel.storage.FilterDaoHelper;
import ru.ixrerel.storage.FlagDaoHelper;
import ru.ixrerel.storage.TagDaoHelper;
import ru.ixrerel.storage.TaskProjectDaoHelper;

/**
 * Base for foreground requests that pull data into the database. Subclasses call the refresh
 * methods in whatever order they need, so tables that depend on each other must be refreshed by
 * the caller in a fitting order.
 */
public abstract class BaseRefreshRequest extends ForegroundRequest<Void> {

    /**
     * Only hands the activity to ForegroundRequest, which supplies getHelper, getApi and getApp to
     * the methods below.
     */
    public BaseRefreshRequest(BaseActivity activity) {
        super(activity);
    }

    /**
     * Returns the avatar URLs seen during this download. When the server throws
     * DataNotChangedException the list comes back empty, so callers cannot use it as a full list
     * of avatars.
     */
    protected List<String> refreshEmployees() throws Exception {
        final RuntimeExceptionDao<Employee, Integer> employeeDao =
                getHelper().getEmployeeDao();
        final int requestType = EtagData.REQUEST_TYPE_EMPLOYEES;
        // findEtag yields null while the employee table is empty, so no etag is sent and the full
        // set is requested even if an old etag row is still stored.
        final String etag = findEtag(requestType, employeeDao);
        final ArrayList<String> employeeAvatars = new ArrayList<String>();

        // The download runs inside the DAO batch, so the table clears from the listener and the
        // per-employee inserts happen in the same batch.
        employeeDao.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {
                    // The listener runs only when the API reports a cache miss. It clears phones
                    // along with employees, so phones are stored through
                    // EmployeeDaoHelper.createEmployee.
                    final String newEtag = getApi().getEmployees(etag, new OnCacheMissListener() {
                        @Override
                        public void run() {
                            clearTable(Phone.class);
                            clearTable(Employee.class);
                        }
                    }, new Callback<Employee>() {
                        @Override
                        public void run(Employee employee) throws ApiException {
                            if (employee.getAvatar() != null) {
                                // A relative avatar gets the API host put in front of it. If the
                                // host is H and the avatar is /a.png, the stored value becomes
                                // H/a.png, and a value that already contains H is kept as is.
                                if (!employee.getAvatar().contains(getApi().getHost())) {
                                    employee.setAvatar(getApi().getHost() + employee.getAvatar());
                                }
                                employeeAvatars.add(employee.getAvatar());
                            }
                            EmployeeDaoHelper.createEmployee(getHelper(), employee);
                        }
                    });
                    // Reached only when getEmployees returns normally. saveEtag ignores a null
                    // etag, so the old etag stays in that case.
                    saveEtag(requestType, newEtag);
                } catch (DataNotChangedException ignored) {
                }
                return null;
            }
        });

        // The list is filled by the callback during callBatchTasks, so it is complete once the
        // batch returns.
        return employeeAvatars;
    }

    /**
     * Differs from the per-subject overload below: this fetches every comment through the etag
     * mechanism and updates comments one at a time.
     */
    protected void refreshCommentsAndAttaches() throws ApiException, SQLException {
        final RuntimeExceptionDao<Comment, Integer> commentDao =
                getHelper().getCommentDao();
        final int requestType = EtagData.REQUEST_TYPE_COMMENTS;
        // A null etag here means the comment table is empty or no etag row exists. In both cases
        // the full comment list is requested.
        final String etag = findEtag(requestType, commentDao);
        commentDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    final String newEtag = getApi().getComments(etag,
                            new OnCacheMissListener() {
                                @Override
                                public void run() {
                                    clearTable(Comment.class);
                                }
                            }, new Callback<Comment>() {
                                @Override
                                public void run(Comment comment) throws ApiException {
                                    CommentDaoHelper.updateComment(getHelper(), comment);
                                }
                            });
                    saveEtag(requestType, newEtag);
                } catch (DataNotChangedException ignored) {
                }

                return null;
            }
        });
    }

    /**
     * Filters are requested for the "task" kind only. They are written through FilterDaoHelper
     * inside a batch opened on the task DAO.
     */
    protected void refreshFilters() throws Exception {
        final int requestType = EtagData.REQUEST_TYPE_FILTERS;
        final String etag = findEtag(requestType, getHelper().getFilterDao());

        // The "completed_loaded" flag is cleared before any download. Even when the filters turn
        // out unchanged, the flag stays cleared afterwards.
        FlagDaoHelper.clearFlag(getHelper(), "completed_loaded");

        final OnCacheMissListener onCacheMissListener = new OnCacheMissListener() {
            @Override
            public void run() {
                clearTable(Filter.class);
            }
        };

        // On a cache miss the Filter table is cleared and then refilled from the callback. On
        // DataNotChangedException the existing filters and the stored etag are kept.
        getHelper().getTaskDao().callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    final String newEtag = getApi().getFilters(etag, "task",
                            onCacheMissListener, new Callback<Filter>() {
                                @Override
                                public void run(Filter filter) throws ApiException {
                                    FilterDaoHelper.createFilter(getHelper(), filter);
                                }
                            });
                    saveEtag(requestType, newEtag);
                } catch (DataNotChangedException ignored) {
                }
                return null;
            }
        });
    }

    /**
     * Default form: GTD actions on, no paging, which is a single call with offset 0 and limit 0.
     */
    protected void refreshTasks() throws Exception {
        refreshTasks(true, false);
    }

    /**
     * With paging, the task count is fetched first and then split into pages of 100. A count of
     * zero or less falls back to the single unpaged call.
     */
    protected void refreshTasks(boolean gtdActions, boolean paginationRequest) throws Exception {
        if (!paginationRequest) {
            refreshTasks(gtdActions, 0, 0);
        } else {
            // The count is asked for separately from the task lists, so the pages are planned from
            // a figure fetched before any page loads.
            final long tasksCount = getApi().getTaskCount();
            if (tasksCount > 0) {
                long currentTasksCount = tasksCount;
                long offset = 0;
                int pageLength = 100;
                // Tags are cleared once before the first page, not per page.
                clearTable(Tag.class);

                // Load tasks page by page
                while (currentTasksCount > 0) {
                    // With 250 tasks the loop calls (offset 0, count 100), (100, 100) and (200,
                    // 50). The counter then drops to -50 and the loop ends.
                    long count = Math.min(pageLength, currentTasksCount);
                    refreshTasks(gtdActions, offset, count);

                    currentTasksCount -= pageLength;
                    offset += pageLength;
                }
            } else {
                refreshTasks(gtdActions, 0, 0);
            }
        }
    }

    /**
     * Loads one page of actual tasks. Offset 0 with limit 0 is the unpaged case used above, and it
     * gets the wiping listener because its offset is 0.
     */
    protected void refreshTasks(boolean gtdActions, long offset, long limit) throws Exception {
        final int requestType = EtagData.REQUEST_TYPE_TASKS_ACTUAL;
        // The etag is looked up again for each page. saveEtag after one page therefore changes
        // what the next page sends.
        final String etag = findEtag(requestType, getHelper().getTaskDao());

        FlagDaoHelper.clearFlag(getHelper(), "completed_loaded");

        // Only the first page may wipe the cached tasks
        final OnCacheMissListener listener;
        if (offset == 0) {
            listener = new OnCacheMissListener() {
                @Override
                public void run() {
                    clearTable(TaskExecutor.class);
                    clearTable(TaskAuditor.class);
                    clearTable(Task.class);
                    clearTable(TaskTag.class);
                }
            };
        } else {
            listener = new OnCacheMissListener() {
                @Override
                public void run() {
                }
            };
        }

        // Each page runs in its own task DAO batch. An exception other than
        // DataNotChangedException leaves this method before updateParentDeadlines runs.
        getHelper().getTaskDao().callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    final String newEtag = getApi().getTasks(etag, "any", true,
                            listener, new Callback<Task>() {
                                @Override
                                public void run(Task task) throws ApiException {
                                    // Tasks from the list load are marked as having their comments
                                    // loaded, since the list call requests them with comments.
                                    task.setCommentsLoaded(true);
                                    // The tag id set is read again for every task. Tags created
                                    // while one task is stored are therefore seen by the next.
                                    Set<Integer> allTagIds =
                                            TagDaoHelper.getAllTagIds(getHelper());
                                    TaskProjectDaoHelper.createTask(getHelper(), task, allTagIds);

                                    CommentDaoHelper.updateAttaches(getHelper(),
                                            task.getAttaches(), task);
                                }
                            }, gtdActions, offset, limit);
                    saveEtag(requestType, newEtag);
                } catch (DataNotChangedException ignored) {
                }
                return null;
            }
        });

        // Runs after the batch so parent deadlines are computed over all tasks stored by this
        // page, including when nothing changed.
        TaskProjectDaoHelper.updateParentDeadlines(getHelper());
    }

    /**
     * Same pattern as the task page load but without paging. It clears projects together with
     * their executors, auditors and tags on a cache miss.
     */
    protected void refreshProjects() throws Exception {
        RuntimeExceptionDao<Project, Integer> projectDao =
                getHelper().getProjectDao();
        final int requestType = EtagData.REQUEST_TYPE_PROJECTS_ACTUAL;
        final String etag = findEtag(requestType, projectDao);
        // Unlike the task load, the tag id set is read once before the batch and shared by every
        // project's callback.
        final Set<Integer> allTagIds =
                TagDaoHelper.getAllTagIds(getHelper());

        projectDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    final String newEtag = getApi().getProjects(etag, "any", true,
                            new OnCacheMissListener() {
                                @Override
                                public void run() {
                                    clearTable(Project.class);
                                    clearTable(ProjectExecutor.class);
                                    clearTable(ProjectAuditor.class);
                                    clearTable(ProjectTag.class);
                                }
                            }, new Callback<Project>() {
                                @Override
                                public void run(Project project) throws ApiException {
                                    project.setCommentsLoaded(true);
                                    TaskProjectDaoHelper.createProject(getHelper(),
                                            project, allTagIds);

                                    CommentDaoHelper.updateAttaches(getHelper(),
                                            project.getAttaches(), project);
                                }
                            });
                    saveEtag(requestType, newEtag);
                } catch (DataNotChangedException ignored) {
                }
                return null;
            }
        });
    }

    /**
     * Completed tasks are fetched without an etag or cache-miss listener, so no table is cleared
     * and no etag is saved. Each task is merged through updateTask with false as its last flag.
     */
    protected void refreshCompletedTasks() throws Exception {
        final Set<Integer> allTagIds =
                TagDaoHelper.getAllTagIds(getHelper());

        getHelper().getTaskDao().callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The returned etag is not used here, and DataNotChangedException is not caught.
                // Any API failure leaves through callBatchTasks.
                getApi().getTasks(null, "completed", false,
                        null, new Callback<Task>() {
                            @Override
                            public void run(Task task) throws ApiException {
                                TaskProjectDaoHelper.updateTask(getHelper(), task,
                                        allTagIds, false);
                            }
                        });
                return null;
            }
        });

        TaskProjectDaoHelper.updateParentDeadlines(getHelper());
    }

    /**
     * Mirror of refreshCompletedTasks for projects. It does not end with a deadline update.
     */
    protected void refreshCompletedProjects() throws Exception {
        final Set<Integer> allTagIds =
                TagDaoHelper.getAllTagIds(getHelper());

        getHelper().getProjectDao().callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                getApi().getProjects(null, "completed",
                        false, null, new Callback<Project>() {
                            @Override
                            public void run(Project project) throws ApiException {
                                TaskProjectDaoHelper.updateProject(getHelper(), project, allTagIds);
                            }
                        });
                return null;
            }
        });
    }

    /**
     * Severities are cleared on a cache miss and then created row by row.
     */
    protected void refreshSeverities() throws Exception {
        final RuntimeExceptionDao<Severity, Integer> severityDao =
                getHelper().getSeverityDao();
        final int requestType = EtagData.REQUEST_TYPE_SEVERITIES;
        final String etag = findEtag(requestType, severityDao);

        severityDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    final String newEtag = getApi().getSeverities(etag, new OnCacheMissListener() {
                        @Override
                        public void run() {
                            clearTable(Severity.class);
                        }
                    }, new Callback<Severity>() {
                        @Override
                        public void run(Severity severity) throws ApiException {
                            // Uses create rather than createOrUpdate. The severity table relies on
                            // the cache-miss clear to avoid duplicate ids.
                            severityDao.create(severity);
                        }
                    });
                    saveEtag(requestType, newEtag);
                } catch (DataNotChangedException ignored) {
                }
                return null;
            }
        });
    }

    protected void refreshNotifications() throws Exception {
        refreshNotifications(getActivity(), getHelper(), getApi());
    }

    /**
     * Static so it can run with any Context, helper and API. After the etag refresh it builds a
     * view model for every stored notification and loads the objects they point to.
     */
    public static void refreshNotifications(final Context context, final DatabaseHelper helper,
                                            final IxrerelApi api) throws Exception {
        final RuntimeExceptionDao<Notification, Integer> notificationDao =
                helper.getNotificationDao();
        final int requestType = EtagData.REQUEST_TYPE_NOTIFICATIONS;
        // The static findEtag is used because there is no request instance here. The rule is the
        // same: an empty notification table means no etag.
        final String etag = findEtag(helper, requestType, notificationDao);

        notificationDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    final String newEtag = api.getNotifications(etag, new OnCacheMissListener() {
                        @Override
                        public void run() {
                            clearTable(helper, Notification.class);
                        }
                    }, new Callback<Notification>() {
                        @Override
                        public void run(Notification notification) throws ApiException {
                            notificationDao.createOrUpdate(notification);
                        }
                    });
                    saveEtag(helper, requestType, newEtag);
                } catch (DataNotChangedException ignored) {
                }
                return null;
            }
        });

        // Maps every stored notification, not only the newly fetched ones. Missing objects are
        // looked up for the whole table on each call.
        List<NotificationViewModel> notificationViewModels =
                CollectionUtils.map(notificationDao.queryForAll(),
                        new ISelector<Notification, NotificationViewModel>() {
                            @Override
                            public NotificationViewModel get(Notification object) {
                                return new NotificationViewModel(context, object);
                            }
                        });

        // Runs outside the batch, after the notification rows are committed.
        loadMissingObjects(api, helper, notificationViewModels);
    }

    protected void refreshApprovals() throws Exception {
        refreshApprovals(getActivity(), getHelper(), getApi());
    }

    /**
     * Same shape as refreshNotifications, but the API fills a list instead of calling back per
     * item.
     */
    public static void refreshApprovals(final Context context,
                                        final DatabaseHelper helper,
                                        final IxrerelApi api) throws Exception {
        final RuntimeExceptionDao<Approval, Integer> approvalDao =
                helper.getApprovalDao();
        final int requestType = EtagData.REQUEST_TYPE_APPROVALS;
        final String etag = findEtag(helper, requestType, approvalDao);

        approvalDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    // The approvals are collected in memory first. The table is cleared only after
                    // getApprovals returns, so a failed or unchanged fetch keeps the old rows.
                    ArrayList<Approval> approvals = new ArrayList<Approval>();
                    final String newEtag = api.getApprovals(etag, approvals);
                    // Runs only after a successful fetch. Unlike the other refreshes, the whole
                    // table is replaced every time data comes back, not just on a cache miss.
                    clearTable(helper, Approval.class);
                    for (Approval approval : approvals) {
                        approvalDao.create(approval);
                    }
                    saveEtag(helper, requestType, newEtag);
                } catch (DataNotChangedException ignored) {
                }
                return null;
            }
        });

        List<NotificationViewModel> notificationViewModels =
                CollectionUtils.map(approvalDao.queryForAll(),
                        new ISelector<Approval, NotificationViewModel>() {
                            @Override
                            public NotificationViewModel get(Approval object) {
                                return new NotificationViewModel(context, object);
                            }
                        });

        loadMissingObjects(api, helper, notificationViewModels);
    }

    /**
     * Asks NotificationHelper to load each view model's subject by id and type, passing true as
     * the last argument. The calls run one at a time in list order.
     */
    private static void loadMissingObjects(final IxrerelApi api, final DatabaseHelper helper,
                                           List<NotificationViewModel> notificationViewModels) {

        for (NotificationViewModel nvm : notificationViewModels) {
            NotificationHelper.loadObjectInDB(api, helper, nvm.getSubjectId(),
                    nvm.getSubjectType(), true);
        }
    }

    /**
     * Checklists use createOrUpdate, so rows sent again without a cache miss replace the stored
     * ones instead of failing on a duplicate id.
     */
    protected void refreshChecklists() throws Exception {
        final RuntimeExceptionDao<ChecklistItem, Integer> checklistItemDao =
                getHelper().getChecklistItemDao();
        final int requestType = EtagData.REQUEST_TYPE_CHECKLISTS;
        final String etag = findEtag(requestType, checklistItemDao);

        checklistItemDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    final String newEtag = getApi().getChecklists(etag, new OnCacheMissListener() {
                        @Override
                        public void run() {
                            clearTable(ChecklistItem.class);
                        }
                    }, new Callback<ChecklistItem>() {
                        @Override
                        public void run(ChecklistItem checklistItem) throws ApiException {
                            checklistItemDao.createOrUpdate(checklistItem);
                        }
                    });
                    saveEtag(requestType, newEtag);
                } catch (DataNotChangedException ignored) {
                }
                return null;
            }
        });
    }

    protected void refreshTask(int id) throws ApiException {
        refreshTask(getApi(), getHelper(), id);
    }

    /**
     * Loads one task card and stores it. Returns null when the card call yields null or the server
     * answers 404, and the new task otherwise.
     */
    public static Task refreshTask(IxrerelApi api, DatabaseHelper helper, int id) throws ApiException {
        // The old row is read before the API call so its commentsLoaded flag can be carried over
        // to the fresh card.
        final Task oldTask = helper.getTaskDao().queryForId(id);

        Task newTask = null;
        try {
            newTask = api.getTaskCard(id);
        } catch (ApiException e) {
            if (e instanceof ApiBadHttpStatus) {
                int responseCode = ((ApiBadHttpStatus) e).getResponseCode();
                // A 404 means the task is gone on the server, so its local row is removed and null
                // is returned. Any other ApiException is thrown on, and the stored task stays as
                // it was.
                if (responseCode == 404) {
                    TaskProjectDaoHelper.removeById(helper, id);
                    return null;
                }
            }
            throw e;
        }

        // The comments-loaded state is taken from the stored row. The card itself always counts as
        // opened after this refresh.
        if (newTask != null) {
            if (oldTask != null) {
                newTask.setCommentsLoaded(oldTask.isCommentsLoaded());
            }
            // Passing null tag ids lets updateTask decide how tags are handled. The final true
            // marks this as a single-card update.
            newTask.setOpened(true);

            TaskProjectDaoHelper.updateTask(helper, newTask, null, true);

            // The rights for this one task are fetched and stored right after the card, before
            // comments and history.
            TaskProjectActions actions = api.getTaskActions(id);
            TaskProjectDaoHelper.updateTaskRights(helper, id, actions);

            // The three sub-refreshes run in order. The first failure skips the rest and is turned
            // into an ApiException by processExceptionWhileRefreshing, after the card and rights
            // are already saved.
            try {
                refreshCommentsAndAttaches(api, helper, id, false);
                refreshChecklist(api, helper, id, false);
                refreshHistory(api, helper, id, false);
            } catch (Exception e) {
                processExceptionWhileRefreshing(e);
            }

            // Reached only when all sub-refreshes succeed, because processExceptionWhileRefreshing
            // always throws.
            CommentDaoHelper.updateAttaches(helper, newTask.getAttaches(), newTask);
        }
        return newTask;
    }

    protected void refreshProject(int id) throws ApiException {
        refreshProject(getApi(), getHelper(), id);
    }

    /**
     * Project twin of refreshTask. It neither sets the opened flag nor passes an extra flag to
     * updateProject.
     */
    public static Project refreshProject(IxrerelApi api, DatabaseHelper helper, int id) throws ApiException {
        final Project oldProject = helper.getProjectDao().queryForId(id);

        Project newProject = null;
        try {
            newProject = api.getProjectCard(id);
        } catch (ApiException e) {
            // Same 404 handling as for tasks: the local row is removed and null returned; other
            // API errors are thrown on with nothing changed.
            if (e instanceof ApiBadHttpStatus && ((ApiBadHttpStatus) e).getResponseCode() == 404) {
                TaskProjectDaoHelper.removeById(helper, id);
                return null;
            }
            throw e;
        }

        if (newProject != null) {
            if (oldProject != null) {
                newProject.setCommentsLoaded(oldProject.isCommentsLoaded());
            }
            TaskProjectDaoHelper.updateProject(helper, newProject, null);

            TaskProjectActions actions = api.getProjectActions(id);
            TaskProjectDaoHelper.updateProjectRights(helper, id, actions);

            try {
                refreshCommentsAndAttaches(api, helper, id, true);
                refreshChecklist(api, helper, id, true);
                refreshHistory(api, helper, id, true);
            } catch (Exception e) {
                processExceptionWhileRefreshing(e);
            }

            CommentDaoHelper.updateAttaches(helper, newProject.getAttaches(), newProject);
        }
        return newProject;
    }

    /**
     * Fetches one employee card and stores it only when it is not null. The card is returned
     * either way.
     */
    public static Employee refreshEmployee(IxrerelApi api, DatabaseHelper databaseHelper,
                                           int id) throws ApiException {
        Employee employee = api.getEmployeeCard(id);
        if (employee != null) {
            EmployeeDaoHelper.updateEmployee(databaseHelper, employee);
        }
        return employee;
    }

    /**
     * Same single-item pattern for a comment: fetch by id, store when not null, return what the
     * API gave.
     */
    public static Comment refreshComment(IxrerelApi api, DatabaseHelper databaseHelper, int id) throws ApiException {
        Comment comment = api.getComment(id);
        if (comment != null) {
            CommentDaoHelper.updateComment(databaseHelper, comment);
        }
        return comment;
    }

    protected void refreshCommentsAndAttaches(int subjectId, boolean isProject) throws Exception {
        refreshCommentsAndAttaches(getApi(), getHelper(), subjectId, isProject);
    }

    /**
     * Fetches comments for one task or project, choosing "project" or "task" from isProject. They
     * are written in one batch through updateComments, which takes the subject id and kind.
     */
    private static void refreshCommentsAndAttaches(IxrerelApi api, final DatabaseHelper helper,
                                                   final int subjectId,
                                                   final boolean isProject) throws Exception {
        RuntimeExceptionDao<Comment, Integer> commentDao = helper.getCommentDao();
        // The network call happens before the batch opens, so the batch holds only the database
        // writes.
        final List<Comment> comments = api.getComments(isProject ? "project" : "task", subjectId);
        commentDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                CommentDaoHelper.updateComments(helper, comments, subjectId, isProject);
                return null;
            }
        });
    }

    /**
     * Per-subject checklist refresh: fetch first, then hand the whole list to
     * TaskProjectDaoHelper.updateChecklist inside a batch.
     */
    private static void refreshChecklist(IxrerelApi api, final DatabaseHelper helper,
                                         final int subjectId,
                                         final boolean isProject) throws Exception {
        final List<ChecklistItem> checklistItems = api.getChecklists(isProject ? "project" : "task", subjectId);
        helper.getChecklistItemDao().callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                TaskProjectDaoHelper.updateChecklist(helper, subjectId, isProject, checklistItems);
                return null;
            }
        });
    }

    /**
     * The StaticRight table is rebuilt on every call. It holds one row for each of the two checked
     * permissions that the API grants.
     */
    protected void refreshStaticRights() throws ApiException {
        // The clear is not inside a batch. An exception from canCreateEmployee or canCreateProject
        // leaves the table empty or partly filled.
        clearTable(StaticRight.class);
        if (getApi().canCreateEmployee()) {
            getHelper().getRightDao().create(new StaticRight(RightType.CREATE_EMPLOYEE));
        }
        if (getApi().canCreateProject()) {
            getHelper().getRightDao().create(new StaticRight(RightType.CREATE_PROJECT));
        }
        // The app cache is refreshed only after the rows are written, so it reads the new set.
        getApp().refreshStaticRightsCache();
    }

    /**
     * Fetches actions for every stored task and project id, then replaces all TaskProjectRight
     * rows in one batch. Both lists are fully fetched before anything is cleared.
     */
    protected void refreshTaskProjectRights() throws ApiException {
        final List<Integer> taskIds = TaskProjectDaoHelper.getTaskIds(getHelper());
        final List<TaskProjectActions> taskActions = new ArrayList<TaskProjectActions>();
        final List<Integer> subIds = new ArrayList<Integer>();
        // An id is added first and the list is flushed whenever its index is a multiple of 1000.
        // With 2500 ids the calls carry 1, 1000 and 1000 ids, and the last 499 go in the call
        // after the loop.
        for (int i = 0; i < taskIds.size(); i++) {
            subIds.add(taskIds.get(i));
            if (i % 1000 == 0) {
                taskActions.addAll(getApi().getTaskActions(subIds));
                subIds.clear();
            }
        }
        // Sends whatever is left after the loop. subIds is then empty, so it can be reused for
        // projects.
        if (!subIds.isEmpty()) {
            taskActions.addAll(getApi().getTaskActions(subIds));
            subIds.clear();
        }

        // Project ids go through the same grouping, reusing the emptied subIds list.
        final List<Integer> projectIds = TaskProjectDaoHelper.getProjectIds(getHelper());
        final List<TaskProjectActions> projectActions = new ArrayList<TaskProjectActions>();
        for (int i = 0; i < projectIds.size(); i++) {
            subIds.add(projectIds.get(i));
            if (i % 1000 == 0) {
                projectActions.addAll(getApi().getProjectActions(subIds));
                subIds.clear();
            }
        }
        if (!subIds.isEmpty()) {
            projectActions.addAll(getApi().getProjectActions(subIds));
            subIds.clear();
        }

        RuntimeExceptionDao<TaskProjectRight, Integer> taskProjectRightDao = getHelper().getTaskProjectRightDao();
        // Clearing and recreating inside one batch means the old rights are removed only after
        // every API call has succeeded.
        taskProjectRightDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                clearTable(TaskProjectRight.class);
                TaskProjectDaoHelper.createTaskProjectRights(getHelper(), false, taskActions);
                TaskProjectDaoHelper.setRightsLoaded(getHelper(), taskIds, false);
                TaskProjectDaoHelper.createTaskProjectRights(getHelper(), true, projectActions);
                TaskProjectDaoHelper.setRightsLoaded(getHelper(), projectIds, true);
                return null;
            }
        });
    }

    /**
     * Clears a table through ORMLite TableUtils and rethrows a SQLException as a RuntimeException.
     * That lets the cache-miss listeners, whose run methods declare no exceptions, call it.
     */
    private static <T> void clearTable(DatabaseHelper databaseHelper, Class<T> dataClass) {
        try {
            TableUtils.clearTable(databaseHelper.getConnectionSource(),
                    dataClass);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private <T> void clearTable(Class<T> dataClass) {
        clearTable(getHelper(), dataClass);
    }

    /**
     * Always throws and never returns normally. The cause found by findCause is thrown as is when
     * it is an ApiException, and wrapped in one otherwise.
     */
    public static Void processExceptionWhileRefreshing(Exception ex) throws ApiException {
        Throwable cause = findCause(ex);
        // A null cause, from a chain that is too deep or that ends in null, makes the original
        // exception the one that gets wrapped.
        if (cause == null) throw new ApiException(ex);
        if (!(cause instanceof ApiException)) {
            cause = new ApiException(cause);
        }
        throw (ApiException) cause;
    }

    // Unwraps exceptions that ORMLite wrapped while running batch tasks
    private static Throwable findCause(Throwable ex) {
        // The counter is checked before it is decremented. A throwable is returned only if the
        // loop stops within its first nine checks, which allows at most eight unwraps; otherwise
        // null is returned.
        int counter = 10;
        while (counter-- > 0 && ex != null && ex.getMessage() != null
                && ex.getMessage().contains("threw non-SQL exception")) {
            ex = ex.getCause();
        }
        // A message without the wrapper text, or a null message, stops the loop on that throwable,
        // and that throwable is the result.
        return counter > 0 && ex != null ? ex : null;
    }

    /**
     * Returns null when the target table has no rows, even if an etag is stored. An empty table is
     * therefore always fully reloaded.
     */
    private static <T, ID> String findEtag(DatabaseHelper databaseHelper, int requestType,
                                           RuntimeExceptionDao<T, ID> dao) {
        if (dao.countOf() == 0) {
            return null;
        }

        EtagData etagData = findEtagData(databaseHelper, requestType);
        return etagData != null ? etagData.getEtag() : null;
    }

    protected <T, ID> String findEtag(int requestType,
                                      RuntimeExceptionDao<T, ID> dao) {
        return findEtag(getHelper(), requestType, dao);
    }

    /**
     * Looks up rows by the requestType column and takes the first match. If several rows share a
     * type, only that one is read or updated.
     */
    private static EtagData findEtagData(DatabaseHelper databaseHelper, int requestType) {
        List<EtagData> etagDataList = databaseHelper.getEtagDataDao().queryForEq("requestType",
                requestType);
        return etagDataList.size() > 0 ? etagDataList.get(0) : null;
    }

    void saveEtag(int requestType, String newEtag) {
        saveEtag(getHelper(), requestType, newEtag);
    }

    /**
     * A null new etag is skipped, so the last saved etag stays. Otherwise the existing row for the
     * type is updated, or a new row is created.
     */
    private static void saveEtag(DatabaseHelper databaseHelper, int requestType, String newEtag) {
        if (newEtag != null) {
            EtagData etagData = findEtagData(databaseHelper, requestType);
            if (etagData == null) {
                etagData = new EtagData();
                etagData.setRequestType(requestType);
            }
            etagData.setEtag(newEtag);

            databaseHelper.getEtagDataDao().createOrUpdate(etagData);
        }
    }

    /**
     * Bulk history load for all tasks or all projects, each kept under its own etag type. A cache
     * miss deletes only the history of that kind.
     */
    protected void refreshHistory(final boolean isProject) throws Exception {
        final RuntimeExceptionDao<HistoryItem, Integer> historyItemDao =
                getHelper().getHistoryItemDao();
        // Separate request types keep task and project history etags apart, so refreshing one does
        // not reset the other.
        final int requestType = isProject ? EtagData.REQUEST_TYPE_PROJECTS_HISTORY :
                EtagData.REQUEST_TYPE_TASKS_HISTORY;
        final String etag = findEtag(requestType, historyItemDao);

        historyItemDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    String newEtag = getApi().getHistoryItems(etag, isProject,
                            new OnCacheMissListener() {
                                @Override
                                public void run() {
                                    TaskProjectDaoHelper.deleteHistory(getHelper(), isProject);
                                }
                            }, new Callback<HistoryItem>() {
                                @Override
                                public void run(HistoryItem item) throws ApiException {
                                    historyItemDao.create(item);
                                }
                            });
                    saveEtag(requestType, newEtag);
                } catch (DataNotChangedException ignored) {
                }
                return null;
            }
        });
    }

    /**
     * Per-subject history refresh used by refreshTask and refreshProject. The items are fetched
     * first and then merged through updateHistory inside a history DAO batch.
     */
    private static void refreshHistory(IxrerelApi api, final DatabaseHelper helper,
                                       final int subjectId, final boolean isProject) throws Exception {
        final List<HistoryItem> historyItems = api.getHistoryItems(subjectId, isProject);
        helper.getHistoryItemDao().callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                TaskProjectDaoHelper.updateHistory(helper, subjectId, isProject, historyItems);
                return null;
            }
        });
    }
}
