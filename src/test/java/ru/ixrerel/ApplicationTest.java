/*
 * Checks under Robolectric that the application started from the manifest is IxrerelApplication
 * and that its database works. It gets a DatabaseHelper from OpenHelperManager, stores employee 7
 * with a login, and reads it back by that login through EmployeeDaoHelper.
 */
package ru.ixrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.ixrerel.model.Employee;
import ru.ixrerel.storage.DatabaseHelper;
import ru.ixrerel.storage.EmployeeDaoHelper;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest extends AppTestCase {

    @After
    public void tearDown() {
        // OpenHelperManager counts getHelper and releaseHelper calls in pairs, so this release
        // closes the helper the test took and the next test does not inherit an open one.
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void applicationStartsFromManifestAndOpensItsDatabase() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof IxrerelApplication);
        DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        Employee employee = new Employee(7);
        employee.setLogin("ivanov");
        EmployeeDaoHelper.createEmployee(helper, employee);
        assertEquals(7, EmployeeDaoHelper.getEmployeeByLogin(helper, "ivanov").getId());
    }
}
