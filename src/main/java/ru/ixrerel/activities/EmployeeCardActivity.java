/*
 * Shows one employee's card. The employee id, online flag and back-button label come from the
 * launching intent. The employee and their chiefs, subordinates and coordinators come from the
 * local database, and the non-empty fields become labelled rows for EmployeeCardListAdapter.
 * refresh fills both the list and the header views and then rebuilds the options menu, so it runs
 * once when the layout is built and again whenever the database reports an update. Tapping a row
 * runs its default action through EmployeeActions. The long-press menu copies a row's value, opens
 * the editor or opens the employee's tasks.
 */
package ru.ixrerel.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.ignition.core.widgets.RemoteImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.ixrerel.R;
import ru.ixrerel.adapters.EmployeeCardListAdapter;
import ru.ixrerel.adapters.helper.EmployeeCardItem;
import ru.ixrerel.helpers.CustomDialog;
import ru.ixrerel.helpers.Format;
import ru.ixrerel.model.Employee;
import ru.ixrerel.model.Phone;
import ru.ixrerel.model.PhoneType;
import ru.ixrerel.storage.EmployeeDaoHelper;
import ru.ixrerel.widgets.CustomMenu;
import ru.ixrerel.widgets.CustomMenuItem;

public class EmployeeCardActivity extends BaseDashboardActivity {

    /**
     * Intent extra key for whether the employee was online when the card was opened; it only
     * decides whether the online indicator is visible.
     */
    private static final String IS_ONLINE = "IS_ONLINE";

    /**
     * Menu item ids: onCustomMenuClicked switches on them and createCustomMenu filters by them, so
     * they are identifiers rather than positions in the shown menu.
     */
    private static final int CREATE_TASK = 0;
    private static final int CREATE_EMPLOYEE = 1;
    private static final int EDIT = 2;
    private static final int SEARCH = 3;
    private static final int TASKS = 4;

    private int employeeId;
    private EmployeeCardListAdapter adapter;
    private boolean isOnline;
    /**
     * Relation lists loaded by refresh; getItems reads their sizes to decide which group rows to
     * add, so they must be loaded before it runs.
     */
    private List<Employee> chiefs;
    private List<Employee> subordinates;
    private List<Employee> coordinators;

    private ListView listView;
    private RemoteImageView avatarImage;
    private TextView employeeNameTextView;
    private View onlineStatus;
    private TextView positionTextView;
    private Employee employee;
    private ClipboardManager clipboardManager;
    private CustomMenu customMenu;

    /**
     * Every options-menu entry in display order; createCustomMenu copies out the ones the current
     * user may use.
     */
    private static final List<CustomMenuItem> allMenuItems = Collections.unmodifiableList(Arrays.asList(
        new CustomMenuItem(R.string.create_task1, R.drawable.menu_add, CREATE_TASK),
        new CustomMenuItem(R.string.create_employee, R.drawable.menu_employee, CREATE_EMPLOYEE),
        new CustomMenuItem(R.string.edit, R.drawable.menu_edit, EDIT ),
        new CustomMenuItem(R.string.search, R.drawable.menu_search, SEARCH ),
        new CustomMenuItem(R.string.tasks, R.drawable.menu_behavior, TASKS )
    ));

    public EmployeeCardActivity() {
        super(true, R.color.pen_green);
    }

    public static void intentActivity(Context context, int id, int topLeftButtonTextRes, boolean isOnline) {
        intentActivity(context, id, topLeftButtonTextRes, isOnline, false);
    }

