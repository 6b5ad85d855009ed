/*
 * Drives the login form and the dashboard's account menu under Robolectric against a stub API
 * server that serves a mutable company object. Most tests start that server with the shared
 * fixture and log in through the inherited login helper, which returns the opened dashboard. They
 * then check the local database, the saved preferences, the activities and services started or
 * stopped, and the server's own state. Results that arrive asynchronously are polled with waitFor
 * rather than asserted at once. A test stands for a change made on the server by editing the
 * company data before or after login.
 */
package ru.ixrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import ru.ixrerel.activities.EmployeeCardActivity;
import ru.ixrerel.activities.LoginActivity;
import ru.ixrerel.activities.MainDashboardActivity;
import ru.ixrerel.api.ApiProvider;
import ru.ixrerel.helpers.TimeUpdatedTimerHelper;
import ru.ixrerel.services.UpdateUnsavedResourcesService;
import stubserver.ApiServer;

/** Log in, the session and the account menu. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestCase {

    @Test
    public void loginLoadsTheCompanyAndOpensTheDashboard() throws Exception {
        startServer(COMPANY);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        // After a single login every table holds the fixture's records: three employees, two
        // severities and one of each other kind. A sync step that is skipped or repeated changes
        // one of these counts.
        assertEquals(3, db().getEmployeeDao().countOf());
        assertEquals(1, db().getTaskDao().countOf());
        assertEquals(1, db().getProjectDao().countOf());
        assertEquals(1, db().getCommentDao().countOf());
        assertEquals(1, db().getFilterDao().countOf());
        assertEquals(2, db().getSeverityDao().countOf());
        assertEquals(1, db().getChecklistItemDao().countOf());
        assertEquals(1, db().getNotificationDao().countOf());
        assertEquals(1, db().getApprovalDao().countOf());
        assertTrue(app().canCreateProject());
        assertTrue(app().getAutologin());
        // The dashboard rows, found by their captions, show counts taken from the stored data: one
        // urgent task and three employees, matching the employee table above.
        assertEquals("1", dashboardCount(dashboard, "Срочные"));
        assertEquals("3", dashboardCount(dashboard, "Сотрудники"));
    }

    @Test
    public void theFormRefusesAWrongPasswordAWrongPortAndAnEmptyAccount() throws Exception {
        startServer(COMPANY);
        // A null intent means no link is involved, so only the typed fields decide what the form
        // does.
        LoginActivity activity = start(LoginActivity.class, null);
        type(activity, "ivanov", "wrong", ACCOUNT);
        activity.findViewById(R.id.loginBtn).performClick();
        // A wrong password is only known once the server answers, so the test polls until an error
        // is shown before reading it.
        waitFor(() -> lastError() != null);
        assertEquals("Неверный пароль", lastError());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Clearing the recorded dialogs keeps the stale password message from satisfying the next
        // check.
        ShadowAlertDialog.reset();
        type(activity, "ivanov", "secret", "127.0.0.1:8081");
        activity.findViewById(R.id.loginBtn).performClick();
        // No wait is needed here, because the port is refused before any request; ApiProvider
        // still being uninitialized confirms that no API client was set up.
        assertEquals("Допустимы только порты 80 и 8080", lastError());
        assertFalse(ApiProvider.isInitialized());

        type(activity, "ivanov", "secret", "");
        // With an empty account the lost-password button shows an error and opens no page, as the
        // null next activity shows.
        activity.findViewById(R.id.lostBtn).performClick();
        assertEquals("Введите адрес аккаунта", lastError());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aOneTimeLinkLogsInWithItsKeyAndLeavesAutologinOff() throws Exception {
        startServer(COMPANY);
        ((ObjectNode) company.find("employees", 2)).put("OneTimeKey", "k123");
        // The second employee now has a one-time key on the server, and the VIEW link carries the
        // account, the login and that key as its path.
        final LoginActivity activity = start(LoginActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ixrerel://" + ACCOUNT + "/petrov/k123")));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainDashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("petrov", app().getSavedLogin());
        // Unlike the form login in the first test, a login by link leaves autologin off.
        assertFalse(app().getAutologin());
    }

    @Test
    public void autologinGoesStraightToTheDashboard() throws Exception {
        startServer(COMPANY);
        login("ivanov", "secret");
        // The earlier form login turned autologin on, so the new form forwards to the dashboard by
        // itself with nothing typed.
        final LoginActivity again = start(LoginActivity.class, null);
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(MainDashboardActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgotPasswordAndRegistrationOpenTheirPages() throws Exception {
        // The form opened with an error shows it once, not again on coming back from the browser.
        LoginActivity.intentActivity(app(), "Сеанс завершен");
        // The intent that intentActivity started is taken from the application and used to build
        // the form, so the form opens just as that call would open it, error message included.
        ActivityController<LoginActivity> form = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup();
        LoginActivity activity = form.get();
        assertEquals("Сеанс завершен", lastError());
        // The number of dialogs shown before leaving, compared after the form comes back to the
        // front.
        int shown = ShadowDialog.getShownDialogs().size();
        type(activity, "", "", "company.example");
        activity.findViewById(R.id.lostBtn).performClick();
        // The page address is built from the typed account. No server is started in this test
        // because only the intents the buttons fire are checked.
        assertEquals("http://company.example/m/password/remember/", shadowOf(activity).getNextStartedActivity().getDataString());
        // A full background-and-return cycle, as when coming back from the browser; showing the
        // error again would raise the dialog count.
        form.pause().stop().restart().start().resume();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        form.pause().stop().destroy();
        activity.findViewById(R.id.registration).performClick();
        Intent registration = shadowOf(activity).getNextStartedActivity();
        // Registration opens an outside page, and only the VIEW action and a non-null URI are
        // asserted.
        assertEquals(Intent.ACTION_VIEW, registration.getAction());
        assertNotNull(registration.getData());
    }

    @Test
    public void logoutStopsTheSyncClearsThePushIdAndShowsTheForm() throws Exception {
        startServer(COMPANY);
        ((ObjectNode) company.find("employees", 1)).put("RegId", "device-1");
        // The first employee is given a push id on the server before login, so the logout has one
        // to clear.
        final MainDashboardActivity dashboard = login("ivanov", "secret");
        dashboard.findViewById(R.id.button_dashboard_account).performClick();
        choose("Выйти");
        waitFor(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        // Logout first starts the dashboard again, and that new instance is what sends the user on
        // to the login form.
        MainDashboardActivity loggedOut = startNext(dashboard, MainDashboardActivity.class);
        assertEquals(LoginActivity.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app().getAutologin());
        // The push id is an empty string, not null, so the server's field was set rather than left
        // alone.
        assertEquals("", company.getRegId(1));
        // The service that logout stopped is the background sync service.
        assertEquals(UpdateUnsavedResourcesService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void refreshAllDataBringsTheServersChanges() throws Exception {
        startServer(COMPANY);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        // Task 11 is added after login, so only a fresh pull can bring it into the local table.
        company.add("tasks", task(11, "Новая задача"));
        dashboard.findViewById(R.id.button_dashboard_account).performClick();
        choose("Обновить все данные");
        waitFor(() -> db().getTaskDao().queryForId(11) != null);
        assertEquals("Новая задача", db().getTaskDao().queryForId(11).getName());
    }

    @Test
    public void soundAboutAndMyCard() throws Exception {
        startServer(COMPANY);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        dashboard.findViewById(R.id.button_dashboard_account).performClick();
        choose("Выключить звук");
        // The sound setting lives in the needWave preferences under need and defaults to true, so
        // false here means the menu item wrote it.
        assertFalse(app().getSharedPreferences("needWave", 0).getBoolean("need", true));
        dashboard.findViewById(R.id.button_dashboard_account).performClick();
        choose("О программе");
        // lastError reads the message of the shown dialog, which here is the about text.
        assertEquals("Ixrerel для Android, версия 1.0", lastError());
        dashboard.findViewById(R.id.button_dashboard_account).performClick();
        choose("Моя карточка");
        // This item opens the card of the logged-in employee, whose name the card displays.
        EmployeeCardActivity card = startNext(dashboard, EmployeeCardActivity.class);
        assertEquals("Иванов Иван", ((TextView) card.findViewById(R.id.employee_name)).getText().toString());
    }

    @Test
    public void thePeriodicRefreshBringsTheChangesSinceItsLastRunThatWorked() throws Exception {
        startServer(COMPANY);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        // Both change on the server two seconds before the timer's run.
        String before = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 2000));
        // One task is new and one existing task is renamed, so the run has to both insert and
        // update.
        company.add("tasks", task(11, "Задача с сервера")).put("TimeUpdated", before);
        company.find("tasks", 10).put("Name", "Отчет за год");
        company.find("tasks", 10).put("TimeUpdated", before);
        // run is called directly instead of waiting for the timer's period.
        new TimeUpdatedTimerHelper(dashboard).run();
        waitFor(() -> db().getTaskDao().queryForId(11) != null);
        waitFor(() -> "Отчет за год".equals(db().getTaskDao().queryForId(10).getName()));

        // A run that fails keeps the stamps, so the next one still brings a change made between
        // the last run that worked and the failed one.
        Date lastRun = new SimpleDateFormat("d MMM yyyy HH:mm:ss z", Locale.US).parse(
                app().getSharedPreferences("TaskList", 0).getString("TimeUpdated Employee/list", null));
        // The employee change is stamped one second after the saved stamp of the last successful
        // employee-list run. A run that asks for changes from that stamp on returns it.
        company.find("employees", 2).put("Position", "Старший менеджер");
        company.find("employees", 2).put("TimeUpdated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastRun.getTime() + 1000)));
        // Three seconds pass on the main looper, so the failing run below happens well after the
        // change's stamp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // With the server down the next run fails, and the sleep and idle let that failure finish
        // before the server comes back.
        server.stop();
        new TimeUpdatedTimerHelper(dashboard).run();
        Thread.sleep(1000);
        idle();
        // A new server on the same port with the same company data, the employee change included.
        server = new ApiServer(company);
        server.start(8080);
        new TimeUpdatedTimerHelper(dashboard).run();
        // The position arrives only if the failed run left the saved stamp where it was.
        waitFor(() -> "Старший менеджер".equals(db().getEmployeeDao().queryForId(2).getPositionName()));
    }

    /**
     * Fills the three login fields. setText replaces whatever an earlier call typed, so one
     * activity can be tried with several inputs.
     */
    private static void type(LoginActivity activity, String login, String password, String account) {
        ((TextView) activity.findViewById(R.id.loginTxt)).setText(login);
        ((TextView) activity.findViewById(R.id.passwordTxt)).setText(password);
        ((TextView) activity.findViewById(R.id.adresTxt)).setText(account);
    }
}
