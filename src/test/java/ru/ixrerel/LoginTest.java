package ru.ixrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.ixrerel.activities.MainDashboardActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestCase {

    @Test
    public void loginLoadsTheCompanyAndOpensTheDashboard() throws Exception {
        startServer(COMPANY);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        assertEquals(3, db().getEmployeeDao().countOf());
        assertEquals(1, db().getTaskDao().countOf());
        assertEquals(1, db().getProjectDao().countOf());
        assertEquals(1, db().getCommentDao().countOf());
        assertEquals(1, db().getFilterDao().countOf());
        assertEquals(2, db().getSeverityDao().countOf());
        assertEquals(1, db().getChecklistItemDao().countOf());
        assertEquals(1, db().getNotificationDao().countOf());
        assertTrue(app().canCreateProject());
        assertTrue(app().getAutologin());
    }
}
