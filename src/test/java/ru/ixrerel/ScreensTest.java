/*
 * Checks that each activity can be created from the intent its own static helper builds, with no
 * server running. setUp stores credentials and seeds the local database with one employee, one
 * task and one severity, so screens that read the current user or look up a record by id find
 * data. The test then starts the dashboard. For every later screen, the helper requests a start
 * from the dashboard and startNext brings up the activity that start asked for. Each helper call
 * must therefore come before the startNext that consumes it.
 */
package ru.ixrerel;




import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import ru.ixrerel.activities.BusinessActivity;
import ru.ixrerel.activities.EditDashboardActivity;
import ru.ixrerel.activities.EmployeeCardActivity;
import ru.ixrerel.activities.EmployeeEditActivity;
import ru.ixrerel.activities.EmployeesListActivity;
import ru.ixrerel.activities.FavoriteActivity;
import ru.ixrerel.activities.FileIxrerelAttacherActivity;
import ru.ixrerel.activities.ImageViewerActivity;
import ru.ixrerel.activities.LoginActivity;
import ru.ixrerel.activities.MainDashboardActivity;
import ru.ixrerel.activities.NotificationsActivity;
import ru.ixrerel.activities.SearchResultsActivity;
import ru.ixrerel.activities.TaskCardActivity;
import ru.ixrerel.activities.TaskCommentsActivity;
import ru.ixrerel.activities.TaskEditActivity;
import ru.ixrerel.activities.TaskFolder;
import ru.ixrerel.activities.TasksListActivity;
import ru.ixrerel.model.Employee;
import ru.ixrerel.model.Severity;
import ru.ixrerel.model.Task;
import ru.ixrerel.storage.DatabaseHelper;
import ru.ixrerel.storage.EmployeeDaoHelper;
import ru.ixrerel.storage.TaskProjectDaoHelper;

/** Every activity of the manifest opens with its usual extras. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestCase {

    @Before
    public void setUp() throws Exception {
        IxrerelApplication app = app();
        // Credentials are saved before any screen is started, so every screen later in the test
        // finds them already stored.
        app.saveCredentials("127.0.0.1:8080", "ivanov", "secret");
        DatabaseHelper helper = db();
        ObjectMapper json = new ObjectMapper();
        Employee me = new Employee();
        // Employee id 1 matches the Owner and Responsible ids of the task below, and it is the id
        // later passed to the employee card and edit screens.
        me.parseJson(json.readTree("{\"Id\":1,\"Name\":\"Иванов Иван\",\"Login\":\"ivanov\","
                + "\"Phones\":[{\"Type\":\"mobile\",\"Number\":\"+7 900 1112233\"}]}"));
        EmployeeDaoHelper.createEmployee(helper, me);
        Task task = new Task();
        // Task id 10 is the id the card, comments and edit screens are opened with. The Severity
        // field is an empty string, and the one named severity is stored separately below.
        task.parseJson(json.readTree("{\"Id\":10,\"Name\":\"Отчет\",\"Status\":\"assigned\",\"Severity\":\"\","
                + "\"Owner\":{\"Id\":1,\"Name\":\"Иванов Иван\"},\"Responsible\":{\"Id\":1,\"Name\":\"Иванов Иван\"},"
                + "\"Activity\":\"2026-12-01 10:00:00\",\"Tags\":[{\"Id\":3,\"Name\":\"отчеты\"}]}"));
        TaskProjectDaoHelper.createTask(helper, task, null);
        Severity severity = new Severity();
        severity.parseJson(json.readTree("{\"Id\":1,\"Name\":\"Обычная\"}"));
        // The severity is written straight through its DAO, so screens that offer severities have
        // a stored row to show.
        helper.getSeverityDao().create(severity);
    }

    @Test
    public void everyScreenOpens() {
        start(LoginActivity.class, null);
        MainDashboardActivity dashboard = start(MainDashboardActivity.class, null);
        // The helper only asks the dashboard to start the screen; startNext builds that requested
        // activity and returns it.
        EditDashboardActivity.intentActivity(dashboard);
        startNext(dashboard, EditDashboardActivity.class);
        TasksListActivity.intentActivity(dashboard, TaskFolder.ALL);
        startNext(dashboard, TasksListActivity.class);
        TaskCardActivity.intentActivity(dashboard, 10, false, R.string.back, false);
        startNext(dashboard, TaskCardActivity.class);
        TaskCommentsActivity.intentActivity(dashboard, 10, false, R.string.back, false);
        startNext(dashboard, TaskCommentsActivity.class);
        TaskEditActivity.intentActivity(dashboard, 10, false);
        startNext(dashboard, TaskEditActivity.class);
        // The overload without a task id is exercised as well as the one for task 10.
        TaskEditActivity.intentActivity(dashboard);
        startNext(dashboard, TaskEditActivity.class);
        EmployeesListActivity.intentActivity(dashboard);
        startNext(dashboard, EmployeesListActivity.class);
        EmployeeCardActivity.intentActivity(dashboard, 1, R.string.back, false);
        startNext(dashboard, EmployeeCardActivity.class);
        EmployeeEditActivity.intentActivity(dashboard, 1);
        startNext(dashboard, EmployeeEditActivity.class);
        NotificationsActivity.intentActivity(dashboard);
        startNext(dashboard, NotificationsActivity.class);
        FavoriteActivity.intentActivity(dashboard);
        startNext(dashboard, FavoriteActivity.class);
        SearchResultsActivity.intentActivity(dashboard, true, true, true, true, "отчет");
        startNext(dashboard, SearchResultsActivity.class);
        BusinessActivity.intentActivity(dashboard);
        startNext(dashboard, BusinessActivity.class);
        ImageViewerActivity.intentActivity(dashboard, "https://127.0.0.1:8080/photo.png");
        startNext(dashboard, ImageViewerActivity.class);
        // Only the opening of the for-result screen is checked here; no result is read back.
        FileIxrerelAttacherActivity.intentActivityForResult(dashboard, 1);
        startNext(dashboard, FileIxrerelAttacherActivity.class);
    }
}
