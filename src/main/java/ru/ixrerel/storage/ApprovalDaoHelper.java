/*
 * Removes an approval row and the notifications tied to the same subject, each through its own
 * OrmLite delete builder, and rethrows SQL failures unchecked.
 */
package ru.ixrerel.storage;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.ixrerel.model.Approval;
import ru.ixrerel.model.Notification;

public class ApprovalDaoHelper extends BaseDaoHelper {

    /**
     * The approval is matched by its own id. Notifications are matched by subjId plus a subject
     * type, which is "project" when project is true and "task" otherwise. Both deletes run even if
     * nothing matches.
     */
    public static void delete(DatabaseHelper dbHelper, int id, int subjId, boolean project) {
        RuntimeExceptionDao<Approval, Integer> apprDao = dbHelper.getApprovalDao();
        try {
            Where<Approval, Integer> where = apprDao.queryBuilder().where().eq("_id", Integer.toString(id));
            DeleteBuilder<Approval, Integer> delBld = apprDao.deleteBuilder();
            // The filter is built on a query builder and then attached to the delete builder, so
            // only the row whose _id matches is removed.
            delBld.setWhere(where);
            delBld.delete();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        RuntimeExceptionDao<Notification, Integer> notifDao = dbHelper.getNotificationDao();
        try {
            String subjType = "task";
            if (project) subjType = "project";
            Where<Notification, Integer> where = notifDao.queryBuilder().where().eq("subjectId", Integer.toString(subjId)).and().eq("subjectType", subjType);
            DeleteBuilder<Notification, Integer> delBld = notifDao.deleteBuilder();
            delBld.setWhere(where);
            delBld.delete();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

}
