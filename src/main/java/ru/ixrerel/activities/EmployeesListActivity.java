/*
 * Lists employees from the local database in one of two modes. As a browser it opens
 * EmployeeCardActivity for a tapped row; as a chooser started for a result it returns the picked
 * employee's id and name and finishes. refresh loads working or all employees and can narrow them
 * to an id set supplied by the caller. On the UI thread it then installs or updates the adapter
 * and rebuilds the options menu. runAsyncRefresh runs that load in the background behind a
 * progress dialog that cannot be cancelled. onResume separately asks the server for online
 * employee ids and hands them to the adapter, whose set supplies the online flag passed to the
 * card screen.
 */
package ru.ixrerel.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.ixrerel.R;
import ru.ixrerel.adapters.EmployeesListAdapter;
import ru.ixrerel.adapters.helper.EmployeeQuickActions;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.helpers.CustomDialog;
import ru.ixrerel.helpers.ViewsHelper;
import ru.ixrerel.model.Employee;
import ru.ixrerel.storage.EmployeeDaoHelper;
import ru.ixrerel.widgets.CustomMenu;
import ru.ixrerel.widgets.CustomMenuItem;

public class EmployeesListActivity extends BaseDashboardActivity {

    /**
     * Chooser mode is set by the presence of this key, not by its value.
     */
    private static final String IS_CHOOSER = "IS_CHOOSER";
    private static final String EMPLOYEE_IDS = "EMPLOYEE_IDS";

    /**
     * Result extra keys that the caller of intentActivityAsChooser reads from the returned intent.
     */
    public static final String EMPLOYEE_ID = "EMPLOYEE_ID";
    public static final String EMPLOYEE_NAME = "EMPLOYEE_NAME";

    /**
     * CREATE_TASK to ORDER are options-menu ids; CALL to SHOW_TASKS reuse 0 to 4 as context-menu
     * item numbers, which must match the order of R.array.employee_list_context_menu.
     */
    private static final int CREATE_TASK = 0;
    private static final int CREATE_EMPLOYEE = 1;
    private static final int ONLY_WORKING = 2;
    private static final int DEPARTMENT_OR_SURNAME = 3;
    private static final int SEARCH = 4;
    private static final int ORDER = 5;
    private static final int CALL = 0;
    private static final int EMAIL = 1;
    private static final int ASSIGN_TASK = 2;
    private static final int EDIT = 3;
    private static final int SHOW_TASKS = 4;

    private EmployeesListAdapter adapter;
    private ListView listView;
    private boolean isChooser;
    /**
     * Lets only one online-status request run at a time: set before the request starts and cleared
     * in the posted result handler.
     */
    private boolean retrievingOnlineStatus;
    /**
     * Null means no id filter; it is set only when a chooser caller passed ids.
     */
    private Set<Integer> employeeIdsFilter;
    private List<Employee> filteredEmployees = new ArrayList<Employee>();
    private boolean isGetWorking = false;
    private CustomMenu customMenu;
    private static final List<CustomMenuItem> allMenuItems = Collections.unmodifiableList(Arrays.asList(
        new CustomMenuItem(R.string.create_task, R.drawable.menu_add, CREATE_TASK),
        new CustomMenuItem(R.string.create_employee, R.drawable.menu_employee, CREATE_EMPLOYEE),
        new CustomMenuItem(R.string.all, R.drawable.menu_no_filter, ONLY_WORKING),
        new CustomMenuItem(R.string.department, R.drawable.menu_department, DEPARTMENT_OR_SURNAME),
        new CustomMenuItem(R.string.search, R.drawable.menu_search, SEARCH),
        new CustomMenuItem(R.string.order, R.drawable.menu_order, ORDER)
    ));

    public EmployeesListActivity() {
        super(R.color.pen_green, R.string.dash_employees);
    }

    public static void intentActivity(Context context) {
        Intent intent = new Intent(context, EmployeesListActivity.class);
        context.startActivity(intent);
    }

    public static void intentActivityAsChooser(Activity parent, int requestCode) {
        intentActivityAsChooser(parent, requestCode, null);
    }

    /**
     * A null list lists every working employee; otherwise the ids are copied into an ArrayList
     * because putIntegerArrayListExtra takes that type.
     */
    public static void intentActivityAsChooser(Activity parent, int requestCode, List<Integer> employeeIds) {
        Intent intent = new Intent(parent, EmployeesListActivity.class);
        intent.putExtra(IS_CHOOSER, true);
        if (employeeIds != null) intent.putIntegerArrayListExtra(EMPLOYEE_IDS, new ArrayList<Integer>(employeeIds));
        parent.startActivityForResult(intent, requestCode);
    }

    @Override
    protected boolean showContextDialog() {
        return false;
    }

