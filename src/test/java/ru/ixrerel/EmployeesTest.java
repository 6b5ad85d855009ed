/*
 * Drives the employee screens under Robolectric against the stub server: the list with its filters
 * and grouping, contact actions, the employee card, and the edit form for new and existing
 * employees. Each test starts the server with COMPANY, logs in, and moves from screen to screen
 * with intentActivity and startNext. It then checks the screens, the server's records in company,
 * and the local database through db(). The helpers open the list or a card, read bound employees
 * and section headers, and write a small PNG to answer the gallery pick.
 */
package ru.ixrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.ixrerel.activities.EmployeeCardActivity;
import ru.ixrerel.activities.EmployeeEditActivity;
import ru.ixrerel.activities.EmployeesListActivity;
import ru.ixrerel.activities.ImageViewerActivity;
import ru.ixrerel.activities.MainDashboardActivity;
import ru.ixrerel.model.Employee;

/** Employees: the list, contacting them, their card, creating and editing them. */
@RunWith(RobolectricTestRunner.class)
public class EmployeesTest extends AppTestCase {

    /**
     * Opens the employee list from the dashboard. It then waits until the list has at least one
     * row, because the rows may be filled after the screen starts.
     */
    private EmployeesListActivity list(MainDashboardActivity dashboard) throws Exception {
        EmployeesListActivity.intentActivity(dashboard);
        final EmployeesListActivity employees = startNext(dashboard, EmployeesListActivity.class);
        waitFor(() -> ((ListView) employees.findViewById(R.id.list)).getCount() > 0);
        return employees;
    }

    /**
     * Opens employee id's card from any activity, with R.string.back as its back label.
     */
    private EmployeeCardActivity card(Activity from, int id) {
        EmployeeCardActivity.intentActivity(from, id, R.string.back, false);
        return startNext(from, EmployeeCardActivity.class);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        // Reads the Employee objects bound to the list, not row text, so order checks do not
        // depend on how a row is drawn.
        for (int i = 0; i < list.getCount(); i++) names.add(((Employee) list.getItemAtPosition(i)).getName());
        return names;
    }

    private static String headerOf(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // A row whose section header is hidden gives ""; a visible header gives the header's text.
        return row.findViewById(R.id.section_header).getVisibility() == View.VISIBLE
                ? ((TextView) row.findViewById(R.id.section_header_text)).getText().toString() : "";
    }

