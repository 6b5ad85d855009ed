/*
 * Drives the task and project screens against the stub API server loaded with the COMPANY data.
 * Each test then checks both what the server's in-memory company holds and what the local database
 * stored. A test logs in and walks the UI by clicking views, picking rows from list screens the
 * form starts, and choosing dialog or menu entries. It uses waitFor wherever a request or database
 * update runs in the background. The private helpers open the edit form from the dashboard menu,
 * open a task card by id, set text on a view, and find a server task by name. Several tests first
 * rewrite the company data, such as making user 1 the owner, so the synced task carries the rights
 * the test waits for.
 */
package ru.ixrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.ixrerel.activities.DatePickerHelper;
import ru.ixrerel.activities.EmployeesListActivity;
import ru.ixrerel.activities.MainDashboardActivity;
import ru.ixrerel.activities.TaskCardActivity;
import ru.ixrerel.activities.TaskEditActivity;
import ru.ixrerel.activities.TaskFolder;
import ru.ixrerel.activities.TasksListActivity;
import ru.ixrerel.model.Approval;
import stubserver.ApiServer;

/** Creating, editing and acting on tasks and projects. */
@RunWith(RobolectricTestRunner.class)
public class TaskEditingTest extends AppTestCase {

    /**
     * Sets the text directly on the view, without key events, so only the view's stored text
     * changes.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Scans every task the stub server holds and returns the first whose Name equals the given
     * one. Using path rather than get means a node without a Name yields a null text, which equals
     * never matches.
     */
    private JsonNode serverTask(String name) {
        for (JsonNode task : company.getAll("tasks")) {
            if (name.equals(task.path("Name").getTextValue())) {
                return task;
            }
        }
        // Callers call get on the result directly, so a task the save never created ends the test
        // with a NullPointerException rather than an assertion message.
        return null;
    }

    private TaskEditActivity newTask(MainDashboardActivity dashboard) {
        // The dashboard menu entry starts the edit form, and startNext returns the activity that
        // entry started.
        menu(dashboard, "Создать задачу");
        return startNext(dashboard, TaskEditActivity.class);
    }

    private TaskCardActivity card(Activity from, int id) {
        // Opens task id on its card from any activity, with the same flags and back label in every
        // test.
        TaskCardActivity.intentActivity(from, id, false, R.string.back, false);
        return startNext(from, TaskCardActivity.class);
    }

    @Test
    public void aNewTaskNeedsANameAndAResponsibleAndIsCreatedWithItsPeople() throws Exception {
        startServer(COMPANY);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        final TaskEditActivity edit = newTask(dashboard);
        // Saving an empty form must be refused with an error naming both missing fields, the task
        // name and the responsible.
        edit.findViewById(R.id.saveButton).performClick();
        assertTrue(lastError().contains("Задача"));
        assertTrue(lastError().contains("Ответственный"));

        type(edit, R.id.taskName, "Подготовить договор");
        type(edit, R.id.taskStatement, "Для нового клиента");
        // Clicking the executor field starts an employee list; pick selects a row by name and
        // hands it back to the form. The assertions below expect the three picks to be sent as
        // responsible 2, executors [3] and auditors [1].
        edit.findViewById(R.id.executor).performClick();
        pick(edit, EmployeesListActivity.class, "Петров Петр");
        edit.findViewById(R.id.coexecutorPlusButton).performClick();
        pick(edit, EmployeesListActivity.class, "Сидорова Анна");
        edit.findViewById(R.id.auditorPlusButton).performClick();
        pick(edit, EmployeesListActivity.class, "Иванов Иван");
        ((CheckBox) edit.findViewById(R.id.deadlineInFireCheckbox)).setChecked(true);
        // The deadline is set on the two picker buttons in one call, with no dialog opened.
        DatePickerHelper.setDateTime(edit, (Button) edit.findViewById(R.id.deadlineDatePickerButton),
                (Button) edit.findViewById(R.id.deadlineTimePickerButton), new GregorianCalendar(2027, Calendar.JANUARY, 15, 12, 0).getTime());
        edit.findViewById(R.id.saveButton).performClick();
        // The assertions read the server right after this wait, so they rely on the form finishing
        // only once the save has reached it.
        waitFor(edit::isFinishing);

        JsonNode created = serverTask("Подготовить договор");
        assertEquals("Для нового клиента", created.get("Statement").getTextValue());
        assertEquals(2, created.get("Responsible").getIntValue());
        // Co-executors go out as a JSON array of ids, so the node's JSON text is compared.
        assertEquals("[3]", created.get("Executors").toString());
        assertEquals("[1]", created.get("Auditors").toString());
        assertTrue(created.get("Urgent").getBooleanValue());
        // The server receives the picked date and time in "yyyy-MM-dd HH:mm:ss" form.
        assertEquals("2027-01-15 12:00:00", created.get("Deadline").getTextValue());
        int id = created.get("Id").getIntValue();
        assertEquals("Подготовить договор", db().getTaskDao().queryForId(id).getName());
        // The local row carries a severity name for the urgent task, which shows the created task
        // was also written back to the database.
        assertEquals("Срочная", db().getTaskDao().queryForId(id).getSeverityName());
    }

