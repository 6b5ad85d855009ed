/*
 * Checks the task list screen in several folders, the comment feed and the task card, each against
 * the stub server and the local database. The folders covered are all tasks, projects, finished
 * items, a saved filter, one employee's tasks and the chooser mode. Tests add tasks to the
 * server's company data before login, open a list through its intent helper, and find rows by text
 * with positionOf or click. They poll with waitFor wherever loading runs in the background. settle
 * lets a second of waiting pass so background reloads can be counted. Stopping and restarting the
 * server on the same port shows how a refresh reports failure.
 */
package ru.ixrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ru.ixrerel.activities.MainDashboardActivity;
import ru.ixrerel.activities.TaskCardActivity;
import ru.ixrerel.activities.TaskCommentsActivity;
import ru.ixrerel.activities.TaskFolder;
import ru.ixrerel.activities.TasksListActivity;
import ru.ixrerel.helpers.BaseTaskTimerHelper;
import ru.ixrerel.model.Task;
import stubserver.ApiServer;

/** Task and project lists, the comment feed and the card. */
@RunWith(RobolectricTestRunner.class)
public class TaskListsAndCardTest extends AppTestCase {

    /**
     * Opens the folder from the given activity and returns the list activity that start produced.
     */
    private TasksListActivity open(Activity from, TaskFolder folder) {
        TasksListActivity.intentActivity(from, folder);
        return startNext(from, TasksListActivity.class);
    }

