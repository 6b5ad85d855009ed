/*
 * Keeps named boolean flags as rows of the flag table, where a flag counts as set while at least
 * one row carries its name. setFlag, isFlagSet and clearFlag all match rows through the shared
 * name column, so a flag written by one reads back through the others.
 */
package ru.ixrerel.storage;

import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.ixrerel.model.BaseIdNameModel;
import ru.ixrerel.model.Flag;

public class FlagDaoHelper extends BaseDaoHelper {

    /**
     * Stores the flag unless it is already set.
     */
    public static void setFlag(DatabaseHelper dbHelper, String name) {
        // The lookup comes first so that repeated calls never add a second row with the same name.
        if (!isFlagSet(dbHelper, name)) {
            dbHelper.getFlagDao().create(new Flag(name));
        }
    }

    public static boolean isFlagSet(DatabaseHelper dbHelper, String name) {
        return !dbHelper.getFlagDao().queryForEq(BaseIdNameModel.COLUMN_NAME, name).isEmpty();
    }

    public static void clearFlag(DatabaseHelper dbHelper, String name) {
        try {
            // Deletes every row with this name in one statement, so duplicates go too and clearing
            // an unset flag does nothing; a checked SQLException is rethrown unchecked.
            DeleteBuilder<Flag, Integer> deleteBuilder = dbHelper.getFlagDao().deleteBuilder();
            deleteBuilder.where().eq(BaseIdNameModel.COLUMN_NAME, name);
            deleteBuilder.delete();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