    @Test
    public void aProjectIsCreatedWithItsSeverityStartAndTeam() throws Exception {
        startServer(COMPANY);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        final TaskEditActivity edit = newTask(dashboard);
        // The left selector button turns the form into a project form, which the header text
        // confirms.
        edit.findViewById(R.id.selector_left_button).performClick();
        assertEquals("Новый проект", ((TextView) edit.findViewById(R.id.headerText)).getText().toString());
        type(edit, R.id.taskName, "Выставка");
        edit.findViewById(R.id.executor).performClick();
        pick(edit, EmployeesListActivity.class, "Иванов Иван");
        edit.findViewById(R.id.severityPickerButton).performClick();
        // choose selects the named entry in the dialog the severity button opened; the server
        // assertion expects it as severity id 2.
        choose("Срочная");
        edit.findViewById(R.id.teamPlusButton).performClick();
        pick(edit, EmployeesListActivity.class, "Петров Петр");
        DatePickerHelper.setDateTime(edit, (Button) edit.findViewById(R.id.projectStartDatePickerButton),
                (Button) edit.findViewById(R.id.projectStartTimePickerButton), new GregorianCalendar(2027, Calendar.MARCH, 1, 9, 0).getTime());
        edit.findViewById(R.id.saveButton).performClick();
        waitFor(edit::isFinishing);
        // Projects are searched inline, keeping the last match. If no project matches, project
        // stays null and the test fails at the first get.
        JsonNode project = null;
        for (JsonNode node : company.getAll("projects")) {
            if ("Выставка".equals(node.get("Name").getTextValue())) project = node;
        }
        assertEquals(2, project.get("Severity").getIntValue());
        assertEquals("[2]", project.get("Executors").toString());
        assertEquals("2027-03-01 09:00:00", project.get("Start").getTextValue());
        assertNotNull(db().getProjectDao().queryForId(project.get("Id").getIntValue()));
    }

    @Test
    public void subtasksAndTasksForAnEmployeeComePreset() throws Exception {
        startServer(COMPANY);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        TasksListActivity.intentActivity(dashboard, TaskFolder.ALL);
        TasksListActivity tasks = startNext(dashboard, TasksListActivity.class);
        // The long press opens the row's context choices. Choosing the subtask entry starts the
        // form from the list, preset with task 10 as parent, which the SuperTask assertion checks.
        longPress((ListView) tasks.findViewById(R.id.list), "Отчет за квартал");
        choose("Подзадача");
        final TaskEditActivity subtask = startNext(tasks, TaskEditActivity.class);
        type(subtask, R.id.taskName, "Раздел продаж");
        subtask.findViewById(R.id.executor).performClick();
        pick(subtask, EmployeesListActivity.class, "Иванов Иван");
        subtask.findViewById(R.id.saveButton).performClick();
        waitFor(subtask::isFinishing);
        assertEquals(10, serverTask("Раздел продаж").get("SuperTask").getIntValue());

        EmployeesListActivity.intentActivity(dashboard);
        EmployeesListActivity employees = startNext(dashboard, EmployeesListActivity.class);
        longPress((ListView) employees.findViewById(R.id.list), "Сидорова Анна");
        choose("Поставить задачу");
        final TaskEditActivity forAnna = startNext(employees, TaskEditActivity.class);
        // The long-pressed employee is already the executor before anything is picked.
        assertEquals("Сидорова Анна", ((TextView) forAnna.findViewById(R.id.executor)).getText().toString());
        type(forAnna, R.id.taskName, "Сверить акты");
        // The parent picker is a task list that also shows projects. Picking project 20 must be
        // stored as Project, not as SuperTask.
        forAnna.findViewById(R.id.superTaskDropDown).performClick();
        pick(forAnna, TasksListActivity.class, "Сайт");
        forAnna.findViewById(R.id.saveButton).performClick();
        waitFor(forAnna::isFinishing);
        assertEquals(3, serverTask("Сверить акты").get("Responsible").getIntValue());
        assertEquals(20, serverTask("Сверить акты").get("Project").getIntValue());
    }