    @Override
    protected void buildLayout() {
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // containsKey treats any stored value as chooser mode; intentActivityAsChooser always
            // stores true.
            isChooser = bundle.containsKey(IS_CHOOSER);
            if (bundle.containsKey(EMPLOYEE_IDS)) {
                // A set makes the per-employee contains check in refresh direct and collapses
                // duplicate ids.
                employeeIdsFilter = new HashSet<Integer>(bundle.getIntegerArrayList(EMPLOYEE_IDS)) ;
            }
        }
        setContentView(R.layout.employees_list);

        listView = (ListView) findViewById(R.id.list);
        refresh();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long employeeId) {
                // In chooser mode the tapped Employee's id and name go back as the result and the
                // screen closes instead of opening a card.
                if (isChooser) {
                    final Employee employee = (Employee) adapterView.getItemAtPosition(position);
                    final Intent resultIntent = new Intent();
                    resultIntent.putExtra(EMPLOYEE_ID, employee.getId());
                    resultIntent.putExtra(EMPLOYEE_NAME, employee.getName());
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                } else {
                    // The adapter's row id is used as the employee id, and the online flag is
                    // whether that id is in the set the adapter last received.
                    EmployeeCardActivity.intentActivity(EmployeesListActivity.this, (int) employeeId, R.string.dash_employees, adapter.getOnlineIds().contains((int) employeeId));
                }
            }
        });

        setupContextMenu(listView, R.string.employee, R.array.employee_list_context_menu, new CustomDialog.Listener() {
            @Override
            public void onClick(int menuItemId, int clickedItemId) {
                // clickedItemId is passed as the employee id to the task and edit screens, while
                // call and email act on the context-menu object.
                final Employee employee = (Employee) getContextMenuObject();
                switch (menuItemId) {
                    case CALL:
                        employeeAction(EmployeeQuickActions.CALL_ACTION, employee);
                        break;
                    case EMAIL:
                        employeeAction(EmployeeQuickActions.EMAIL_ACTION, employee);
                        break;
                    case ASSIGN_TASK:
                        TaskEditActivity.intentActivityWithResponsible(EmployeesListActivity.this, clickedItemId);
                        break;
                    case EDIT:
                        EmployeeEditActivity.intentActivity(EmployeesListActivity.this, clickedItemId);
                        break;
                    case SHOW_TASKS:
                        TasksListActivity.intentActivity(EmployeesListActivity.this, clickedItemId);
                        break;
                }
            }
        });
        runAsyncRefresh();
    }

    @Override
    protected int getEmptyPlaceholderTextId() {
        return R.string.empty_employees;
    }

    private void employeeAction(int action, Employee employee) {
        EmployeeQuickActions quickActions = new EmployeeQuickActions(this);
        quickActions.performAction(action, employee);
    }

    @Override
    protected void onPrepareContextMenu(CustomDialog customDialog) {
        super.onPrepareContextMenu(customDialog);
        List<String> items = ViewsHelper.getStrings(this, R.array.employee_list_context_menu);
        // Each label is paired with its item number, so after EDIT is removed the rest keep their
        // original ids and the listener's switch still matches. Example: without edit rights the
        // dialog shows four labels numbered 0, 1, 2 and 4, and the fourth still opens tasks.
        List<Integer> itemNumbers = new ArrayList<Integer>(Arrays.asList(CALL, EMAIL, ASSIGN_TASK, EDIT, SHOW_TASKS));
        final Employee employee = (Employee) getContextMenuObject();
        // When the employee or their login is null, no check is made and the edit item stays.
        if (employee != null && employee.getLogin() != null) {
            if (!getApp().canEditEmployee(employee.getLogin())) {
                ViewsHelper.removeMenuItem(items, itemNumbers, EDIT);
            }
        }
        customDialog.setItems(items, itemNumbers);
    }

    private void refresh() {
        // Chooser mode always lists working employees, whatever the saved preference says.
        isGetWorking = isChooser || getApp().getOnlyWorkingEmployees();
        final List<Employee> employees;
        if (isChooser || getApp().getOnlyWorkingEmployees()) {
            employees = EmployeeDaoHelper.getWorking(getHelper());
        } else {
            employees = EmployeeDaoHelper.getAll(getHelper());
        }
        List<Employee> filteredEmployees = new ArrayList<Employee>();
        // Example: with filter {3, 7} and working employees 3 and 5, only employee 3 is listed.
        if (employeeIdsFilter != null) {
            for (Employee employee : employees) {
                if (employeeIdsFilter.contains(employee.getId()))
                    filteredEmployees.add(employee);
            }
        } else filteredEmployees.addAll(employees);
        // The adapter, list and menu are changed on the UI thread because refresh is also called
        // from doInBackground.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first call creates the adapter; later calls give the new list to the same
                // adapter, whose grouping state is read below for the menu label.
                if (adapter == null) {
                    adapter = new EmployeesListAdapter(EmployeesListActivity.this, filteredEmployees);
                    listView.setAdapter(adapter);
                } else {
                    adapter.refresh(filteredEmployees);
                }
                // The menu is rebuilt, so the working-filter label and icon are applied again to
                // the new menu.
                createCustomMenu();
                updateOnlyWorkingMenu();
                // The new menu names the grouping the next tap will switch to, as a tap does.
                customMenu.getMenuUpdater(DEPARTMENT_OR_SURNAME).setText(adapter.isGroupByName() ? R.string.department : R.string.last_name);
                showEmptyPlaceholderIfNecessary(listView);
                adapter.notifyDataSetChanged();
                showEmptyPlaceholderIfNecessary(listView);
            }
        });
    }

    /**
     * The progress dialog is shown before the background load and dismissed after it finishes, and
     * the user cannot cancel it.
     */
    private void runAsyncRefresh() {
        new AsyncTask<Void, Void, Void>() {
            private ProgressDialog pg;

            @Override
            public void onPreExecute() {
                pg = new ProgressDialog(EmployeesListActivity.this);
                pg.setMessage(getString(R.string.loading));
                pg.setIndeterminate(true);
                pg.setCancelable(false);
                pg.show();
                super.onPreExecute();
            }
            @Override
            protected Void doInBackground(Void... params) {
                refresh();
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                // Any exception from dismiss is ignored, and onPostExecute continues.
                try { pg.dismiss();} catch (Exception e) {}
                super.onPostExecute(result);
            }
        }.execute((Void[])null);
    }

    /**
     * The label names what the next tap will do: with only working employees shown it reads "all"
     * with the no-filter icon, otherwise "working" with the filter icon. The null check covers
     * menus without this item, as in chooser mode where createCustomMenu leaves it out.
     */
    private void updateOnlyWorkingMenu() {
        final CustomMenu.MenuUpdater menuUpdater = customMenu.getMenuUpdater(ONLY_WORKING);
        if (menuUpdater != null) {
            final boolean onlyWorking = getApp().getOnlyWorkingEmployees();
            menuUpdater.setText(onlyWorking ? R.string.all : R.string.working);
            menuUpdater.setIcon(onlyWorking ? R.drawable.menu_no_filter : R.drawable.menu_filter);
        }
    }

    private void createCustomMenu() {
        final List<CustomMenuItem> items = new ArrayList<CustomMenuItem>();
        for (CustomMenuItem item : allMenuItems) {
            if ((item.getId() == CREATE_EMPLOYEE && !getApp().canCreateEmployee()) ||
                (item.getId() == ONLY_WORKING && isChooser)) continue;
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
    protected void onResume() {
        super.onResume();
        // Chooser mode fetches no online status; the flag stops a second request while the first
        // is still running.
        if (!isChooser && !retrievingOnlineStatus) {
            retrievingOnlineStatus = true;
            new AsyncTask<Void, Void, Set<Integer>>() {
                private Exception exception;
                @Override
                protected Set<Integer> doInBackground(Void... voids) {
                    exception = null;
                    try {
                        return getApi().getOnlineEmployeeIds();
                    } catch (ApiException e) {
                        exception = e;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(final Set<Integer> onlineIds) {
                    // After destruction the result is dropped and retrievingOnlineStatus stays
                    // set.
                    if (destroyed) return;
                    // The flag is cleared in the posted runnable so a later resume can request
                    // again; on failure processException handles the error and the adapter's
                    // online ids stay as they were.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            retrievingOnlineStatus = false;
                            if (exception != null) {
                                processException(exception);
                            } else {
                                adapter.setOnlineIds(onlineIds);
                            }
                        }
                    });
                }
            }.execute((Void) null);
        }
    }

    @Override
    public void onCustomMenuClicked(int itemId, CustomMenu.MenuUpdater menuUpdater) {
        super.onCustomMenuClicked(itemId, menuUpdater);
        switch (itemId) {
            case CREATE_TASK:
                TaskEditActivity.intentActivity(this);
                break;
            case CREATE_EMPLOYEE:
                EmployeeEditActivity.intentActivity(this);
                break;
            case SEARCH:
                searchSpecifiedItems();
                break;
            case ONLY_WORKING:
                // Flips the saved preference, then reloads in the background so that the list and
                // the toggle's label follow it.
                getApp().setOnlyWorkingEmployees(!getApp().getOnlyWorkingEmployees());
                runAsyncRefresh();
                break;
            case DEPARTMENT_OR_SURNAME:
                // The label names the other grouping; for example, once grouping is by name the
                // item reads "department".
                adapter.changeGroupBy();
                int textResId = adapter.isGroupByName() ? R.string.department : R.string.last_name;
                menuUpdater.setText(textResId);
                break;
            case ORDER:
                // Only the adapter's order flips; nothing is reloaded from the database.
                adapter.changeSortOrder();
                break;
        }
    }

    @Override
    protected CustomMenu getCustomMenu() {
        return customMenu;
    }

    @Override
    public void searchSpecifiedItems() {
        intentSearch(false, false, false, true);
    }
}
