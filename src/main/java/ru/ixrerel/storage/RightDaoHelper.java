/*
 * Answers whether a static right is held by looking for any stored right row whose type column
 * equals the integer code the right type gives through toInt.
 */
package ru.ixrerel.storage;

import ru.ixrerel.model.RightType;
import ru.ixrerel.model.StaticRight;

public class RightDaoHelper extends BaseDaoHelper {

    /**
     * True when the user's static rights, as stored by the last refresh, include this one.
     */
    public static boolean hasRight(DatabaseHelper dbHelper, RightType rightType) {
        return !dbHelper.getRightDao().queryForEq(StaticRight.COLUMN_RIGHT_TYPE, rightType.toInt()).isEmpty();
    }
}