    /**
     * Puts the id, online flag and back-button label into extras that buildLayout reads back; with
     * flagActivityNewTask the NEW_TASK and MULTIPLE_TASK flags start the card in a separate task.
     */
    public static void intentActivity(Context context, int id, int topLeftButtonTextRes, boolean isOnline, boolean flagActivityNewTask) {
        Intent intent = new Intent(context, EmployeeCardActivity.class);
        intent.putExtra("_id", id);
        intent.putExtra(IS_ONLINE, isOnline);
        intent.putExtra(TOP_LEFT_BUTTON_TEXT_RES, topLeftButtonTextRes);
        if(flagActivityNewTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void buildLayout() {
        final Bundle bundle = getIntent().getExtras();
        // getInt gives 0 when the extra is missing, and refresh then looks up id 0.
        employeeId = bundle.getInt("_id");
        isOnline = bundle.getBoolean(IS_ONLINE);
        setTopLeftButtonTextRes(bundle.getInt(TOP_LEFT_BUTTON_TEXT_RES));

        // Kept for copyData, which puts a row's value on the clipboard.
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        setContentView(R.layout.employee_card);

        findViewById(R.id.employee_list_item).setBackgroundDrawable(getResources().getDrawable(R.drawable.employee_card_header_background));
        listView = (ListView) findViewById(R.id.list);
        onlineStatus = findViewById(R.id.online_status);
        employeeNameTextView = (TextView) findViewById(R.id.employee_name);
        positionTextView = (TextView) findViewById(R.id.employee_position);
        avatarImage = (RemoteImageView) findViewById(R.id.avatar);

        // Positions follow the order of R.array.employee_card_context_menu: 0 copies the pressed
        // row's value, 1 opens the editor for this employee, 2 opens this employee's task list.
        setupContextMenu(listView, R.string.employee, R.array.employee_card_context_menu, new CustomDialog.Listener() {
            @Override
            public void onClick(int menuItemNumber, int position) {
                switch (menuItemNumber) {
                    case 0:
                        final EmployeeCardItem item = adapter.getItem(position);
                        copyData(item);
                        break;
                    case 1:
                        EmployeeEditActivity.intentActivity(EmployeeCardActivity.this, employeeId);
                        break;
                    case 2:
                        TasksListActivity.intentActivity(EmployeeCardActivity.this, employeeId);
                        break;
                }
            }
        });

        // adapter is the one refresh last installed, so position indexes the current row list.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                final EmployeeCardItem employeeCardItem = adapter.getItem(position);
                EmployeeActions.defaultAction(employeeCardItem, EmployeeCardActivity.this);
            }
        });

