/*
 * Runs a silent full resync of the local database from the server: employees, tasks, projects,
 * comments with attachments, notifications, checklists and filters, in that order. Each step reads
 * the stored etag for its type, writes the received items into the local tables inside one DAO
 * batch and saves the new etag. A DataNotChangedException means nothing changed and keeps the old
 * etag. The first failure stops the remaining steps and goes to the shared refresh error handling.
 * Avatar URLs gathered while storing employees are preloaded afterwards, and an authentication
 * error logs the user out.
 */
package ru.ixrerel.controller.requests;

import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;

import com.github.ignition.support.images.remote.RemoteImageLoader;
import com.github.ignition.support.images.remote.RemoteImageLoaderHandler;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import ru.ixrerel.R;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.api.exception.DataNotChangedException;
import ru.ixrerel.helpers.Callback;
import ru.ixrerel.helpers.ErrorReporter;
import ru.ixrerel.helpers.OnCacheMissListener;
import ru.ixrerel.model.ChecklistItem;
import ru.ixrerel.model.Comment;
import ru.ixrerel.model.Employee;
import ru.ixrerel.model.EtagData;
import ru.ixrerel.model.Notification;
import ru.ixrerel.model.Project;
import ru.ixrerel.model.Task;
import ru.ixrerel.storage.CommentDaoHelper;
import ru.ixrerel.storage.EmployeeDaoHelper;
import ru.ixrerel.storage.FlagDaoHelper;
import ru.ixrerel.storage.TagDaoHelper;
import ru.ixrerel.storage.TaskProjectDaoHelper;

public class RefreshAllTimeUpdated extends BaseRefreshRequest {

    static final String errTag = "ERROR TimeUpdated request";
    /**
     * Filled by doInBackground and read in onFinish; it stays null if the employee step throws and
     * is empty when employees were unchanged.
     */
    List<String> employeeAvatars;

    public RefreshAllTimeUpdated(BaseActivity activity) {
        super(activity);
        setShowProgress(false);
    }

