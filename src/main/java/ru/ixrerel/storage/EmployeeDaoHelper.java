/*
 * Groups the employee table's database work as static methods over the DAOs of a DatabaseHelper.
 * Writes store the employee row first and then replace its phones and links. Reads cover login
 * lookup, working staff, linked people and distinct positions and departments. Every checked
 * SQLException is rethrown as a RuntimeException, so callers handle no checked errors.
 */
package ru.ixrerel.storage;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.ixrerel.model.BaseIdNameModel;
import ru.ixrerel.model.Employee;
import ru.ixrerel.model.EmployeeEmployeeLink;
import ru.ixrerel.model.Phone;

public class EmployeeDaoHelper extends BaseDaoHelper {

    /**
     * Stores the employee with its phones and its links to chiefs, subordinates and coordinators.
     * Phones and links stored before for this employee are replaced.
     */
    public static void createEmployee(DatabaseHelper dbHelper, Employee employee) {
        // The employee row is written first, so the id used below matches a stored row.
        dbHelper.getEmployeeDao().createOrUpdate(employee);
        // Old phones go before new ones are added, so storing the same employee twice leaves no
        // duplicate phones.
        deleteItems(dbHelper.getPhoneDao(), Phone.COLUMN_EMPLOYEE_ID, employee.getId());
        for (Phone phone : new ArrayList<Phone>(employee.getPhones())) {
            // Sets the owner again for phones not built by parseJson, such as those made with the
            // Phone(String, PhoneType) constructor.
            phone.setEmployee(employee);
            dbHelper.getPhoneDao().create(phone);
        }
        // Links are keyed by the parent employee, so only this employee's outgoing links are
        // replaced.
        deleteItems(dbHelper.getEmployeeEmployeeLinkDao(), EmployeeEmployeeLink.COLUMN_PARENT_EMPLOYEE_ID, employee.getId());
        for (EmployeeEmployeeLink link : employee.getEmployeeLinks()) {
            dbHelper.getEmployeeEmployeeLinkDao().create(link);
        }
    }

    /**
     * Same as create, since createOrUpdate and the replace of child rows cover both cases.
     */
    public static void updateEmployee(DatabaseHelper dbHelper, Employee employee) {
        createEmployee(dbHelper, employee);
    }

    /**
     * The first employee with this login, or null.
     */
    public static Employee getEmployeeByLogin(DatabaseHelper dbHelper, String login) {
        try {
            // queryForFirst returns null when no row has this login.
            return dbHelper.getEmployeeDao().queryBuilder().where().eq(Employee.COLUMN_LOGIN, login).queryForFirst();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * All employees, sorted by name.
     */
    public static List<Employee> getAll(DatabaseHelper dbHelper) {
        return DaoHelper.queryAllSorted(dbHelper.getEmployeeDao(), BaseIdNameModel.COLUMN_NAME, true);
    }

    /**
     * Employees not fired (no fire day), sorted by name.
     */
    public static List<Employee> getWorking(DatabaseHelper dbHelper) {
        try {
            return getWorkingQuery(dbHelper).orderBy(BaseIdNameModel.COLUMN_NAME, true).query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static long getWorkingCount(DatabaseHelper dbHelper) {
        try {
            return getWorkingQuery(dbHelper).countOf();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Shared by the list and the count, so both apply the same "no fire day" rule.
     */
    private static QueryBuilder<Employee, Integer> getWorkingQuery(DatabaseHelper dbHelper) throws SQLException {
        QueryBuilder<Employee, Integer> qb = dbHelper.getEmployeeDao().queryBuilder();
        qb.where().isNull(Employee.COLUMN_FIRE_DAY);
        return qb;
    }

    public static List<Employee> getChiefs(DatabaseHelper dbHelper, int employeeId) {
        return getLinkedEmployees(dbHelper, employeeId, EmployeeEmployeeLink.LINK_CHIEF);
    }

    public static List<Employee> getSubordinates(DatabaseHelper dbHelper, int employeeId) {
        return getLinkedEmployees(dbHelper, employeeId, EmployeeEmployeeLink.LINK_SUBORDINATE);
    }

    public static List<Employee> getCoordinators(DatabaseHelper dbHelper, int employeeId) {
        return getLinkedEmployees(dbHelper, employeeId, EmployeeEmployeeLink.LINK_COORDINATOR);
    }

    /**
     * Runs one query with a subquery. The inner query picks employee_id from links whose parent
     * and type match, and the outer query returns those employees sorted by name. Example: links
     * (parent 5, target 7, chief) and (parent 5, target 9, subordinate) make getChiefs(5) return
     * only employee 7. Targets with no employee row are left out.
     */
    private static List<Employee> getLinkedEmployees(DatabaseHelper dbHelper, int employeeId, String linkType) {
        try {
            QueryBuilder<EmployeeEmployeeLink, Integer> linkQb = dbHelper.getEmployeeEmployeeLinkDao().queryBuilder();
            linkQb.selectColumns(EmployeeEmployeeLink.COLUMN_EMPLOYEE_ID);
            linkQb.where().eq(EmployeeEmployeeLink.COLUMN_PARENT_EMPLOYEE_ID, employeeId)
                    .and().eq(EmployeeEmployeeLink.COLUMN_LINK_TYPE, linkType);
            QueryBuilder<Employee, Integer> qb = dbHelper.getEmployeeDao().queryBuilder();
            qb.orderBy(BaseIdNameModel.COLUMN_NAME, true).where().in(BaseIdNameModel.COLUMN_ID, linkQb);
            return qb.query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The positions that employees hold, each once, sorted; empty ones are left out.
     */
    public static List<String> getDistinctPositions(DatabaseHelper dbHelper) {
        try {
            QueryBuilder<Employee, Integer> qb = dbHelper.getEmployeeDao().queryBuilder();
            // Only positionName is selected, so each returned Employee is a partial object used
            // just to read that one value.
            qb.distinct().selectColumns(Employee.COLUMN_POSITION_NAME).orderBy(Employee.COLUMN_POSITION_NAME, true)
                    .where().isNotNull(Employee.COLUMN_POSITION_NAME).and().ne(Employee.COLUMN_POSITION_NAME, "");
            List<String> positions = new ArrayList<String>();
            for (Employee employee : qb.query()) {
                positions.add(employee.getPositionName());
            }
            return positions;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills the two lists side by side with the departments employees belong to, sorted by name.
     */
    public static void getDistinctDepartments(DatabaseHelper dbHelper, List<String> names, List<Integer> ids) {
        try {
            RuntimeExceptionDao<Employee, Integer> dao = dbHelper.getEmployeeDao();
            QueryBuilder<Employee, Integer> qb = dao.queryBuilder();
            // DISTINCT covers the id and name pair, so one id with two spellings of its name
            // yields two entries. Rows with an id not above 0 are skipped.
            qb.distinct().selectColumns(Employee.COLUMN_DEPARTMENT_ID, Employee.COLUMN_DEPARTMENT_NAME)
                    .orderBy(Employee.COLUMN_DEPARTMENT_NAME, true)
                    .where().gt(Employee.COLUMN_DEPARTMENT_ID, 0);
            // Raw rows come back as strings in select order, so row[0] is the id and row[1] the
            // name. Both lists are appended to, never cleared, and they keep the same indexes.
            for (String[] row : dao.queryRaw(qb.prepareStatementString())) {
                ids.add(Integer.valueOf(row[0]));
                names.add(row[1]);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