    /**
     * The list screens, the comment feed and the tags dialog all use the R.id.list view id.
     */
    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.list);
    }

    @Test
    public void aFolderListsItsTasksPageByPageAndLoadsTheirRights() throws Exception {
        startServer(COMPANY);
        // Twenty-four added tasks plus the company's task 10 make the 25 rows awaited below.
        for (int i = 1; i <= 24; i++) {
            company.add("tasks", task(1000 + i, "Задача " + i));
        }
        MainDashboardActivity dashboard = login("ivanov", "secret");
        final TasksListActivity tasks = open(dashboard, TaskFolder.ALL);
        // Steps of 20: the second one appears too.
        waitFor(() -> list(tasks).getCount() == 25);
        // The last added task must be among the rows, so the later page really arrived.
        positionOf(list(tasks), "Задача 24");
        // Rights arrive after the rows. An added task gains edit, while task 10 has accept but not
        // edit under the COMPANY data.
        waitFor(() -> db().getTaskDao().queryForId(1001).hasRight("act_edit"));
        assertTrue(db().getTaskDao().queryForId(10).hasRight("act_accept_task"));
        assertFalse(db().getTaskDao().queryForId(10).hasRight("act_edit"));

        TasksListActivity projects = open(dashboard, TaskFolder.PROJECTS);
        assertEquals(1, list(projects).getCount());
        positionOf(list(projects), "Сайт");
    }

    @Test
    public void theCompletedFolderLoadsFinishedTasksAndProjectsFromTheServer() throws Exception {
        startServer(COMPANY);
        // add returns the stored node, so put changes the server's own copy.
        company.add("tasks", task(11, "Сдана")).put("Status", "completed");
        company.add("tasks", task(12, "Отменена")).put("Status", "cancelled");
        company.add("projects", task(21, "Старый сайт")).put("Status", "completed");
        MainDashboardActivity dashboard = login("ivanov", "secret");
        // Before the finished folder has loaded anything, the dashboard shows a finished count of
        // 0.
        assertEquals("0", dashboardCount(dashboard, "Завершенные"));
        final TasksListActivity finished = open(dashboard, TaskFolder.FINISHED);
        // Two finished tasks are listed, while the completed project is checked only in the local
        // database.
        waitFor(() -> list(finished).getCount() == 2);
        positionOf(list(finished), "Сдана");
        positionOf(list(finished), "Отменена");
        assertEquals("completed", db().getProjectDao().queryForId(21).getStatus());
        // A freshly started dashboard now reports 2 in the finished count.
        assertEquals("2", dashboardCount(start(MainDashboardActivity.class, null), "Завершенные"));
    }

    @Test
    public void rowsStandUnderTheirDeadlineHeaders() throws Exception {
        startServer(COMPANY);
        // A past deadline places this task under the overdue header.
        company.add("tasks", task(11, "Просроченная")).put("Deadline", "2026-01-01 10:00:00");
        company.add("tasks", task(12, "Сегодняшняя"));
        MainDashboardActivity dashboard = login("ivanov", "secret");
        // The responsible is changed only in the local row after the login sync, so the list
        // builds the row from this edited copy.
        Task today = db().getTaskDao().queryForId(12);
        today.setResponsibleId(2);
        today.setResponsibleName("");
        db().getTaskDao().update(today);
        ListView rows = list(open(dashboard, TaskFolder.ALL));
        assertEquals(3, rows.getCount());
        // Without a responsible's name, the owner's stands alone.
        View todays = rows.getAdapter().getView(positionOf(rows, "Сегодняшняя"), null, rows);
        assertEquals("Я", ((TextView) todays.findViewById(R.id.task_responsible_and_owner)).getText().toString());
        Set<String> headers = new HashSet<String>();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            // Only rows showing their header contribute, and the set keeps each label once however
            // many rows show it.
            if (row.findViewById(R.id.section_header).getVisibility() == View.VISIBLE) {
                headers.add(((TextView) row.findViewById(R.id.section_header_text)).getText().toString());
            }
        }
        // Three rows fall under three headers: overdue, today and the rest.
        assertEquals(new HashSet<String>(Arrays.asList("Просрочено", "Сегодня", "Остальные")), headers);
    }

    /** Runs the main looper for a second. */
    private void settle() throws Exception {
        // The end time is fixed once, and waitFor keeps polling until one second of wall time has
        // passed.
        final long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void aSavedFilterListsTheTasksTheServerGaveIt() throws Exception {
        startServer(COMPANY);
        company.add("tasks", task(11, "Другая задача"));
        MainDashboardActivity dashboard = login("ivanov", "secret");
        // The filter folder takes the saved filter's key. The server gives only task 10 for it,
        // not the added task 11.
        TasksListActivity.intentActivity(dashboard, TaskFolder.FILTER, "mine");
        TasksListActivity filtered = startNext(dashboard, TasksListActivity.class);
        assertEquals(1, list(filtered).getCount());
        positionOf(list(filtered), "Отчет за квартал");
    }

    @Test
    public void anEmployeesTasksAreThoseTheyTakePartInAndTheListThenRests() throws Exception {
        startServer(COMPANY);
        company.add("tasks", task(11, "Не Петрова"));
        MainDashboardActivity dashboard = login("ivanov", "secret");
        // The int overload opens the task list of employee 2.
        TasksListActivity.intentActivity(dashboard, 2);
        TasksListActivity petrovs = startNext(dashboard, TasksListActivity.class);
        assertEquals(1, list(petrovs).getCount());
        positionOf(list(petrovs), "Отчет за квартал");
        // One of the two stored tasks is listed: the list reloads once with the rights and rests.
        settle();
        // The rights requests are counted after one second, and a second pause must add none, so
        // the list has stopped reloading.
        int rounds = company.calls("Task/availableActionsForList");
        settle();
        assertEquals(rounds, company.calls("Task/availableActionsForList"));
    }

    @Test
    public void theTagFilterNarrowsTheListAndTheViewCollapses() throws Exception {
        startServer(COMPANY);
        // The added task has no tags, so checking the first tag in the dialog leaves only task 10.
        company.add("tasks", task(11, "Без меток"));
        MainDashboardActivity dashboard = login("ivanov", "secret");
        TasksListActivity tasks = open(dashboard, TaskFolder.ALL);
        assertEquals(2, list(tasks).getCount());
        menu(tasks, "Метки");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView tags = (ListView) dialog.findViewById(R.id.list);
        // A user's touch: down and up on the tag's box.
        CheckBox box = (CheckBox) tags.getChildAt(0).findViewById(R.id.checkBox);
        // Real touch events go through the box's own handler, as a finger would; the event lands
        // at (1,1), inside its bounds.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        assertTrue(box.isChecked());
        // The dialog's button applies the checked tags to the list.
        dialog.findViewById(R.id.button).performClick();
        idle();
        assertEquals(1, list(tasks).getCount());
        positionOf(list(tasks), "Отчет за квартал");
        menu(tasks, "Отменить фильтр");
        assertEquals(2, list(tasks).getCount());

        // The full or brief row setting is kept on the application and is full when this test
        // starts.
        assertTrue(app().getTasksFullView());
        menu(tasks, "Кратко");
        assertFalse(app().getTasksFullView());
        menu(tasks, "Подробно");
        assertTrue(app().getTasksFullView());
    }

    @Test
    public void aRowOpensTheFeedLoadingItsCommentsAndAChooserReturnsTheRow() throws Exception {
        startServer(COMPANY);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        Task task = db().getTaskDao().queryForId(10);
        // Marking comments as not loaded makes the feed fetch them from the server when it opens.
        task.setCommentsLoaded(false);
        db().getTaskDao().update(task);
        // Comment 101 is tied to task 10 through SubjectType and SubjectId.
        ObjectNode comment = (ObjectNode) new org.codehaus.jackson.map.ObjectMapper().readTree(
                "{\"Id\":101,\"Text\":\"Цифры готовы\",\"Author\":2,\"SubjectType\":\"task\",\"SubjectId\":10}");
        company.add("comments", comment);
        final TasksListActivity tasks = open(dashboard, TaskFolder.ALL);
        click(list(tasks), "Отчет за квартал");
        // The feed is started in the background after the click, so the test waits until a start
        // is queued.
        waitFor(() -> shadowOf(tasks).peekNextStartedActivity() != null);
        TaskCommentsActivity feed = startNext(tasks, TaskCommentsActivity.class);
        assertNotNull(db().getCommentDao().queryForId(101));
        assertEquals("Отчет за квартал", ((TextView) feed.findViewById(R.id.task_name)).getText().toString());
        positionOf(list(feed), "Цифры готовы");
        // The second expected comment text comes from the COMPANY data, so the feed shows both the
        // stored and the added comment.
        positionOf(list(feed), "Когда будет готово?");

        TasksListActivity.intentActivityAsChooser(dashboard, 7, Arrays.asList(10), Arrays.asList(20));
        final TasksListActivity chooser = startNext(dashboard, TasksListActivity.class);
        // Clicking a row in chooser mode finishes the list and returns the row's id, name and
        // project flag as result extras.
        click(list(chooser), "Сайт");
        waitFor(chooser::isFinishing);
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(20, result.getIntExtra("TASK_ID", 0));
        assertEquals("Сайт", result.getStringExtra("TASK_NAME"));
        assertTrue(result.getBooleanExtra("IS_PROJECT", false));
    }

    @Test
    public void theCardShowsTheTaskWithItsActionsAndSwitchesToComments() throws Exception {
        startServer(COMPANY);
        ObjectNode subtask = task(11, "Подзадача отчета");
        subtask.put("SuperTask", 10);
        company.add("tasks", subtask);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        TaskCardActivity.intentActivity(dashboard, 10, false, R.string.back, false);
        final TaskCardActivity card = startNext(dashboard, TaskCardActivity.class);
        // The accept button appearing shows the rights have loaded. Reject is offered, but
        // accepting the work is not.
        waitFor(() -> card.findViewById(R.id.button_accept_task) != null);
        assertEquals("Отчет за квартал", text(card, R.id.textview_task_name));
        assertEquals("Назначена", text(card, R.id.task_status_text));
        assertEquals("Сайт", text(card, R.id.superobject_name));
        assertNotNull(findText(card.findViewById(R.id.task_brief_tags), "финансы"));
        assertNotNull(findText(card.findViewById(R.id.subtasks_layout), "Подзадача отчета"));
        assertNotNull(card.findViewById(R.id.button_reject_task));
        assertNull(card.findViewById(R.id.button_accept_work));

        company.find("tasks", 10).put("Name", "Отчет за год");
        // Each run shows what is stored, then fetches from the server for the next one.
        new BaseTaskTimerHelper(card).run();
        // The first run's fetch updates the stored row, and the second run shows that stored row
        // on the card.
        waitFor(() -> "Отчет за год".equals(db().getTaskDao().queryForId(10).getName()));
        new BaseTaskTimerHelper(card).run();
        idle();
        assertEquals("Отчет за год", text(card, R.id.textview_task_name));

        // The left selector button switches from the card to the comment feed.
        card.findViewById(R.id.selector_left_button).performClick();
        startNext(card, TaskCommentsActivity.class);
    }

    @Test
    public void refreshingATaskBringsItsChangesOrClosesItWhenDeleted() throws Exception {
        startServer(COMPANY);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        TaskCommentsActivity.intentActivity(dashboard, 10, false, R.string.back, false);
        final TaskCommentsActivity feed = startNext(dashboard, TaskCommentsActivity.class);
        company.find("tasks", 10).put("Statement", "Собрать цифры за год");
        // Refresh on the feed pulls the changed statement into the local row.
        menu(feed, "Обновить");
        waitFor(() -> "Собрать цифры за год".equals(db().getTaskDao().queryForId(10).getStatement()));
        feed.finish();

        TaskCardActivity.intentActivity(dashboard, 10, false, R.string.back, false);
        final TaskCardActivity card = startNext(dashboard, TaskCardActivity.class);
        // Without the server, the refresh says so and the card stays.
        server.stop();
        menu(card, "Обновить");
        waitFor(() -> lastError() != null);
        // A failed refresh leaves the card open.
        assertFalse(card.isFinishing());
        server = new ApiServer(company);
        server.start(8080);
        // With the task gone from the server, a refresh deletes the local row and closes the card.
        company.remove("tasks", company.find("tasks", 10));
        menu(card, "Обновить");
        waitFor(() -> db().getTaskDao().queryForId(10) == null);
        waitFor(card::isFinishing);
    }

    /**
     * Reads a view's text as a String so it can be compared with assertEquals.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
