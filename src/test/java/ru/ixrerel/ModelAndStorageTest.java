/*
 * Checks rules that the model and storage classes keep by themselves, with no stub server.
 * Employees and tasks are parsed from inline JSON, stored through the DAO helpers and read back.
 * Posting, stream parsing and day counting are each checked on small inputs. The employee, task
 * and stream helpers turn single quotes into double ones so the JSON fits in Java strings, and
 * names flattens employees or tasks into their names so lists can be compared.
 */
package ru.ixrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import ru.ixrerel.adapters.helper.DaySelector;
import ru.ixrerel.activities.TaskFolder;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.api.utils.JsonHelper;
import ru.ixrerel.model.Approval;
import ru.ixrerel.model.BaseTaskProject;
import ru.ixrerel.model.Employee;
import ru.ixrerel.model.ParamsList;
import ru.ixrerel.model.PhoneType;
import ru.ixrerel.model.Task;
import ru.ixrerel.storage.DatabaseHelper;
import ru.ixrerel.storage.EmployeeDaoHelper;
import ru.ixrerel.storage.TagDaoHelper;
import ru.ixrerel.storage.TaskProjectDaoHelper;
import ru.ixrerel.storage.TaskProjectFilterParams;

/** The rules of the model and storage classes that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ModelAndStorageTest extends AppTestCase {
    /**
     * One Jackson mapper serves every readTree call in the parsing helpers.
     */
    private final ObjectMapper json = new ObjectMapper();

    private Employee employee(String text) throws Exception {
        Employee employee = new Employee();
        // Every single quote becomes a double quote, so test JSON cannot hold an apostrophe inside
        // a value.
        employee.parseJson(json.readTree(text.replace('\'', '"')));
        return employee;
    }

    private Task task(String text) throws Exception {
        Task task = new Task();
        task.parseJson(json.readTree(text.replace('\'', '"')));
        return task;
    }

    @Test
    public void employeeKeepsPhonesAndLinksAndWorkingOnesAreTheUnfired() throws Exception {
        DatabaseHelper db = db();
        // Employee 1 links to 2 as a subordinate and to 3 as a coordinator and has two phones;
        // employee 3 has a fire day.
        EmployeeDaoHelper.createEmployee(db, employee("{'Id':1,'Name':'Boss','Login':'boss','Position':'Head',"
                + "'Department':{'Id':4,'Name':'Sales'},'Subordinates':[{'Id':2}],'Coordinators':[{'Id':3}],"
                + "'Phones':[{'Type':'work','Number':'111'},{'Type':'mobile','Number':'222'}]}"));
        EmployeeDaoHelper.createEmployee(db, employee("{'Id':2,'Name':'Clerk','Chiefs':[{'Id':1}]}"));
        EmployeeDaoHelper.createEmployee(db, employee("{'Id':3,'Name':'Gone','FireDay':'2026-01-31'}"));
        // Storing again replaces the phones and links instead of adding to them.
        Employee boss = employee("{'Id':1,'Name':'Boss','Login':'boss','Subordinates':[{'Id':2}],"
                + "'Phones':[{'Type':'mobile','Number':'333'}]}");
        // The update carries only a mobile phone and no coordinators. The checks below show that
        // the old phones and links are replaced, not merged.
        EmployeeDaoHelper.updateEmployee(db, boss);

        Employee stored = EmployeeDaoHelper.getEmployeeByLogin(db, "boss");
        assertEquals("333", stored.getPhoneByType(PhoneType.MOBILE));
        assertNull(stored.getPhoneByType(PhoneType.WORK));
        assertEquals(1, stored.getPhones().size());
        // Employee 2's chiefs come back as the boss, matching the Chiefs link stored with employee
        // 2.
        assertEquals(Arrays.asList("Clerk"), names(EmployeeDaoHelper.getSubordinates(db, 1)));
        assertEquals(Arrays.asList("Boss"), names(EmployeeDaoHelper.getChiefs(db, 2)));
        // The coordinator link existed only in the first store, so the update removed it.
        assertTrue(EmployeeDaoHelper.getCoordinators(db, 1).isEmpty());
        // Working means having no fire day, so employee 3 is left out of this list and its count
        // while getAll still returns all three.
        assertEquals(Arrays.asList("Boss", "Clerk"), names(EmployeeDaoHelper.getWorking(db)));
        assertEquals(2, EmployeeDaoHelper.getWorkingCount(db));
        assertEquals(3, EmployeeDaoHelper.getAll(db).size());
    }

    @Test
    public void employeePostsPhonesAsWireCodesAndPhotoAsBase64() throws Exception {
        Employee employee = employee("{'Id':7,'Name':'X','Phones':[{'Type':'fax','Number':'5'}]}");
        // Base64 turns these three bytes into four characters with no padding, which is the photo
        // value asserted below.
        employee.setNewPhoto(new byte[]{1, 2, 3});
        ParamsList params = employee.toPostParamsList(true);
        // toString gives one "key: value" pair per parameter. The id sits at the top level, while
        // other fields sit under Model[...].
        assertTrue(params.toString().contains("Id: 7"));
        // The phone type is sent as its short wire code, not as the word that was parsed from
        // JSON.
        assertTrue(params.toString().contains("Model[Phones][0][Type]: ph_f"));
        assertTrue(params.toString().contains("Model[Phones][0][Number]: 5"));
        assertTrue(params.toString().contains("Model[Photo]: AQID"));
    }

    @Test
    public void tasksAreFoundByEmployeeAndByTagAndTheirTagsByLink() throws Exception {
        DatabaseHelper db = db();
        // Task 1 is owned by 5, tasks 2 and 4 have 6 as an executor, and task 3 has no people and
        // no tags.
        TaskProjectDaoHelper.createTask(db, task("{'Id':1,'Name':'A','Status':'assigned','Owner':{'Id':5,'Name':'O'},"
                + "'Tags':[{'Id':8,'Name':'red'}]}"), null);
        TaskProjectDaoHelper.createTask(db, task("{'Id':2,'Name':'B','Status':'assigned','Executors':[{'Id':6}],"
                + "'Tags':[{'Id':9,'Name':'blue'}]}"), null);
        TaskProjectDaoHelper.createTask(db, task("{'Id':3,'Name':'C','Status':'assigned'}"), null);
        Task urgent = task("{'Id':4,'Name':'D','Status':'assigned','Executors':[{'Id':6}]}");
        // Setting the severity to the app's deadline string is what puts task 4 in the urgent
        // folder.
        urgent.setSeverityName(app().getString(R.string.deadline_fire));
        TaskProjectDaoHelper.createTask(db, urgent, null);

        // In the ALL folder, filtering by employee 6 returns the tasks where 6 is an executor.
        assertEquals(Arrays.asList("B", "D"), names(TaskProjectDaoHelper.queryFilteredByCursorDozen(app(), db,
                db.getTaskDao().queryBuilder(), new TaskProjectFilterParams(TaskFolder.ALL, 6, null), false, 0L, 20L)));
        // The URGENT folder narrows the same employee's tasks to the one with the deadline
        // severity.
        assertEquals(Arrays.asList("D"), names(TaskProjectDaoHelper.queryFilteredByCursorDozen(app(), db,
                db.getTaskDao().queryBuilder(), new TaskProjectFilterParams(TaskFolder.URGENT, 6, null), false, 0L, 20L)));
        // With employee 0 the result follows the tag list alone, and tag 8 selects only task A.
        assertEquals(Arrays.asList("A"), names(TaskProjectDaoHelper.queryFilteredByCursorDozen(app(), db,
                db.getTaskDao().queryBuilder(), new TaskProjectFilterParams(TaskFolder.ALL, 0, Arrays.asList(8)), false, 0L, 20L)));
        Task b = db.getTaskDao().queryForId(2);
        // findTags goes from the task through the task-tag links to the tag names. The links of
        // all tasks are passed in, and only task 2's links match.
        assertEquals(Arrays.asList("blue"), TagDaoHelper.findTags(b, db.getTaskTagDao().queryForAll(), null, TagDaoHelper.getAllTags(db)));
    }

    private static InputStream stream(String text) throws Exception {
        // The same quote swap, encoded as UTF-8 bytes for the stream parsers.
        return new ByteArrayInputStream(text.replace('\'', '"').getBytes("UTF-8"));
    }

    @Test
    public void responsesAreReadPastSkippedFieldsAndAnUnreadableApprovalFailsItsList() throws Exception {
        final List<String> names = new ArrayList<String>();
        // parseObjects steps over status and an unknown object field to reach the named array
        // under data, and hands each parsed task to the callback.
        JsonHelper.parseObjects(stream("{'status':{'code':'ok'},'extra':{'a':1},'data':{'tasks':[{'Id':1,'Name':'A'}]}}"),
                "tasks", Task.class, task -> names.add(task.getName()));
        assertEquals(Arrays.asList("A"), names);
        // parseIds collects the Id of each element in the named top-level array.
        assertEquals(Arrays.asList(3, 4), JsonHelper.parseIds(stream("{'status':{'code':'ok'},'actions':[{'Id':3},{'Id':4}]}"), "actions"));
        try {
            // An unreadable TimeCreated makes the whole list call throw ApiException rather than
            // skipping that one approval; fail catches the case where it returns normally.
            Approval.parseJsonList(json.readTree("{'Tasks':[{'Id':1,'TimeCreated':'soon'}]}".replace('\'', '"')), new ArrayList<Approval>());
            fail();
        } catch (ApiException expected) {
        }
    }

    @Test
    public void daysBetweenCountsCalendarDaysAcrossDaylightSaving() {
        // A fixed zone that has a daylight-saving change, so the result does not depend on the
        // machine's zone.
        TimeZone zone = TimeZone.getTimeZone("Europe/Berlin");
        Calendar before = Calendar.getInstance(zone);
        // The span runs from late evening to just after midnight two calendar days later, across
        // the night the clocks go forward. About 23 hours 40 minutes really pass, so dividing
        // elapsed time by a day's length would give 0, while counting calendar days gives 2.
        before.set(2026, Calendar.MARCH, 28, 23, 30);
        Calendar after = Calendar.getInstance(zone);
        after.set(2026, Calendar.MARCH, 30, 0, 10);
        assertEquals(2, DaySelector.daysBetween(before, after));
        // Swapping the arguments flips the sign.
        assertEquals(-2, DaySelector.daysBetween(after, before));
    }

    private static List<String> names(List<? extends Object> items) {
        List<String> names = new java.util.ArrayList<String>();
        for (Object item : items) {
            // Anything that is not an Employee is cast to BaseTaskProject, so a list of any other
            // type fails with ClassCastException.
            names.add(item instanceof Employee ? ((Employee) item).getName() : ((BaseTaskProject) item).getName());
        }
        return names;
    }
}
