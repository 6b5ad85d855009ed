/*
 * Generic static helpers over an Integer-keyed OrmLite DAO that subclasses reuse for
 * table-specific work: bulk delete by a column value, listing every _id, setting a boolean column
 * for a group of ids, and lookup by key. Each one wraps a checked SQLException in a
 * RuntimeException.
 */
package ru.ixrerel.storage;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

public class BaseDaoHelper {

    /**
     * Removes every row whose filterFieldName column equals filterFieldIdVal; when no row matches,
     * nothing is deleted.
     */
    protected static <T> void deleteItems(RuntimeExceptionDao<T, Integer> baseDao, String filterFieldName, int filterFieldIdVal) {
        try {
            DeleteBuilder<T, Integer> deleteBuilder = baseDao.deleteBuilder();
            deleteBuilder.where().eq(filterFieldName, filterFieldIdVal);
            deleteBuilder.delete();
        }
        catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    protected static <T> List<Integer> getIds(RuntimeExceptionDao<T, Integer> baseDao) {
        QueryBuilder<T, Integer> baseBuilder = baseDao.queryBuilder();
        baseBuilder.selectColumns("_id");
        List<Integer> baseIds = null;
        try {
            // Runs the prepared SELECT _id as a raw query. The mapper reads the first result
            // column of each row and parses it to an Integer, so the rows come back as a plain
            // list of ids.
            GenericRawResults<Integer> allBaseIdRes = baseDao.queryRaw(baseBuilder.prepareStatementString(), new RawRowMapper<Integer>() {
                @Override
                public Integer mapRow(String[] strings, String[] strings2) throws SQLException {
                    return Integer.valueOf(strings2[0]);
                }
            });
            baseIds = allBaseIdRes.getResults();
        }
        catch (SQLException e2) {
            throw new RuntimeException(e2);
        }
        return baseIds;
    }

    protected static <T> void setFlagForIds(RuntimeExceptionDao<T, Integer> baseDao, List<Integer> baseItemIds, String colName, boolean newVal) {
        UpdateBuilder<T, Integer> updateBuilder = baseDao.updateBuilder();
        try {
            // Sets colName to newVal on all rows whose _id is in baseItemIds, using a single
            // UPDATE statement.
            updateBuilder.updateColumnValue(colName, newVal).where().in("_id", baseItemIds);
            updateBuilder.update();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when no row has that id.
     */
    public static <T> T getById(RuntimeExceptionDao<T, Integer> dao, int id) {
        return dao.queryForId(id);
    }
}