        // Runs last because it writes into the views found above.
        refresh();
    }

    @Override
    protected boolean showContextDialog() {
        return false;
    }

    private void copyData(EmployeeCardItem item) {
        clipboardManager.setText(item.value);
    }

    private void refresh() {
        // When the id matches no employee, the helper's true result ends the refresh before
        // anything reads the null employee, and the list, header and menu keep their previous
        // contents.
        employee = getHelper().getEmployeeDao().queryForId(employeeId);
        if(setContentWrapperInvisibleIfNull(employee, R.string.employee_not_found)) {
            return;
        }
        // Fetched before getItems, which checks these lists' sizes to add group rows.
        chiefs = EmployeeDaoHelper.getChiefs(getHelper(), employeeId);
        subordinates = EmployeeDaoHelper.getSubordinates(getHelper(), employeeId);
        coordinators = EmployeeDaoHelper.getCoordinators(getHelper(), employeeId);
        ArrayList<EmployeeCardItem> items = getItems(employee);
        // A new adapter on every refresh, so the list shows rows built from the latest database
        // state after an update.
        adapter = new EmployeeCardListAdapter(this, R.string.employee, items, chiefs, subordinates, coordinators);
        listView.setAdapter(adapter);

        avatarImage.setImageUrl(employee.getAvatar());
        avatarImage.loadImage();
        employeeNameTextView.setText(employee.getName());
        positionTextView.setText(employee.getPositionName());
        // The flag comes from the intent, not the database, so a database update does not change
        // it.
        onlineStatus.setVisibility(isOnline ? View.VISIBLE : View.INVISIBLE);

        // Rebuilt on every refresh because the edit permission depends on the loaded employee's
        // login.
        createCustomMenu();
    }

    private void createCustomMenu() {
        final List<CustomMenuItem> items = new ArrayList<CustomMenuItem>();
        for (CustomMenuItem item : allMenuItems) {
            // Example: a user who may not create employees but may edit this one gets four
            // entries: create task, edit, search and tasks.
            if ((item.getId() == CREATE_EMPLOYEE && !getApp().canCreateEmployee()) ||
                (item.getId() == EDIT && !getApp().canEditEmployee(employee.getLogin()))) continue;
            items.add(item);
        }
        customMenu = new CustomMenu(this, items);
    }

    @Override
    protected void onDbUpdated() {
        super.onDbUpdated();
        refresh();
    }

    @Override
    public void onCustomMenuClicked(int itemId, CustomMenu.MenuUpdater menuUpdater) {
        super.onCustomMenuClicked(itemId, menuUpdater);
        switch (itemId) {
            case CREATE_TASK:
                // The loaded employee's id, which equals employeeId because refresh looked it up
                // by that id.
                TaskEditActivity.intentActivityWithResponsible(this, employee.getId());
                break;
            case CREATE_EMPLOYEE:
                EmployeeEditActivity.intentActivity(this);
                break;
            case EDIT:
                EmployeeEditActivity.intentActivity(this, employeeId);
                break;
            case SEARCH:
                searchSpecifiedItems();
                break;
            case TASKS:
                TasksListActivity.intentActivity(this, employeeId);
                break;
        }
    }

    @Override
    protected CustomMenu getCustomMenu() {
        return customMenu;
    }

    /**
     * Rows come out in a fixed order and add drops empty values, so absent fields leave no row;
     * group rows carry no text and appear only for non-empty relation lists. Example: an employee
     * with only an email, one mobile phone, age 0 and no relations gives two rows, the mobile
     * phone and then the email.
     */
    private ArrayList<EmployeeCardItem> getItems(Employee employee) {
        ArrayList<EmployeeCardItem> items = new ArrayList<EmployeeCardItem>();
        add(items, R.string.middle_name, employee.getMiddleName());
        for (Phone phone : employee.getPhones()) {
            add(items, PhoneType.getPhoneTypeStringId(phone.getPhoneType()), getCardItemType(phone.getPhoneType()), phone.getPhone());
        }
        add(items, R.string.email, EmployeeCardItem.Type.EMAIL, employee.getEmail());
        add(items, R.string.skype, EmployeeCardItem.Type.SKYPE, employee.getSkype());
        add(items, R.string.icq, employee.getIcq());
        add(items, R.string.jabber, employee.getJabber());
        add(items, R.string.big_photo, EmployeeCardItem.Type.PHOTO, employee.getPhoto());
        add(items, R.string.birthday, getDate(employee.getBirthday()));
        // An age of 0 or less counts as unknown and adds no row; a positive age is turned into
        // text because add takes a string.
        if (employee.getAge() > 0) add(items, R.string.age, String.valueOf(employee.getAge()));
        add(items, R.string.about_me, EmployeeCardItem.Type.ABOUT_ME, employee.getAboutMe());
        add(items, R.string.department, employee.getDepartmentName());
        add(items, R.string.position, employee.getPositionName());
        add(items, R.string.status, employee.getStatusName());
        if (chiefs.size() > 0) items.add(new EmployeeCardItem(EmployeeCardItem.Type.CHIEFS));
        if (subordinates.size() > 0) items.add(new EmployeeCardItem(EmployeeCardItem.Type.SUBORDINATES));
        if (coordinators.size() > 0) items.add(new EmployeeCardItem(EmployeeCardItem.Type.COORDINATORS));
        add(items, R.string.employ_date, getDate(employee.getTimeCreated()));
        add(items, R.string.fire_date, getDate(employee.getFireDay()));
        add(items, R.string.behaviour, employee.getBehaviour());
        return items;
    }

    /**
     * Maps the stored phone type string through PhoneType.fromString; any type other than the five
     * listed becomes OTHER_PHONE, so a phone with an unrecognised type still gets a row.
     */
    private EmployeeCardItem.Type getCardItemType(String strType) {
        EmployeeCardItem.Type type;
        switch (PhoneType.fromString(strType)) {
            case MOBILE:
                type = EmployeeCardItem.Type.MOBILE_PHONE;
                break;
            case ADDITIONAL:
                type = EmployeeCardItem.Type.ADDITIONAL_PHONE;
                break;
            case WORK:
                type = EmployeeCardItem.Type.WORK_PHONE;
                break;
            case HOME:
                type = EmployeeCardItem.Type.HOME_PHONE;
                break;
            case FAX:
                type = EmployeeCardItem.Type.FAX_PHONE;
                break;
            default:
                type = EmployeeCardItem.Type.OTHER_PHONE;
                break;
        }
        return type;
    }

    private String getDate(Date date) { return Format.formatDate(date, this); }

    /**
     * Plain rows use the OTHER type, which the specialised rows above replace with EMAIL, SKYPE,
     * PHOTO and so on.
     */
    private void add(ArrayList<EmployeeCardItem> items, int headerStringRes, String value) {
        add(items, headerStringRes, EmployeeCardItem.Type.OTHER, value);
    }

    private void add(ArrayList<EmployeeCardItem> items, int headerStringRes, EmployeeCardItem.Type type, String value) {
        // TextUtils.isEmpty is true for both null and "", so either adds no row.
        if (!TextUtils.isEmpty(value)) {
            items.add(new EmployeeCardItem(getString(headerStringRes), value, type));
        }
    }

    @Override
    public void searchSpecifiedItems() {
        // The same call the employee list makes, with only the fourth flag set.
        intentSearch(false, false, false, true);
    }
}
