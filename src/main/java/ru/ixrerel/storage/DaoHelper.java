/*
 * Returns all rows of any Integer-keyed DAO ordered by one column, ascending when asc is true, and
 * wraps any SQLException in a RuntimeException.
 */
package ru.ixrerel.storage;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class DaoHelper {

    public static <T> List<T> queryAllSorted(RuntimeExceptionDao<T, Integer> dao, String sortBy, boolean asc) {
        try {
            QueryBuilder<T, Integer> bd = dao.queryBuilder();
            bd.orderBy(sortBy, asc);
            return bd.query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
