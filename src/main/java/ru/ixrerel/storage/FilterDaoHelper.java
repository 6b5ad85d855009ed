/*
 * Reads and writes saved filters: their set of ids, lookup by code, creating or updating one, and
 * reading a filter's stored count. getAllFilters can read any Integer-keyed table, and it creates
 * that table when the read failed because the table is missing.
 */
package ru.ixrerel.storage;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.ixrerel.api.utils.ISelector;
import ru.ixrerel.helpers.CollectionUtils;
import ru.ixrerel.model.Filter;

public class FilterDaoHelper extends BaseDaoHelper {

    public static Set<Integer> getAllFilterIds(DatabaseHelper dbHelper) {
        List<Filter> filters = dbHelper.getFilterDao().queryForAll();
        // Collects each filter's id into a HashSet, so duplicate ids collapse into one and order
        // is not kept.
        return new HashSet<Integer>(CollectionUtils.map(filters, new ISelector<Filter, Integer>() {
            @Override
            public Integer get(Filter f) {
                return f.getId();
            }
        }));
    }

    public static String getNameFromCode(DatabaseHelper dbHelper, String code) {
        try {
            QueryBuilder<Filter, Integer> qb = dbHelper.getFilterDao().queryBuilder();
            // At least one row with this code must exist: get(0) on an empty result throws
            // IndexOutOfBoundsException, whereas getFilterFromCode returns null in that case. When
            // several rows match, the first one returned is used.
            return qb.where().eq("code",code).query().get(0).getName();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static Filter getFilterFromCode(DatabaseHelper dbHelper, String code) {
        try {
            QueryBuilder<Filter, Integer> qb = dbHelper.getFilterDao().queryBuilder();
            List<Filter> response = qb.where().eq("code", code).query();
            Filter filter = (response.size() > 0) ? response.get(0) : null;
            return filter;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> List<T> getAllFilters(RuntimeExceptionDao<T, Integer> baseDao) {
        List<T> allItems = new ArrayList<T>();
        try {
            QueryBuilder<T, Integer> qb = baseDao.queryBuilder();
            allItems.addAll(qb.query());
        }
        catch (SQLException e) {
            // If the table exists, the failure is a real error and is rethrown.
            if (baseDao.isTableExists()) {
                throw new RuntimeException(e);
            }
            // The table is missing: create it and return an empty list
            try {
                TableUtils.createTable(baseDao.getConnectionSource(), baseDao.getDataClass());
            } catch (SQLException e1) {
                throw new RuntimeException(e1);
            }
        }
        return allItems;
    }

    public static void createFilter(DatabaseHelper dbHelper, Filter filter) {
        dbHelper.getFilterDao().createOrUpdate(filter);
    }

    /**
     * Reads the count held on the filter object itself; no query is run.
     */
    public static long getCountTask(Filter filter) {
        return filter.getCount();
    }
}
