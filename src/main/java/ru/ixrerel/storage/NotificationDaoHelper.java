/*
 * Removes stored notifications by the subject they concern, matching subject id and subject type
 * together in a single DELETE and rethrowing SQL failures unchecked.
 */
package ru.ixrerel.storage;

import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.ixrerel.model.Notification;

public class NotificationDaoHelper extends BaseDaoHelper {

    /**
     * Deletes every notification about this subject, e.g. ("42", "comment").
     */
    public static void delete(DatabaseHelper dbHelper, String subjectId, String subjectType) {
        try {
            DeleteBuilder<Notification, Integer> deleteBuilder = dbHelper.getNotificationDao().deleteBuilder();
            // The two conditions are joined with AND, so deleting those for comment 42 leaves a
            // notification about task 42 in place.
            deleteBuilder.where().eq(Notification.COLUMN_SUBJECT_ID, subjectId)
                    .and().eq(Notification.COLUMN_SUBJECT_TYPE, subjectType);
            deleteBuilder.delete();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
