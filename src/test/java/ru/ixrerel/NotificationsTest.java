/*
 * Exercises the notification list, approvals and push handling against the stub server. Tests log
 * in, may add comments and notifications to the server's company data, open the notification
 * screen from the dashboard and read its rows through the adapter. Pushes are delivered by
 * building the C2DM service with a RECEIVE intent, and the posted system notifications are read
 * from the shadow NotificationManager. Effects on the server, such as notifications removed when
 * read or the stored push id, are polled with waitFor because they arrive asynchronously.
 */
package ru.ixrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.ixrerel.activities.EmployeeCardActivity;
import ru.ixrerel.activities.LoginActivity;
import ru.ixrerel.activities.MainDashboardActivity;
import ru.ixrerel.activities.NotificationsActivity;
import ru.ixrerel.activities.TaskCardActivity;
import ru.ixrerel.activities.TaskCommentsActivity;
import ru.ixrerel.c2dm.C2dmReceiver;

/** Notifications, approvals and push messages. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AppTestCase {
    /** A second comment on the report, and a notification about an employee. */
    private void moreNotifications() throws Exception {
        // Comment 101 joins the one already on task 10, and notification 201 points at it, so the
        // report has two comment notifications. Notification 202, about employee 3, is the newest.
        company.add("comments", node("{'Id':101,'Text':'Жду цифры','Author':2,'SubjectType':'task','SubjectId':10,"
                + "'TimeCreated':'2026-12-03 10:00:00'}"));
        company.add("notifications", node("{'Id':201,'Subject':{'Id':101,'Name':'','Type':'comment'},"
                + "'Content':{'Subject':{'Id':10,'Name':'Отчет за квартал','Type':'task'},'Text':'Жду цифры',"
                + "'Author':{'Id':2,'Name':'Петров Петр'}},'TimeCreated':'2026-12-03 10:00:00'}"));
        company.add("notifications", node("{'Id':202,'Subject':{'Id':3,'Name':'Сидорова Анна','Type':'employee'},"
                + "'Content':'Новый сотрудник','TimeCreated':'2026-12-04 10:00:00'}"));
    }

    private NotificationsActivity open(MainDashboardActivity dashboard) {
        // intentActivity starts the screen from the dashboard, and startNext turns that pending
        // start into the running activity.
        NotificationsActivity.intentActivity(dashboard);
        return startNext(dashboard, NotificationsActivity.class);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built afresh, and its title and counter are joined by a space, so a row
            // with an empty counter ends in a trailing space, as in the expected strings.
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.notification_title)).getText()
                    + " " + ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.notification_counter)).getText());
        }
        return titles;
    }

    private List<Integer> serverNotifications() {
        List<Integer> ids = new ArrayList<Integer>();
        // Ids of the notifications the server still holds; one drops out once the app has marked
        // it read.
        for (org.codehaus.jackson.JsonNode n : company.getAll("notifications")) ids.add(n.get("Id").getIntValue());
        return ids;
    }

    @Test
    public void notificationsAndApprovalsAreListedNewestFirstAndFiltered() throws Exception {
        startServer(COMPANY);
        moreNotifications();
        NotificationsActivity notifications = open(login("ivanov", "secret"));
        ListView list = (ListView) notifications.findViewById(R.id.list);
        // Newest first (the approval of the report is as new as the report); the two comments on
        // the report collapse into one row counting them.
        assertEquals("[Задача , Сотрудник , Отчет за квартал 2]", titles(list).toString());
        // The notifications filter drops the approval row, the requests filter keeps only that
        // row, and cancelling the filter brings back all three.
        menu(notifications, "Все уведомления");
        assertEquals("[Сотрудник , Отчет за квартал 2]", titles(list).toString());
        menu(notifications, "Все запросы");
        assertEquals("[Задача ]", titles(list).toString());
        menu(notifications, "Отменить фильтр");
        assertEquals(3, list.getCount());
        // Checking the collapsed row hides the comment it shows; the other one stays.
        ((CheckBox) list.getAdapter().getView(2, null, list).findViewById(R.id.notification_mark_read)).setChecked(true);
        // The report row stays, but its counter is now empty because only one comment is left.
        assertEquals("[Задача , Сотрудник , Отчет за квартал ]", titles(list).toString());
    }

    @Test
    public void tappingARowMarksItReadAndOpensItsObject() throws Exception {
        startServer(COMPANY);
        moreNotifications();
        NotificationsActivity notifications = open(login("ivanov", "secret"));
        ListView list = (ListView) notifications.findViewById(R.id.list);
        // Row 1 is the employee notification, and idle lets the click's work run before the card
        // is looked for.
        list.performItemClick(null, 1, 1);
        idle();
        EmployeeCardActivity card = startNext(notifications, EmployeeCardActivity.class);
        assertEquals("Сидорова Анна", ((TextView) card.findViewById(R.id.employee_name)).getText().toString());
        // The tap also marks 202 read on the server, which removes it from the server's list.
        waitFor(() -> !serverNotifications().contains(202));

        // Row 0 is the approval for the report.
        list.performItemClick(null, 0, 0);
        idle();
        // The report waits for ivanov to accept it, so its card opens.
        startNext(notifications, TaskCardActivity.class);
    }

    @Test
    public void checkedRowsHideAndAreSentOnRefreshAndMarkAboveMarksTheRest() throws Exception {
        startServer(COMPANY);
        company.add("notifications", node("{'Id':202,'Subject':{'Id':3,'Name':'Сидорова Анна','Type':'employee'},"
                + "'Content':'Новый сотрудник','TimeCreated':'2026-12-04 10:00:00'}"));
        final NotificationsActivity notifications = open(login("ivanov", "secret"));
        final ListView list = (ListView) notifications.findViewById(R.id.list);
        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.notification_mark_read)).setChecked(true);
        // With 202 added there were three rows, and the checked one is hidden locally at once. The
        // server keeps it until a refresh sends the check.
        assertEquals(2, list.getCount());
        assertTrue(serverNotifications().contains(202));
        // The refresh is what sends the checked ids to the server.
        menu(notifications, "Обновить");
        waitFor(() -> !serverNotifications().contains(202));

        // The first view in the screen with the mark-read id is the one above the rows, and
        // clicking it marks every remaining notification, which empties the server's list.
        notifications.findViewById(R.id.notification_mark_read).performClick();
        waitFor(() -> serverNotifications().isEmpty());
    }

    @Test
    public void refreshBringsNewNotifications() throws Exception {
        startServer(COMPANY);
        final NotificationsActivity notifications = open(login("ivanov", "secret"));
        company.add("notifications", node("{'Id':202,'Subject':{'Id':3,'Name':'Сидорова Анна','Type':'employee'},"
                + "'Content':'Новый сотрудник','TimeCreated':'2026-12-04 10:00:00'}"));
        menu(notifications, "Обновить");
        final ListView list = (ListView) notifications.findViewById(R.id.list);
        // The fixture alone gives two rows, so three means the refresh fetched the new one.
        waitFor(() -> list.getCount() == 3);
    }

    @Test
    public void pushIsRegisteredThroughTheServiceAndSwitchedOffAndOn() throws Exception {
        startServer(COMPANY);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        // Login started a C2DM registration request, and that same intent is fed to the service to
        // run the registration.
        Intent registration = nextService("com.google.android.c2dm.intent.REGISTRATION");
        Robolectric.buildService(C2dmReceiver.class, registration).create().startCommand(0, 1);
        // Polls until the server holds a push id with the GCM: prefix for employee 1.
        waitFor(() -> company.getRegId(1) != null && company.getRegId(1).startsWith("GCM:"));
        // Kept to show that switching push back on restores the same id.
        String regId = company.getRegId(1);

        dashboard.findViewById(R.id.button_dashboard_account).performClick();
        choose("Выключить push-уведомления");
        // Switching off empties the server's id and clears the saved flag.
        waitFor(() -> "".equals(company.getRegId(1)));
        assertFalse(app().getC2dmEnabled());
        dashboard.findViewById(R.id.button_dashboard_account).performClick();
        choose("Включить push-уведомления");
        waitFor(() -> regId.equals(company.getRegId(1)));
        assertTrue(app().getC2dmEnabled());
    }

    @Test
    public void aPushLoadsItsSubjectPostsANotificationAndOpensIt() throws Exception {
        startServer(COMPANY);
        login("ivanov", "secret");
        // Comment 10 shares its id with the task it is on.
        company.add("comments", node("{'Id':10,'Text':'Посмотри отчет','Author':2,'SubjectType':'task','SubjectId':10}"));
        // Comment 151 is by employee 1, the logged-in user, and is on a project.
        company.add("comments", node("{'Id':151,'Text':'Мой ответ','Author':1,'SubjectType':'project','SubjectId':20}"));
        final NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        push("151", "Иванов: Мой ответ", null);
        push("10", "Петров: Посмотри отчет", null);
        // Waits for both the stored comment and a posted notification, since loading and posting
        // finish after push returns.
        waitFor(() -> db().getCommentDao().idExists(10) && !shadowOf(manager).getAllNotifications().isEmpty());
        // The user's own comment posts nothing, and the task stays.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Петров: Посмотри отчет", posted.tickerText.toString());
        assertTrue(db().getTaskDao().idExists(10));

        // With autologin on, sending the notification's PendingIntent opens the comments screen
        // directly.
        posted.contentIntent.send();
        idle();
        assertEquals(TaskCommentsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // With autologin off, the same intent goes through the login form and carries the subject
        // type as an extra.
        app().setAutologin(false);
        posted.contentIntent.send();
        idle();
        Intent login = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("comment", login.getStringExtra("subject_type"));
    }

    @Test
    public void aPushAboutANewNotificationIsPostedAndOneAboutAHeldOneIsNot() throws Exception {
        startServer(COMPANY);
        login("ivanov", "secret");
        moreNotifications();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The push for comment 101 names notification 201, which the app has not held before.
        push("101", "Петров: Жду цифры", "201");
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        // 200 was held since the login: its push would replace the one posted.
        push("100", "Петров: Когда будет готово?", "200");
        // idle runs the pending work, so a wrongly posted second notification would be counted.
        idle();
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals("Петров: Жду цифры", shadowOf(manager).getAllNotifications().get(0).tickerText.toString());
    }

    /**
     * The push service's RECEIVE message about a comment, delivered to the app's C2DM service;
     * with the id of the notification about it, if there is one.
     */
    private void push(String commentId, String message, String notificationId) throws Exception {
        // The message extra becomes the ticker text; the notification id may be null when a
        // comment has no notification.
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE");
        receive.putExtra("message", message);
        receive.putExtra("informer_notification_id", notificationId);
        receive.putExtra("subject_id", commentId);
        receive.putExtra("subject_class", "Comment");
        // The service is created and given a single start command with flags 0 and start id 1.
        Robolectric.buildService(C2dmReceiver.class, receive).create().startCommand(0, 1);
        // A short sleep lets the service's background work get going; callers still poll or idle
        // for its results.
        Thread.sleep(300);
    }

    private Intent nextService(String action) {
        // Drains the queue of started services until the action matches. Intents passed over are
        // consumed, so a later search will not see them.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (action.equals(intent.getAction())) return intent;
        }
        // Running out of queued services fails the test.
        throw new AssertionError("no " + action);
    }
}