    @Override
    protected void handleException(ApiException e) {
        String errorText = null;
        if (e.getMessage() != null) {
            if (e.getMessage() != null) {
                errorText = e.getMessage();
            } else {
                errorText = "Error RefreshAllTimeUpdated";
            }
            Log.e(errTag, errorText);
            // Only messages containing the lowercase word authentication lead to logout, since the
            // match is case-sensitive. Logout and the unsubscribe request are started on the UI
            // thread.
            if (e.getMessage().contains("authentication")) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With push enabled the device is unsubscribed first. Logout follows on
                        // success, and also on failure after the progress is hidden and the error
                        // reported, so the user is logged out either way.
                        if (getApp().getC2dmEnabled()) {
                            new UnsubscribeC2dmRequest(getActivity()) {
                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    setProgressTitle(getActivity().getString(R.string.logging_out));
                                }

                                @Override
                                protected void onFinish(Void result) {
                                    getActivity().logout(null);
                                }

                                @Override
                                protected void handleException(final ApiException e) {
                                    postToUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgress();
                                            ErrorReporter.processHandledException(e);
                                            getActivity().logout(null);
                                        }
                                    });
                                }
                            }.commit();
                        } else {
                            getActivity().logout(null);
                        }

                    }
                });
            }
        }

    }


    @Override
    protected Void doInBackground() throws ApiException {
        // Steps run one after another, and the first exception skips all later ones, leaving their
        // tables and etags as they were.
        try {
            employeeAvatars = refreshEmployees();
            refreshTasks();
            refreshProjects();
            refreshCommentsAndAttaches();
            refreshNotifications();
            refreshChecklists();
            refreshFilters();
        } catch (Exception e) {
            return processExceptionWhileRefreshing(e);
        }
        return null;
    }

    @Override
    protected List<String> refreshEmployees() throws Exception {
        RuntimeExceptionDao<Employee, Integer> dao = getHelper().getEmployeeDao();
        final int requestType = EtagData.REQUEST_TYPE_EMPLOYEES;
        final String etag = findEtag(requestType, dao);
        final List<String> avatarUrls = new ArrayList<String>();

        dao.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // DataNotChangedException is caught inside the batch in every step, so the
                // unchanged case is not treated as an error and the saved etag stays as it was.
                try {
                    // The cache-miss listener does nothing here and in the other steps; items are
                    // handled only through the callback.
                    String newEtag = getApi().getEmployees(etag, new OnCacheMissListener() {
                        @Override
                        public void run() {
                        }
                    }, new Callback<Employee>() {
                        @Override
                        public void run(Employee item) throws ApiException {
                            if (item.getAvatar() != null) {
                                avatarUrls.add(item.getAvatar());
                            }
                            EmployeeDaoHelper.createEmployee(getHelper(), item);
                        }
                    }, true);
                    saveEtag(requestType, newEtag);
                } catch (DataNotChangedException ignored) {
                }
                return null;
            }
        });

        return avatarUrls;
    }

    @Override
    protected void refreshCommentsAndAttaches() throws ApiException, SQLException {
        final RuntimeExceptionDao<Comment, Integer> dao = getHelper().getCommentDao();
        final int requestType = EtagData.REQUEST_TYPE_COMMENTS;
        final String etag = findEtag(requestType, dao);

        dao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    String newEtag = getApi().getComments(etag, new OnCacheMissListener() {
                        @Override
                        public void run() {
                        }
                    }, new Callback<Comment>() {
                        @Override
                        public void run(final Comment item) throws ApiException {
                            CommentDaoHelper.updateComment(getHelper(), item);


                        }
                    }, true);
                    saveEtag(requestType, newEtag);
                } catch (DataNotChangedException ignored) {
                }
                return null;
            }
        });
    }

    @Override
    protected void refreshTasks() throws Exception {
        final int requestType = EtagData.REQUEST_TYPE_TASKS_ACTUAL;
        final String etag = findEtag(requestType, getHelper().getTaskDao());
        // The completed_loaded flag is cleared before the fetch, even when the server then reports
        // no change.
        FlagDaoHelper.clearFlag(getHelper(), "completed_loaded");
        final OnCacheMissListener onCacheMissListener = new OnCacheMissListener() {
            @Override
            public void run() {
            }
        };

        getHelper().getTaskDao().callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    String newEtag = getApi().getTasks(etag, "any", true,
                            onCacheMissListener, new Callback<Task>() {
                        @Override
                        public void run(Task item) throws ApiException {
                            // Each task is marked as having its comments loaded and is stored with
                            // the current tag ids, read again for every task, before its
                            // attachments are stored against it.
                            item.setCommentsLoaded(true);
                            Set<Integer> allTagIds = TagDaoHelper.getAllTagIds(getHelper());
                            TaskProjectDaoHelper.updateTask(getHelper(), item, allTagIds, true);
                            CommentDaoHelper.updateAttaches(getHelper(), item.getAttaches(), item);
                        }
                    }, true, true);
                    saveEtag(requestType, newEtag);
                } catch (DataNotChangedException ignored) {
                }
                return null;
            }
        });

        // Runs once after the batch, even when no task changed.
        TaskProjectDaoHelper.updateParentDeadlines(getHelper());
    }

    @Override
    protected void refreshProjects() throws Exception {
        RuntimeExceptionDao<Project, Integer> dao = getHelper().getProjectDao();
        final int requestType = EtagData.REQUEST_TYPE_PROJECTS_ACTUAL;
        final String etag = findEtag(requestType, dao);

        // Unlike the task step, tag ids are read once before the batch and shared by every
        // project.
        final Set<Integer> allTagIds = TagDaoHelper.getAllTagIds(getHelper());

        dao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    String newEtag = getApi().getProjects(etag, "any", true,
                            new OnCacheMissListener() {
                                @Override
                                public void run() {
                                }
                            }, new Callback<Project>() {
                        @Override
                        public void run(Project item) throws ApiException {
                            item.setCommentsLoaded(true);
                            TaskProjectDaoHelper.createProject(getHelper(), item, allTagIds);
                            CommentDaoHelper.updateAttaches(getHelper(), item.getAttaches(), item);
                        }
                    }, true);
                    saveEtag(requestType, newEtag);
                } catch (DataNotChangedException ignored) {
                }
                return null;
            }
        });

    }

    @Override
    protected void refreshNotifications() throws Exception {
        final RuntimeExceptionDao<Notification, Integer> dao = getHelper().getNotificationDao();
        final int requestType = EtagData.REQUEST_TYPE_NOTIFICATIONS;
        final String etag = findEtag(requestType, dao);

        dao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    String newEtag = getApi().getNotifications(etag, new OnCacheMissListener() {
                        @Override
                        public void run() {
                        }
                    }, new Callback<Notification>() {
                        @Override
                        public void run(Notification item) throws ApiException {
                            // Notifications are inserted with create, while checklist items below
                            // use createOrUpdate, which replaces a stored item with the same id.
                            dao.create(item);
                        }
                    }, true);
                    saveEtag(requestType, newEtag);
                } catch (DataNotChangedException ignored) {
                }
                return null;
            }
        });
    }

    @Override
    protected void refreshChecklists() throws Exception {
        final RuntimeExceptionDao<ChecklistItem, Integer> dao = getHelper().getChecklistItemDao();
        final int requestType = EtagData.REQUEST_TYPE_CHECKLISTS;
        final String etag = findEtag(requestType, dao);

        dao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    String newEtag = getApi().getChecklists(etag, new OnCacheMissListener() {
                        @Override
                        public void run() {
                        }
                    }, new Callback<ChecklistItem>() {
                        @Override
                        public void run(ChecklistItem item) throws ApiException {
                            dao.createOrUpdate(item);
                        }
                    }, true);
                    saveEtag(requestType, newEtag);
                } catch (DataNotChangedException ignored) {
                }
                return null;
            }
        });
    }

    @Override
    protected void onFinish(Void result) {
        // Avatar preloading starts once the background work has returned.
        preloadAvatars();
    }


    /**
     * Requests each collected URL through the application's shared image loader. The handler
     * ignores the bitmap and returns false, so nothing is displayed and only the load itself takes
     * place. A null list skips preloading.
     */
    private void preloadAvatars() {
        if (employeeAvatars != null) {

            RemoteImageLoaderHandler dummyHandler = new RemoteImageLoaderHandler(null, null, null) {

                @Override
                protected boolean handleImageLoaded(Bitmap bitmap, Message msg) {
                    return false;
                }

            };

            RemoteImageLoader imageLoader = getApp().getImageLoader();
            for (String url : employeeAvatars) {
                imageLoader.loadImage(url, null, dummyHandler);
            }
        }
    }
}
