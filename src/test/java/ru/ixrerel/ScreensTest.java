package ru.ixrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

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
public class ScreensTest {

    private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        IxrerelApplication app = (IxrerelApplication) RuntimeEnvironment.getApplication();
        app.saveCredentials("127.0.0.1:8080", "ivanov", "secret");
        DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        ObjectMapper json = new ObjectMapper();
        Employee me = new Employee();
        me.parseJson(json.readTree("{\"Id\":1,\"Name\":\"Иванов Иван\",\"Login\":\"ivanov\","
                + "\"Phones\":[{\"Type\":\"mobile\",\"Number\":\"+7 900 1112233\"}]}"));
        EmployeeDaoHelper.createEmployee(helper, me);
        Task task = new Task();
        task.parseJson(json.readTree("{\"Id\":10,\"Name\":\"Отчет\",\"Status\":\"assigned\",\"Severity\":\"\","
                + "\"Owner\":{\"Id\":1,\"Name\":\"Иванов Иван\"},\"Responsible\":{\"Id\":1,\"Name\":\"Иванов Иван\"},"
                + "\"Activity\":\"2026-12-01 10:00:00\",\"Tags\":[{\"Id\":3,\"Name\":\"отчеты\"}]}"));
        TaskProjectDaoHelper.createTask(helper, task, null);
        Severity severity = new Severity();
        severity.parseJson(json.readTree("{\"Id\":1,\"Name\":\"Обычная\"}"));
        helper.getSeverityDao().create(severity);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        OpenHelperManager.releaseHelper();
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent == null ? new Intent(RuntimeEnvironment.getApplication(), cls) : intent);
        controller.setup();
        controllers.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private Intent next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void everyScreenOpens() {
        start(LoginActivity.class, null);
        MainDashboardActivity dashboard = start(MainDashboardActivity.class, null);
        EditDashboardActivity.intentActivity(dashboard);
        start(EditDashboardActivity.class, next(dashboard));
        TasksListActivity.intentActivity(dashboard, TaskFolder.ALL);
        start(TasksListActivity.class, next(dashboard));
        TaskCardActivity.intentActivity(dashboard, 10, false, R.string.back, false);
        start(TaskCardActivity.class, next(dashboard));
        TaskCommentsActivity.intentActivity(dashboard, 10, false, R.string.back, false);
        start(TaskCommentsActivity.class, next(dashboard));
        TaskEditActivity.intentActivity(dashboard, 10, false);
        start(TaskEditActivity.class, next(dashboard));
        TaskEditActivity.intentActivity(dashboard);
        start(TaskEditActivity.class, next(dashboard));
        EmployeesListActivity.intentActivity(dashboard);
        start(EmployeesListActivity.class, next(dashboard));
        EmployeeCardActivity.intentActivity(dashboard, 1, R.string.back, false);
        start(EmployeeCardActivity.class, next(dashboard));
        EmployeeEditActivity.intentActivity(dashboard, 1);
        start(EmployeeEditActivity.class, next(dashboard));
        NotificationsActivity.intentActivity(dashboard);
        start(NotificationsActivity.class, next(dashboard));
        FavoriteActivity.intentActivity(dashboard);
        start(FavoriteActivity.class, next(dashboard));
        SearchResultsActivity.intentActivity(dashboard, true, true, true, true, "отчет");
        start(SearchResultsActivity.class, next(dashboard));
        BusinessActivity.intentActivity(dashboard);
        start(BusinessActivity.class, next(dashboard));
        ImageViewerActivity.intentActivity(dashboard, "https://127.0.0.1:8080/photo.png");
        start(ImageViewerActivity.class, next(dashboard));
        FileIxrerelAttacherActivity.intentActivityForResult(dashboard, 1);
        start(FileIxrerelAttacherActivity.class, next(dashboard));
        assertEquals(17, controllers.size());
    }
}
