/*
 * Loads the checklist items that belong to one task or one project, sorted by orderPos in
 * ascending order. The two public entry points differ only in which foreign-key column they filter
 * on.
 */
package ru.ixrerel.storage;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import ru.ixrerel.model.ChecklistItem;

public class ChecklistItemDaoHelper {

    public static List<ChecklistItem> getChecklistItemsForTask(DatabaseHelper dbHelper, int taskId) {
        return getChecklistItems(dbHelper, "task_id", taskId);
    }

    public static List<ChecklistItem> getChecklistItemsForProject(DatabaseHelper dbHelper, int projectId) {
        return getChecklistItems(dbHelper, "project_id", projectId);
    }

    /**
     * taskIdFieldName is the filter column, either task_id or project_id, and taskId is its value.
     * When no row matches, the result is an empty list rather than an error.
     */
    private static List<ChecklistItem> getChecklistItems(DatabaseHelper dbHelper, String taskIdFieldName, int taskId) {
        try {
            RuntimeExceptionDao<ChecklistItem, Integer> dao = dbHelper.getChecklistItemDao();
            QueryBuilder<ChecklistItem, Integer> qb = dao.queryBuilder();
            qb.orderBy("orderPos", true);
            Where<ChecklistItem, Integer> where = qb.where();
            where.eq(taskIdFieldName, taskId);
            return qb.query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

}
