/*
 * Base screen for a task or project card. loadObject reads taskProjectId and isProject, which must
 * be set beforehand, fetches the item and shows either the item or a not-found message. While the
 * screen is started, a daemon timer runs BaseTaskTimerHelper every minute after a ten-second
 * delay; onStop and finish cancel it. isExist checks the local database for the id and flags the
 * task list for reloading when the item is gone. The header context menu and the server refresh
 * both act on the loaded baseTaskProject.
 */
package ru.ixrerel.controller.requests;

import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.R;
import ru.ixrerel.activities.BaseDashboardActivity;
import ru.ixrerel.activities.TasksListActivity;
import ru.ixrerel.activities.UpdateNotifier;
import ru.ixrerel.helpers.BaseTaskTimerHelper;
import ru.ixrerel.helpers.CustomDialog;
import ru.ixrerel.helpers.TaskProjectContextMenuHelper;
import ru.ixrerel.model.BaseTaskProject;
import ru.ixrerel.storage.DatabaseHelper;

public abstract class BaseTaskActivity extends BaseDashboardActivity{
    /**
     * Each screen has its own timer, from onStart to onStop or finish, so a screen opened on top
     * of another neither stops the other's timer nor leaves its own running.
     */
    protected Timer taskTimer = null;
    protected static final String SUBJECT_ID = "subject_id";
    protected static final String IS_PROJECT = "is_project";
    protected static final String NEED_UPDATE = "NEED_UPDATE";
    protected static final String NO_ANIMATION = "NO_ANIMATION";

    protected BaseTaskActivity() {
        super(true, R.color.pen_red);
    }

    protected int taskProjectId;
    protected boolean isProject;

    protected BaseTaskProject baseTaskProject;

    /**
     * Fixed, unmodifiable list of item indices handed to TaskProjectContextMenuHelper together
     * with the card's menu array.
     */
    public static final List<Integer> contextMenuNumbers = Collections.unmodifiableList(
            Arrays.asList(new Integer[]{0, 1, 2, 3, 5, 6, 7, 9, 10, 11, 12, 13}));


    protected boolean loadObject() {
        return loadObject(true);
    }

    /**
     * Gets a database helper through OpenHelperManager and releases it in finally, so each call is
     * balanced. Any exception is treated as the item not existing.
     */
    public boolean isExist() {
        boolean exist = false;
        try {
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(
                    IxrerelApplication.getAppContext(),
                    DatabaseHelper.class);
            if(isProject) {
                exist = databaseHelper.getProjectDao().idExists(taskProjectId);
            } else {
                exist = databaseHelper.getTaskDao().idExists(taskProjectId);
            }
            // A missing item means the task list is out of date, so the list is flagged for
            // reloading.
            if(!exist) {
                UpdateNotifier.setNeedsUpdating(TasksListActivity.class);
            }
        } catch (Exception ex) {
            exist = false;
            UpdateNotifier.setNeedsUpdating(TasksListActivity.class);
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return exist;
    }

    /**
     * force is passed through to getLastTaskProject; the no-argument overload uses true.
     */
    protected boolean loadObject(boolean force) {
        Log.i("isExist()", String.valueOf(isExist()));
        if(!isExist())
            finish();
        // The loaded item also becomes the application's active task or project, even when it is
        // null.
        baseTaskProject = IxrerelApplication.getLastTaskProject(taskProjectId, isProject, force);
        IxrerelApplication.setActiveTaskProject(baseTaskProject);
        // Returns the negation of setContentWrapperInvisibleIfNull, which gets the item and a
        // project or task not-found message chosen by isProject.
        return !setContentWrapperInvisibleIfNull(baseTaskProject, isProject ? R.string.project_not_found : R.string.task_not_found);
    }

    protected void refreshFromServer() {
        new RefreshTaskRequest(this, taskProjectId, isProject).commit();
    }

    protected void showHeaderContextMenu() {
        CustomDialog contextMenu = new CustomDialog(this, isProject ? R.string.project : R.string.task, new ArrayList());
        // The menu array follows the loaded item's own isProject, while the title follows the
        // screen's flag; baseTaskProject must be loaded before this is called.
        TaskProjectContextMenuHelper.prepareContextMenu(this, getTopLeftButtonTextRes(), contextMenu, baseTaskProject, baseTaskProject.isProject() ? R.array.project_card_context_menu : R.array.task_card_context_menu, contextMenuNumbers);
        contextMenu.show();
    }

    @Override
    public void finish() {
        // Wrapped so that finish still goes ahead when taskTimer is still null because onStart has
        // not run.
        try {
            taskTimer.cancel();
            taskTimer.purge();
        } catch (Exception e) {};
        super.finish();
    }

    public boolean getIsProject() {
        return isProject;
    }

    public int getTaskProjectId() {
        return taskProjectId;
    }

    public BaseTaskProject getBaseTaskProject() {
        return baseTaskProject;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("777", "--- onStart");
        // Daemon timer, so it does not keep the process alive: first run after 10000 ms, then
        // every 60000 ms. A new Timer is made on each start because a cancelled java.util.Timer
        // cannot schedule again.
        taskTimer = new Timer(true);
        taskTimer.schedule(new BaseTaskTimerHelper(this), 10000, 60000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("777", "--- onStop");
        try {
            // Stops the timer while the screen is not visible; purge drops the cancelled tasks
            // from the timer's queue.
            taskTimer.cancel();
            taskTimer.purge();
        } catch (Exception e) {};
    }

    public abstract void refresh();

}