    @Test
    public void editingChangesTheFieldsAndTheStatus() throws Exception {
        startServer(COMPANY);
        // Owner 1 is set on the server before login, so the synced task carries the edit right
        // that the wait below expects.
        company.find("tasks", 10).put("Owner", 1);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        TaskCardActivity card = card(dashboard, 10);
        waitFor(() -> db().getTaskDao().queryForId(10).hasRight("act_edit"));
        menu(card, "Изменить");
        final TaskEditActivity edit = startNext(card, TaskEditActivity.class);
        assertEquals("Отчет за квартал", ((TextView) edit.findViewById(R.id.taskName)).getText().toString());
        type(edit, R.id.taskName, "Отчет за год");
        RadioGroup statuses = (RadioGroup) edit.findViewById(R.id.radiogroup);
        ((RadioButton) findText(statuses, "Принята")).setChecked(true);
        edit.findViewById(R.id.saveButton).performClick();
        waitFor(edit::isFinishing);
        assertEquals("Отчет за год", company.find("tasks", 10).get("Name").getTextValue());
        assertEquals("accepted", company.find("tasks", 10).get("Status").getTextValue());
        // The server copy changes at once, but the local row is updated in the background, so it
        // is polled before the card is reopened.
        waitFor(() -> "accepted".equals(db().getTaskDao().queryForId(10).getStatus()));
        TaskCardActivity again = card(dashboard, 10);
        assertEquals("Отчет за год", ((TextView) again.findViewById(R.id.textview_task_name)).getText().toString());
        assertEquals("Принята", ((TextView) again.findViewById(R.id.task_status_text)).getText().toString());
    }

    @Test
    public void aLongPressOnTheStatementEditsItAndDeleteRemovesTheSubtree() throws Exception {
        startServer(COMPANY);
        company.find("tasks", 10).put("Owner", 1);
        // Task 11 is a child of task 10, so deleting 10 must remove it too, on the server and
        // locally.
        ObjectNode sub = task(11, "Подзадача");
        sub.put("SuperTask", 10);
        company.add("tasks", sub);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        final TaskCardActivity card = card(dashboard, 10);
        // The statement's long-press menu offers editing only once the task has the edit right, so
        // that right is awaited first.
        waitFor(() -> card.getBaseTaskProject().hasRight("act_edit"));
        // The WebView of the statement: its long-click listener, as a long press calls it.
        android.view.View statement = card.findViewById(R.id.textview_task_content);
        shadowOf(statement).getOnLongClickListener().onLongClick(statement);
        // idle runs the work the listener posted, so the dialog is showing before choose looks for
        // its entry.
        idle();
        choose("Изменить суть задачи");
        final TaskEditActivity edit = startNext(card, TaskEditActivity.class);
        // Opened from the statement, the edit form puts focus on the statement field.
        assertTrue(edit.findViewById(R.id.taskStatement).hasFocus());
        RadioGroup statuses = (RadioGroup) edit.findViewById(R.id.radiogroup);
        ((RadioButton) findText(statuses, "Удалить")).setChecked(true);
        edit.findViewById(R.id.saveButton).performClick();
        waitFor(edit::isFinishing);
        assertNull(company.find("tasks", 10));
        assertNull(company.find("tasks", 11));
        assertNull(db().getTaskDao().queryForId(10));
        assertNull(db().getTaskDao().queryForId(11));
    }