    /** A small PNG picture in the app's files, as the gallery would return it. */
    private Uri picture() throws Exception {
        // A 40x30 bitmap filled with one colour, written lossless as PNG and returned as a file
        // Uri.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        File file = new File(app().getFilesDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    @Test
    public void theListShowsWorkingOrAllGroupsReordersAndMarksTheOnline() throws Exception {
        startServer(COMPANY);
        ((ObjectNode) company.find("employees", 3)).put("FireDay", "2026-01-31");
        final EmployeesListActivity employees = list(login("ivanov", "secret"));
        final ListView list = (ListView) employees.findViewById(R.id.list);
        assertEquals("[Иванов Иван, Петров Петр]", names(list).toString());
        // The adapter learns who is online apart from the list itself; user 1, the one logged in,
        // must come to appear there.
        waitFor(() -> ((ru.ixrerel.adapters.EmployeesListAdapter) list.getAdapter()).getOnlineIds().contains(1));
        // "Все" reloads with all three employees, including the one with a FireDay.
        menu(employees, "Все");
        waitFor(() -> list.getCount() == 3);
        menu(employees, "Порядок");
        assertEquals("[Сидорова Анна, Петров Петр, Иванов Иван]", names(list).toString());
        menu(employees, "Отдел");
        // "Отдел" groups by department. Each checked row heads its group, so its header shows that
        // department's name.
        assertEquals("Дирекция", headerOf(list, names(list).indexOf("Иванов Иван")));
        assertEquals("Продажи", headerOf(list, names(list).indexOf("Петров Петр")));
        // The reloaded list keeps naming the other grouping.
        menu(employees, "Работающие");
        // Switching back to working employees reloads the list to two rows, and "Фамилия" then
        // sorts them by surname.
        waitFor(() -> list.getCount() == 2);
        menu(employees, "Фамилия");
        assertEquals("[Петров Петр, Иванов Иван]", names(list).toString());
    }

    @Test
    public void callsMessagesAndMailGoToTheirAppsOrSayWhatIsMissing() throws Exception {
        startServer(COMPANY);
        company.find("employees", 1).put("Skype", "ivan.ivanov");
        ((org.codehaus.jackson.node.ArrayNode) company.find("employees", 1).get("Phones")).add(node("{'Type':'home','Number':'+7 495 1112233'}"));
        final EmployeesListActivity employees = list(login("ivanov", "secret"));
        ListView list = (ListView) employees.findViewById(R.id.list);
        longPress(list, "Иванов Иван");
        choose("Позвонить");
        Intent dial = shadowOf(employees).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Calling dials the mobile number even though a home phone exists. Uri.decode undoes the
        // escaping in the tel URI before the comparison.
        assertEquals("tel:+7 900 1112233", Uri.decode(dial.getDataString()));
        longPress(list, "Сидорова Анна");
        choose("Позвонить");
        // An employee without a mobile phone or an e-mail gets an error in place of an intent.
        assertEquals("У сотрудника нет мобильного телефона", lastError());
        longPress(list, "Сидорова Анна");
        choose("Написать письмо");
        assertEquals("У сотрудника нет e-mail", lastError());

        // The avatar's popup.
        int ivanov = positionOf(list, "Иванов Иван");
        View row = list.getAdapter().getView(ivanov, null, list);
        // Tapping the avatar opens a PopupWindow. Its "tracks" children are the contact actions:
        // child 2 sends mail, and child 1 starts a message with an sms URI.
        row.findViewById(R.id.avatar).performClick();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        ((LinearLayout) popup.getContentView().findViewById(R.id.tracks)).getChildAt(2).performClick();
        Intent mail = shadowOf(employees).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:ivanov@example.com", Uri.decode(mail.getDataString()));
        row.findViewById(R.id.avatar).performClick();
        ((LinearLayout) popup.getContentView().findViewById(R.id.tracks)).getChildAt(1).performClick();
        assertEquals("sms", shadowOf(employees).getNextStartedActivity().getData().getScheme());

        // The card's rows.
        EmployeeCardActivity card = card(employees, 1);
        ListView rows = (ListView) card.findViewById(R.id.list);
        // Card rows are found by their EmployeeCardItem value, so the test does not depend on row
        // order. An index stays -1 if its value is absent.
        int email = -1, skype = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            if ("ivanov@example.com".equals(((ru.ixrerel.adapters.helper.EmployeeCardItem) rows.getItemAtPosition(i)).value)) email = i;
            if ("ivan.ivanov".equals(((ru.ixrerel.adapters.helper.EmployeeCardItem) rows.getItemAtPosition(i)).value)) skype = i;
        }
        // Clicking the e-mail row itself starts a mailto intent.
        rows.performItemClick(null, email, email);
        assertEquals("mailto:ivanov@example.com", Uri.decode(shadowOf(card).getNextStartedActivity().getDataString()));
        // A home phone's row shows no message action, also in a row view that showed one.
        int mobile = -1, home = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            if ("+7 900 1112233".equals(((ru.ixrerel.adapters.helper.EmployeeCardItem) rows.getItemAtPosition(i)).value)) mobile = i;
            if ("+7 495 1112233".equals(((ru.ixrerel.adapters.helper.EmployeeCardItem) rows.getItemAtPosition(i)).value)) home = i;
        }
        View reused = rows.getAdapter().getView(mobile, null, rows);
        // The home phone's row is bound into the view that first held the mobile row. The message
        // icon's click must then start nothing, so a reused view does not keep the mobile row's
        // action.
        rows.getAdapter().getView(home, reused, rows).findViewById(R.id.action_icon2).performClick();
        assertNull(shadowOf(card).getNextStartedActivity());
        // The Skype row's message icon opens a chat.
        rows.getAdapter().getView(skype, null, rows).findViewById(R.id.action_icon2).performClick();
        Intent chat = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // The chat row's message icon views a URI built from the handle with a "?chat" query.
        assertEquals("skype:ivan.ivanov?chat", chat.getDataString());
    }

    @Test
    public void theCardShowsTheEmployeeOpensRelationsAndThePhotoAndCopiesValues() throws Exception {
        startServer(COMPANY);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        EmployeeCardActivity card = card(dashboard, 1);
        assertEquals("Иванов Иван", ((TextView) card.findViewById(R.id.employee_name)).getText().toString());
        assertEquals("Директор", ((TextView) card.findViewById(R.id.employee_position)).getText().toString());
        ListView rows = (ListView) card.findViewById(R.id.list);
        View subordinates = null;
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < rows.getCount(); i++) {
            ru.ixrerel.adapters.helper.EmployeeCardItem item = (ru.ixrerel.adapters.helper.EmployeeCardItem) rows.getItemAtPosition(i);
            values.add(item.value);
            // The SUBORDINATES row is kept as a view so tap can reach a subordinate listed inside
            // it.
            if (item.type == ru.ixrerel.adapters.helper.EmployeeCardItem.Type.SUBORDINATES) {
                subordinates = rows.getAdapter().getView(i, null, rows);
            }
        }
        // The card rows hold the mobile phone, the e-mail and the department name as plain values.
        assertTrue(values.contains("+7 900 1112233"));
        assertTrue(values.contains("ivanov@example.com"));
        assertTrue(values.contains("Дирекция"));
        tap(subordinates, "Петров Петр");
        // Tapping a subordinate opens that employee's own card.
        EmployeeCardActivity petrov = startNext(card, EmployeeCardActivity.class);
        assertEquals("Петров Петр", ((TextView) petrov.findViewById(R.id.employee_name)).getText().toString());

        int email = values.indexOf("ivanov@example.com");
        // Calls the long-click listener directly with a null view and the e-mail row's position.
        // idle runs the posted work so the menu exists before choose.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, email, email);
        idle();
        choose("Копировать");
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // "Копировать" puts the row's value on the clipboard as the first item of the primary
        // clip.
        assertEquals("ivanov@example.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aNewEmployeeNeedsItsFieldsAndIsCreatedWithPhonesAndPhoto() throws Exception {
        startServer(COMPANY);
        final EmployeesListActivity employees = list(login("ivanov", "secret"));
        menu(employees, "Новый сотрудник");
        final EmployeeEditActivity edit = startNext(employees, EmployeeEditActivity.class);
        ((TextView) edit.findViewById(R.id.first_name)).setText("Ольга");
        edit.findViewById(R.id.saveButton).performClick();
        // Saving with only a first name gives an error naming the surname field, and the server
        // still holds its three employees.
        assertTrue(lastError().contains("Фамилия"));
        assertEquals(3, company.getAll("employees").size());

        ((TextView) edit.findViewById(R.id.last_name)).setText("Кузнецова");
        ((TextView) edit.findViewById(R.id.position)).setText("Юрист");
        ((TextView) edit.findViewById(R.id.email)).setText("kuznetsova@example.com");
        // Two presses add two phone rows. The first keeps its default type, which the server
        // records as mobile, and the second is switched to work.
        edit.findViewById(R.id.phonePlusButton).performClick();
        edit.findViewById(R.id.phonePlusButton).performClick();
        LinearLayout phones = (LinearLayout) edit.findViewById(R.id.phoneTable);
        ((TextView) phones.getChildAt(0).findViewById(R.id.phoneValue)).setText("+7 900 5556677");
        phones.getChildAt(1).findViewById(R.id.phoneTypeButton).performClick();
        choose("Рабочий");
        ((TextView) phones.getChildAt(1).findViewById(R.id.phoneValue)).setText("+7 495 7654321");
        edit.findViewById(R.id.photo_frame).performClick();
        choose("Выбрать из галереи");
        // The gallery choice starts ACTION_PICK for a result. The test answers it with the PNG Uri
        // from picture().
        Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picture()));
        edit.findViewById(R.id.saveButton).performClick();
        // Saving ends after the click, so the test waits for the form to finish.
        waitFor(edit::isFinishing);

        JsonNode created = null;
        for (JsonNode employee : company.getAll("employees")) {
            if ("Кузнецова Ольга".equals(employee.get("Name").getTextValue())) created = employee;
        }
        // The numbers are stored without their leading "+": "+7 900 5556677" became "7 900
        // 5556677". Each number's type is saved as mobile or work.
        assertEquals("[{\"Type\":\"mobile\",\"Number\":\"7 900 5556677\"},{\"Type\":\"work\",\"Number\":\"7 495 7654321\"}]",
                created.get("Phones").toString());
        // The Avatar path is stored without a leading slash, so one is added for fileAt. A
        // non-empty file shows the photo was uploaded.
        assertTrue(company.fileAt("/" + created.get("Avatar").getTextValue()).length > 0);
        int id = created.get("Id").getIntValue();
        waitFor(() -> db().getEmployeeDao().queryForId(id) != null);
        // The local record, fetched under the new Id, finds the work number through
        // getPhoneByType.
        assertEquals("7 495 7654321", db().getEmployeeDao().queryForId(id).getPhoneByType(ru.ixrerel.model.PhoneType.WORK));
        // A fresh login and list must include the new employee.
        EmployeesListActivity again = list(login("ivanov", "secret"));
        positionOf((ListView) again.findViewById(R.id.list), "Кузнецова Ольга");
    }

    @Test
    public void editingOnesOwnProfileChangesTheCardAndThePhotoShows() throws Exception {
        startServer(COMPANY);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        final EmployeeCardActivity card = card(dashboard, 1);
        menu(card, "Изменить");
        final EmployeeEditActivity edit = startNext(card, EmployeeEditActivity.class);
        // The form opens filled from employee 1's record.
        assertEquals("Директор", ((TextView) edit.findViewById(R.id.position)).getText().toString());
        // Moved meanwhile on the server: saving the form moves him back to the department it shows.
        ((ObjectNode) company.find("employees", 3)).put("Department", company.find("employees", 1).get("Department"));
        ((ObjectNode) company.find("employees", 1)).put("Department", company.find("employees", 2).get("Department"));
        ((TextView) edit.findViewById(R.id.position)).setText("Генеральный директор");
        edit.findViewById(R.id.photo_frame).performClick();
        choose("Выбрать из галереи");
        Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picture()));
        edit.findViewById(R.id.saveButton).performClick();
        waitFor(edit::isFinishing);
        assertEquals("Генеральный директор", company.find("employees", 1).get("Position").getTextValue());
        // The login, which the form leaves out, stays.
        assertEquals("ivanov", company.find("employees", 1).get("Login").getTextValue());
        // The department is compared by name because the server stores it as an object.
        assertEquals("Дирекция", company.find("employees", 1).get("Department").get("Name").getTextValue());
        // The local record takes the new position only after it syncs, so the test waits before
        // reopening the card.
        waitFor(() -> "Генеральный директор".equals(db().getEmployeeDao().queryForId(1).getPositionName()));
        final EmployeeCardActivity again = card(dashboard, 1);
        assertEquals("Генеральный директор", ((TextView) again.findViewById(R.id.employee_position)).getText().toString());

        // After saving with a picture, the local record holds a photo reference, and the viewer is
        // opened with it.
        String photo = db().getEmployeeDao().queryForId(1).getPhoto();
        assertNotNull(photo);
        ImageViewerActivity.intentActivity(again, photo);
        final ImageViewerActivity viewer = startNext(again, ImageViewerActivity.class);
        // The image loads after the viewer starts. A non-null drawable shows it was decoded and
        // shown.
        waitFor(() -> ((ImageView) viewer.findViewById(R.id.image_view)).getDrawable() != null);
    }
}
