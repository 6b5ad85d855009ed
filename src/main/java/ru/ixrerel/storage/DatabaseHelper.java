/*
 * Owns the app's SQLite database through OrmLite. It creates one table per entry in allClasses,
 * rebuilds them all on a version upgrade, and can empty them in place. It also hands out one
 * RuntimeExceptionDao per entity class: each is created on first request and then reused from a
 * map, so every helper shares the same DAO instances. Table configuration comes from a raw
 * resource passed to the OrmLite base class.
 */
package ru.ixrerel.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.R;
import ru.ixrerel.model.Approval;
import ru.ixrerel.model.Attach;
import ru.ixrerel.model.BaseIdModel;
import ru.ixrerel.model.ChecklistItem;
import ru.ixrerel.model.Comment;
import ru.ixrerel.model.Employee;
import ru.ixrerel.model.EmployeeEmployeeLink;
import ru.ixrerel.model.EtagData;
import ru.ixrerel.model.Filter;
import ru.ixrerel.model.Flag;
import ru.ixrerel.model.HistoryItem;
import ru.ixrerel.model.Notification;
import ru.ixrerel.model.Phone;
import ru.ixrerel.model.Project;
import ru.ixrerel.model.ProjectAuditor;
import ru.ixrerel.model.ProjectExecutor;
import ru.ixrerel.model.ProjectTag;
import ru.ixrerel.model.Severity;
import ru.ixrerel.model.StaticRight;
import ru.ixrerel.model.Tag;
import ru.ixrerel.model.Task;
import ru.ixrerel.model.TaskAuditor;
import ru.ixrerel.model.TaskExecutor;
import ru.ixrerel.model.TaskProjectRight;
import ru.ixrerel.model.TaskTag;
import ru.ixrerel.model.UnsavedCommentIdSequence;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private final String TAG = IxrerelApplication.composeTag(this);
    private static final String DATABASE_NAME = "ixrerel_ormlite.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which drops and recreates
     * every table and so discards all locally stored data.
     */
    private static final int DATABASE_VERSION = 72;
    /**
     * Cache of DAOs keyed by the entity's class name; it is only read or written while holding
     * lock.
     */
    private final Map<String, RuntimeExceptionDao> daos = new HashMap<String, RuntimeExceptionDao>();
    /**
     * Guards daos so that concurrent callers never create two DAOs for the same class.
     */
    private final Object lock = new Object();

    public DatabaseHelper(Context context) {
        // R.raw.ormlite_config is a configuration resource that OrmLite loads to set up the tables
        // and DAOs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            // Creates the tables in allClasses order. A SQLException stops the loop and surfaces
            // as a RuntimeException, leaving the earlier tables already created.
            for (Class<?> clazz : allClasses) {
                TableUtils.createTable(connectionSource, clazz);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private void dropDb() {
        try {
            for (Class<?> clazz : allClasses) {
                // The true flag makes each drop ignore errors, so a table that does not exist does
                // not stop the remaining tables from being dropped.
                TableUtils.dropTable(connectionSource, clazz, true);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
        Log.d(TAG, " --- onUpgrade database from " + oldVer + " to " + newVer + " version --- ");
        // There is no migration: all tables are dropped and recreated empty, whatever oldVer and
        // newVer are.
        dropDb();
        onCreate(sqLiteDatabase, connectionSource);
    }

    /**
     * Deletes every row from each table but keeps the schema, unlike dropDb.
     */
    public void clearAllTables() {
        try {
            for (Class<?> clazz : allClasses) {
                TableUtils.clearTable(connectionSource, clazz);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The single list of persisted entities that drives create, drop and clear; a new entity must
     * be added here to get a table.
     */
    public final static Class<?>[] allClasses = new Class<?>[]{
            Phone.class,
            Employee.class,
            Task.class,
            Comment.class,
            Attach.class,
            TaskAuditor.class,
            TaskExecutor.class,
            Project.class,
            ProjectAuditor.class,
            ProjectExecutor.class,
            EtagData.class,
            Severity.class,
            Notification.class,
            Approval.class,
            ChecklistItem.class,
            Tag.class,
            TaskTag.class,
            ProjectTag.class,
            StaticRight.class,
            Flag.class,
            TaskProjectRight.class,
            EmployeeEmployeeLink.class,
            HistoryItem.class,
            UnsavedCommentIdSequence.class,
            Filter.class,
    };

    /**
     * Each typed getter delegates to getCachedDao, so repeated calls return the same DAO instance.
     */
    public RuntimeExceptionDao<Employee, Integer> getEmployeeDao() {
        return getCachedDao(Employee.class);
    }

    public RuntimeExceptionDao<Phone, Integer> getPhoneDao() {
        return getCachedDao(Phone.class);
    }

    public RuntimeExceptionDao<Task, Integer> getTaskDao() {
        return getCachedDao(Task.class);
    }

    public RuntimeExceptionDao<Filter, Integer> getFilterDao() {
        return getCachedDao(Filter.class);
    }

    public RuntimeExceptionDao<Comment, Integer> getCommentDao() {
        return getCachedDao(Comment.class);
    }

    public RuntimeExceptionDao<Attach, Integer> getAttachDao() {
        return getCachedDao(Attach.class);
    }

    public RuntimeExceptionDao<TaskExecutor, Integer> getTaskExecutorDao() {
        return getCachedDao(TaskExecutor.class);
    }

    public RuntimeExceptionDao<TaskAuditor, Integer> getTaskAuditorDao() {
        return getCachedDao(TaskAuditor.class);
    }

    public RuntimeExceptionDao<Project, Integer> getProjectDao() {
        return getCachedDao(Project.class);
    }

    public RuntimeExceptionDao<ProjectExecutor, Integer> getProjectExecutorDao() {
        return getCachedDao(ProjectExecutor.class);
    }

    public RuntimeExceptionDao<ProjectAuditor, Integer> getProjectAuditorDao() {
        return getCachedDao(ProjectAuditor.class);
    }

    public RuntimeExceptionDao<EtagData, Integer> getEtagDataDao() {
        return getCachedDao(EtagData.class);
    }

    public RuntimeExceptionDao<Severity, Integer> getSeverityDao() {
        return getCachedDao(Severity.class);
    }

    public RuntimeExceptionDao<Notification, Integer> getNotificationDao() {
        return getCachedDao(Notification.class);
    }

    public RuntimeExceptionDao<Approval, Integer> getApprovalDao() {
        return getCachedDao(Approval.class);
    }

    public RuntimeExceptionDao<ChecklistItem, Integer> getChecklistItemDao() {
        return getCachedDao(ChecklistItem.class);
    }

    public RuntimeExceptionDao<Tag, Integer> getTagDao() {
        return getCachedDao(Tag.class);
    }

    public RuntimeExceptionDao<TaskTag, Integer> getTaskTagDao() {
        return getCachedDao(TaskTag.class);
    }

    public RuntimeExceptionDao<ProjectTag, Integer> getProjectTagDao() {
        return getCachedDao(ProjectTag.class);
    }

    public RuntimeExceptionDao<StaticRight, Integer> getRightDao() {
        return getCachedDao(StaticRight.class);
    }

    public RuntimeExceptionDao<Flag, Integer> getFlagDao() {
        return getCachedDao(Flag.class);
    }

    public RuntimeExceptionDao<TaskProjectRight, Integer> getTaskProjectRightDao() {
        return getCachedDao(TaskProjectRight.class);
    }

    public RuntimeExceptionDao<EmployeeEmployeeLink, Integer> getEmployeeEmployeeLinkDao() {
        return getCachedDao(EmployeeEmployeeLink.class);
    }

    public RuntimeExceptionDao<HistoryItem, Integer> getHistoryItemDao() {
        return getCachedDao(HistoryItem.class);
    }

    public RuntimeExceptionDao<UnsavedCommentIdSequence, Integer> getUnsavedCommentIdSequenceDao() {
        return getCachedDao(UnsavedCommentIdSequence.class);
    }

    public RuntimeExceptionDao<BaseIdModel, Integer> getBaseIdModelDao() {
        return getCachedDao(BaseIdModel.class);
    }


    /**
     * Looks the DAO up by class name while holding lock. On a miss it asks OrmLite for a new
     * RuntimeExceptionDao and stores it, so the second call for the same class returns the cached
     * instance.
     */
    private <T> RuntimeExceptionDao<T, Integer> getCachedDao(Class<T> clazz) {
        synchronized (lock) {
            String className = clazz.getName();
            RuntimeExceptionDao<T, Integer> dao = daos.get(className);
            if (dao == null) {
                dao = getRuntimeExceptionDao(clazz);
                daos.put(className, dao);
            }
            return dao;
        }
    }
}