    @Test
    public void quickActionsMoveTheStatus() throws Exception {
        startServer(COMPANY);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        final TaskCardActivity card = card(dashboard, 10);
        // The action buttons exist only once the card has its rights, so the test waits for the
        // view to appear.
        waitFor(() -> card.findViewById(R.id.button_accept_task) != null);
        card.findViewById(R.id.button_accept_task).performClick();
        waitFor(() -> "accepted".equals(company.find("tasks", 10).get("Status").getTextValue()));
        waitFor(() -> "Принята".equals(((TextView) card.findViewById(R.id.task_status_text)).getText().toString()));

        TasksListActivity.intentActivity(dashboard, TaskFolder.ALL);
        TasksListActivity tasks = startNext(dashboard, TasksListActivity.class);
        // The done choice in the list needs the act_done right, so the test waits until the list
        // has loaded it.
        waitFor(() -> db().getTaskDao().queryForId(10).hasRight("act_done"));
        // A stored approval of the task is read once the task is acted on from the list too.
        Approval approval = new Approval();
        approval.setSubjectId(10);
        // An approval with subject 10 is stored directly. The last wait checks that completing the
        // task clears it from the database.
        db().getApprovalDao().create(approval);
        longPress((ListView) tasks.findViewById(R.id.list), "Отчет за квартал");
        choose("Выполнить");
        waitFor(() -> "done".equals(company.find("tasks", 10).get("Status").getTextValue()));
        waitFor(() -> "done".equals(db().getTaskDao().queryForId(10).getStatus()));
        waitFor(() -> db().getApprovalDao().queryForEq("subjectId", 10).isEmpty());
    }

    @Test
    public void delegatingAndDesignatingChangeTheResponsible() throws Exception {
        startServer(COMPANY);
        company.find("tasks", 10).put("Owner", 1);
        // With user 1 as owner and user 2 as responsible, delegating to the employee picked next
        // must move the responsible to id 3.
        company.find("tasks", 10).put("Responsible", 2);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        final TaskCardActivity card = card(dashboard, 10);
        waitFor(() -> card.findViewById(R.id.button_delegate_task) != null);
        card.findViewById(R.id.button_delegate_task).performClick();
        pick(card, EmployeesListActivity.class, "Сидорова Анна");
        waitFor(() -> company.find("tasks", 10).get("Responsible").getIntValue() == 3);

        // Once the server status is rejected, a refresh of the card brings the designate button.
        company.find("tasks", 10).put("Status", "rejected");
        final TaskCardActivity rejected = card(dashboard, 10);
        menu(rejected, "Обновить");
        waitFor(() -> rejected.findViewById(R.id.button_designate_task) != null);
        // Without the server, designating says so.
        server.stop();
        // No error exists before the click, so the one checked after it comes from this
        // designation.
        assertNull(lastError());
        rejected.findViewById(R.id.button_designate_task).performClick();
        assertNotNull(lastError());
        // A new server over the same company data, on the same port, makes the second designation
        // go through.
        server = new ApiServer(company);
        server.start(8080);
        rejected.findViewById(R.id.button_designate_task).performClick();
        pick(rejected, EmployeesListActivity.class, "Петров Петр");
        waitFor(() -> company.find("tasks", 10).get("Responsible").getIntValue() == 2);
        assertTrue(company.find("tasks", 10).get("Urgent").getBooleanValue());
    }

    @Test
    public void convertingMakesATaskAProjectAndBack() throws Exception {
        startServer(COMPANY);
        company.find("tasks", 10).put("Owner", 1);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        TasksListActivity.intentActivity(dashboard, TaskFolder.ALL);
        final TasksListActivity tasks = startNext(dashboard, TasksListActivity.class);
        // Converting is offered only with the act_convert right, so that right is awaited before
        // the long press.
        waitFor(() -> db().getTaskDao().queryForId(10).hasRight("act_convert"));
        longPress((ListView) tasks.findViewById(R.id.list), "Отчет за квартал");
        choose("Преобразовать в проект");
        // Converting removes task 10 locally and on the server and creates a project under a new
        // id, which is found by name.
        waitFor(() -> db().getTaskDao().queryForId(10) == null);
        assertNull(company.find("tasks", 10));
        waitFor(() -> db().getProjectDao().queryForEq("name", "Отчет за квартал").size() == 1);
        int projectId = db().getProjectDao().queryForEq("name", "Отчет за квартал").get(0).getId();
        assertNotNull(company.find("projects", projectId));

        TasksListActivity.intentActivity(dashboard, TaskFolder.PROJECTS);
        final TasksListActivity projects = startNext(dashboard, TasksListActivity.class);
        // The reverse direction needs the project's own convert right, loaded by the projects
        // list.
        waitFor(() -> db().getProjectDao().queryForId(projectId).hasRight("act_convert"));
        longPress((ListView) projects.findViewById(R.id.list), "Отчет за квартал");
        choose("Преобразовать в задачу");
        waitFor(() -> db().getProjectDao().queryForId(projectId) == null);
        // Exactly one task with that name shows that the project became a task again, with no
        // duplicate left behind.
        assertEquals(1, db().getTaskDao().queryForEq("name", "Отчет за квартал").size());
    }
}
