/*
 * Builds the task dashboard screen: a list of tiles for fixed task folders, saved filters,
 * notifications, business events and employees, each with a count, plus a header, an account menu
 * and a sliding drawer menu. Subclasses supply the layout through buildLayout() and pick the
 * header style through the constructors. The tiles live in the static DASHBOARD_ITEMS array, which
 * is rebuilt on every onResume from the database and from a preference listing the visible tile
 * types. A background task then counts each tile's contents and posts the numbers back to the UI
 * thread, where they are written into the same tile objects and the adapter is refreshed. In edit
 * mode the same tiles are shown with checkboxes, and saving writes the checked types back to that
 * preference.
 */
package ru.ixrerel.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ixrerel.R;
import ru.ixrerel.adapters.DashboardListAdapter;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.api.utils.ISelector;
import ru.ixrerel.controller.requests.LoginAndRefreshRequest;
import ru.ixrerel.controller.requests.UnsubscribeC2dmRequest;
import ru.ixrerel.controller.requests.UnsubscribeC2dmRequestSilent;
import ru.ixrerel.helpers.C2dmHelper;
import ru.ixrerel.helpers.CollectionUtils;
import ru.ixrerel.helpers.CustomDialog;
import ru.ixrerel.helpers.ErrorReporter;
import ru.ixrerel.helpers.ViewsHelper;
import ru.ixrerel.model.Employee;
import ru.ixrerel.model.Filter;
import ru.ixrerel.services.UpdateUnsavedResourcesService;
import ru.ixrerel.storage.DatabaseHelper;
import ru.ixrerel.storage.EmployeeDaoHelper;
import ru.ixrerel.storage.FilterDaoHelper;
import ru.ixrerel.storage.TaskProjectDaoHelper;
import ru.ixrerel.widgets.CustomMenu;
import ru.ixrerel.widgets.CustomMenuItem;
import ru.ixrerel.widgets.SearchPopUp;
import ru.ixrerel.widgets.SlidingTray;

public abstract class BaseDashboardActivity extends BaseActivity {
    /**
     * Only read in onCreate: when true the left header button is switched to its triangle form and
     * closes the screen.
     */
    private final boolean topLeftButtonSendsBack;
    private final boolean isMainDashboard;
    /**
     * Read in onCreate either as a color resource or as a drawable resource, depending on
     * headerBackgroundIsColor.
     */
    private final int headerBackgroundRes;
    private int topLeftButtonTextRes;
    private boolean headerButtonIsTriangle;
    /**
     * Defaults to a color; a subclass must change it before the check in onCreate runs, for
     * example in its constructor or in buildLayout(), or the resource is read the wrong way.
     */
    private boolean headerBackgroundIsColor = true;
    private final static String DASHBOARD_ITEMS_DIVIDER = "___";
    protected static final String TOP_LEFT_BUTTON_TEXT_RES = "TOP_LEFT_BUTTON_TEXT_RES";
    /**
     * Holds the visible tile types joined by DASHBOARD_ITEMS_DIVIDER; while it is absent every
     * tile is shown.
     */
    private static final String PREFERENCE_VISIBLE_DASHBOARD_ITEMS = "PREFERENCE_VISIBLE_DASHBOARD_ITEMS";
    private static final int DASH_CREATE_TASK = 1000;
    private static final int DASH_SEARCH = 1001;
    private static final int DASH_EDIT = 1002;
    /**
     * Shared by every instance and replaced on each getDashboardItems() call; both the count task
     * and updateDashboard() work on whichever array is current when they run.
     */
    private static DashboardItem[] DASHBOARD_ITEMS = null;

    private static CustomMenuItem[] dashboardMenuItems = {
            new CustomMenuItem(R.string.create_task, R.drawable.menu_add, DASH_CREATE_TASK),
            new CustomMenuItem(R.string.search, R.drawable.menu_search, DASH_SEARCH),
            new CustomMenuItem(R.string.edit, R.drawable.menu_edit, DASH_EDIT)};

    protected Button headerButton;
    private Button headerButtonTriangle;
    private DashboardListAdapter adapter;
    private ListView itemsList;
    /**
     * Volatile because the count task reads it on a background thread while onDestroy writes it on
     * the UI thread.
     */
    protected volatile boolean destroyed;

    protected BaseDashboardActivity(int headerBackgroundRes, int topLeftButtonTextRes) {
        // This form never sends the user back from the left button and is never the main
        // dashboard.
        this(false, headerBackgroundRes, topLeftButtonTextRes, false);
    }

    protected BaseDashboardActivity(boolean topLeftButtonSendsBack, int headerBackgroundRes) {
        this(topLeftButtonSendsBack, headerBackgroundRes, 0);
    }

    protected BaseDashboardActivity(boolean topLeftButtonSendsBack, int headerBackgroundRes,
            int topLeftButtonTextRes, boolean isMainDashboard) {
        this.topLeftButtonSendsBack = topLeftButtonSendsBack;
        this.headerBackgroundRes = headerBackgroundRes;
        this.topLeftButtonTextRes = topLeftButtonTextRes;
        this.isMainDashboard = isMainDashboard;
    }

    protected BaseDashboardActivity(boolean topLeftButtonSendsBack, int headerBackgroundRes,
            int topLeftButtonTextRes) {
        this(topLeftButtonSendsBack, headerBackgroundRes, topLeftButtonTextRes, false);
    }

    public void setHeaderBackgroundIsColor(boolean headerBackgroundIsColor) {
        this.headerBackgroundIsColor = headerBackgroundIsColor;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets a count task that has not started its loop yet skip the database work for a dead
        // screen.
        destroyed = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must call setContentView first: every findViewById below depends on it, and
        // onContentChanged() fetches the drawer during that call.
        buildLayout();

        itemsList = (ListView)findViewById(R.id.itemsList);
        itemsList.setDivider(null);

        // The two account buttons are optional; initDashboardAccountButton() skips any id the
        // layout lacks.
        initDashboardAccountButton(R.id.button_dashboard_account);
        initDashboardAccountButton(R.id.button_header_account);

        // The main dashboard layout is not expected to have the header buttons, header layout or
        // drawer, so all header setup is done only for other dashboards.
        if (!isMainDashboard) {
            headerButton = (Button)findViewById(R.id.button_header_left);
            headerButtonTriangle = (Button)findViewById(R.id.button_header_left_triangle);
            if (topLeftButtonSendsBack) {
                // When topLeftButtonSendsBack is false, initHeaderButton() is never called and the
                // plain (non-triangle) header button stays active.
                initHeaderButton(true, new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
            if (headerBackgroundIsColor) {
                setHeaderBackground(getResources().getColor(headerBackgroundRes));
            } else {
                setHeaderBackground(getResources().getDrawable(headerBackgroundRes));
            }
            // As in the account menu, a text resource of 0 or less means "back".
            setButtonOpenText(getString(topLeftButtonTextRes > 0 ? topLeftButtonTextRes : R.string.back));
            ((Button)findViewById(R.id.button_header_account)).setText(getSavedLogin());
        }

        // Visibility is derived from isEditableDashboard(), so the save and cancel bar follows the
        // subclass's edit mode.
        findViewById(R.id.save_cancel_buttons_container).setVisibility(ViewsHelper.getVisibility(isEditableDashboard()));
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // A failed save (nothing checked) keeps the screen open so the user can correct
                // the selection.
                if (saveDashboardItems()) {
                    finish();
                }
            }
        });
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });

        // Built after the layout so getAlternativeCustomMenu() can hand it out while the drawer is
        // open.
        dashboardMenu = new CustomMenu(this, dashboardMenuItems);
    }

    protected abstract void buildLayout();
    
    protected void setTopLeftButtonTextRes(int topLeftButtonTextRes) {
        this.topLeftButtonTextRes = topLeftButtonTextRes;
    }

    protected int getTopLeftButtonTextRes() {
        return topLeftButtonTextRes;
    }

    /**
     * Subclasses that let the user choose visible tiles override this to return true; it drives
     * both the save bar and initDashboard(editable).
     */
    protected boolean isEditableDashboard() {
        return false;
    }

    private SlidingTray drawer;

    /**
     * Runs during setContentView() inside buildLayout(), so for any non-main dashboard the layout
     * must contain a SlidingTray with id drawer, or the setOrientation call fails.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();

        if (!isMainDashboard) {
            drawer = (SlidingTray) findViewById(R.id.drawer);
            drawer.setOrientation(SlidingTray.BOTTOM);
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first; only a second back press leaves the screen. The main
        // dashboard never holds a drawer, so the isMainDashboard check comes first.
        if (!isMainDashboard && drawer.isOpened()) {
            drawer.animateClose();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Exactly one of the two header buttons is visible afterwards, and the listener goes only to
     * that one.
     */
    private void initHeaderButton(boolean isTriangle, View.OnClickListener onClickListener) {
        headerButtonIsTriangle = isTriangle;
        headerButton.setVisibility(isTriangle ? View.GONE : View.VISIBLE);
        headerButtonTriangle.setVisibility(isTriangle ? View.VISIBLE : View.GONE);
        getActiveHeaderButton().setOnClickListener(onClickListener);
    }

    /**
     * Every later header text change goes through this, so it reaches whichever button
     * initHeaderButton() made visible.
     */
    private Button getActiveHeaderButton() {
        return headerButtonIsTriangle ? headerButtonTriangle : headerButton;
    }

    private void setHeaderBackground(int color){
        FrameLayout headerLayout = (FrameLayout) findViewById(R.id.header_layout);	
        headerLayout.setBackgroundColor(color); 
    }

    private void setHeaderBackground(Drawable drawable){
        FrameLayout headerLayout = (FrameLayout) findViewById(R.id.header_layout);	
        headerLayout.setBackgroundDrawable(drawable); 
    }

    protected void setButtonOpenText(String text) {
        getActiveHeaderButton().setText(text);
    }
    private static final String PREFERENCE_NEED_WAVE = "needWave";

    private void initDashboardAccountButton(int resId) {
        Button button = (Button)findViewById(resId);
        // A null button means the layout has no such view; the call is then a no-op.
        if (button != null) {
            button.setText(getSavedLogin());
            button.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    showAccountMenu();
                }

            });
        }
    }

    /**
     * Picks one of four option arrays from two flags: push messaging (C2DM) on or off, and the
     * wave preference, which defaults to true. For example, with C2DM on and the preference never
     * set, the subscribed-wave array is shown.
     */
    private void showAccountMenu() {
        int res;
        SharedPreferences wavePreferences = getSharedPreferences(PREFERENCE_NEED_WAVE, MODE_PRIVATE);
        final boolean needWave = wavePreferences.getBoolean("need", true);
        if (getApp().getC2dmEnabled()) {
            if (needWave) {
                res = R.array.account_options_subscribed_wave;

            } else {
                res = R.array.account_options_subscribed_not_wave;
            }
        } else {
            if (needWave) {
                res = R.array.account_options_not_subscribed_wave;
            } else {
                res = R.array.account_options_not_subscribed_not_wave;
            }

        }
        CustomDialog customDialog = new CustomDialog(this, R.string.account, res);
        customDialog.setOnClickListener(new CustomDialog.Listener() {

            public void onClick(int menuItemNumber, int id) {
                // Dispatch uses only the item position, so all four arrays must keep the same
                // order: logout, refresh, own card, C2DM toggle, wave toggle, about.
                switch (menuItemNumber) {
                case 0:
                    unsubscribeC2dmAndLogout();
                    break;
                case 1: {
                    LoginAndRefreshRequest loginAndRefreshRequest = new LoginAndRefreshRequest(BaseDashboardActivity.this);
                    // Refreshes with the stored credentials without a new login and without a
                    // login progress indicator.
                    loginAndRefreshRequest.setDoLogin(false);
                    loginAndRefreshRequest.setAccount(getSavedAccount());
                    loginAndRefreshRequest.setLogin(getSavedLogin());
                    loginAndRefreshRequest.setPassword(getSavedPassword());
                    loginAndRefreshRequest.setShowLoggingProgress(false);
                    loginAndRefreshRequest.commit();
                    break;
                }
                case 2: {
                    Employee myself = getCurrentUser();
                    // Falls back to id 0 when no current user is known, and the employee card is
                    // opened with that id.
                    int myselfId = myself != null ? myself.getId() : 0;
                    int topLeftButtonTextRes = getTopLeftButtonTextRes();
                    if (topLeftButtonTextRes <=0) {
                        topLeftButtonTextRes = R.string.back;
                    }
                    EmployeeCardActivity.intentActivity(BaseDashboardActivity.this, myselfId, topLeftButtonTextRes, false);
                    break;
                }
                case 3:
                    toggleC2dmEnabled();
                    break;
                case 4:
                    toggleNeedWave();
                    break;
                case 5:
                    createAboutDialog().show();
                    break;
                }
            }

        });
        customDialog.show();
    }

    private void toggleNeedWave() {
        SharedPreferences wavePreferences = getSharedPreferences(PREFERENCE_NEED_WAVE, MODE_PRIVATE);
        // Reads with the same default as showAccountMenu(), so the first toggle on a fresh install
        // stores false.
        boolean needWave = wavePreferences.getBoolean("need", true);
        SharedPreferences.Editor editor = wavePreferences.edit();
        editor.putBoolean("need",!needWave);
        editor.commit();
    }

    /**
     * The request is issued first and the flag changed only afterwards, so the flag reflects the
     * user's choice whether or not the request succeeds.
     */
    private void toggleC2dmEnabled() {
        if (getApp().getC2dmEnabled()) {
            new UnsubscribeC2dmRequestSilent(getApp()).commit();
            getApp().setC2dmEnabled(false);
        } else {
            C2dmHelper.subscribeForC2dmUpdates(getApp());
            getApp().setC2dmEnabled(true);
        }
    }

    private void unsubscribeC2dmAndLogout() {
        // Logging out with unsaved comments asks for confirmation; answering no leaves the user
        // logged in and nothing else changes.
        if (haveUnsavedComments()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.have_unsaved_comments_message);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    unsubscribeC2dmAndLogoutImpl();
                }
            });
            builder.setNegativeButton(android.R.string.no, null);
            builder.show();
        } else {
            unsubscribeC2dmAndLogoutImpl();
        }
    }

    private boolean haveUnsavedComments() {
        return  getHelper().getCommentDao().queryForEq("unsaved", true).size() > 0;
    }
    
    private void unsubscribeC2dmAndLogoutImpl() {
        // Stopped before logging out so the unsaved-resources service is not left running after
        // the session ends.
        UpdateUnsavedResourcesService.stopService(getApplicationContext());
        
        // The unsubscribe call is made only when C2DM is on and the network is reachable;
        // otherwise logout runs straight away.
        if (getApp().getC2dmEnabled() && isInternetAvailable()) {
            new UnsubscribeC2dmRequest(BaseDashboardActivity.this) {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    setProgressTitle(BaseDashboardActivity.this.getString(R.string.logging_out));
                };

                @Override
                protected void onFinish(Void result) {
                    // Logout follows a successful unsubscribe.
                    BaseDashboardActivity.this.logout(null);
                }

                @Override
                protected void handleException(final ApiException e) {
                    // Failure still logs the user out; the progress is hidden and the error
                    // reported on the UI thread first.
                    postToUi(new Runnable() {

                        public void run() {
                            hideProgress();
                            ErrorReporter.processHandledException(e);
                            BaseDashboardActivity.this.logout(null);
                        }
                    });
                }
            }.commit();
        } else {
            logout(null);
        }
    }
    private Dialog createAboutDialog() {
        String version = getAppVersion();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.about_app, version));
        return builder.create();
    }

    private String getAppVersion() {
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this lookup is not expected to fail.
            throw new RuntimeException(e); // unexpected for this app
        }
        return pInfo.versionName;
    }

    /**
     * Tile order is fixed: eight built-in tiles, then one tile per saved filter, then
     * notifications, business and employees. With two saved filters the array holds thirteen tiles
     * and the filters sit at indexes 8 and 9.
     */
    private void createDashboardItems() {
        List<DashboardItem> result = new ArrayList<DashboardItem>();
        result.add(new DashboardItem(DashboardItem.Type.ALL_TASKS, R.drawable.dash_all_tasks, R.string.dash_all_tasks));
        result.add(new DashboardItem(DashboardItem.Type.INPUT, R.drawable.dash_input, R.string.dash_input));
        result.add(new DashboardItem(DashboardItem.Type.OUTPUT, R.drawable.dash_output, R.string.dash_output));
        result.add(new DashboardItem(DashboardItem.Type.INFIRE, R.drawable.dash_infire, R.string.dash_infire));
        result.add(new DashboardItem(DashboardItem.Type.FAVORITES, R.drawable.dash_favorite, R.string.dash_favorites));
        result.add(new DashboardItem(DashboardItem.Type.PROJECTS, R.drawable.dash_projects, R.string.dash_only_projects));
        result.add(new DashboardItem(DashboardItem.Type.FINISHED, R.drawable.dash_finished, R.string.dash_finished));
        result.add(new DashboardItem(DashboardItem.Type.AUDIT, R.drawable.dash_audit, R.string.dash_audit));

        DatabaseHelper helper = getHelper();
        RuntimeExceptionDao<Filter, Integer> filterDao = helper.getFilterDao();
        List<Filter> allfilter = FilterDaoHelper.getAllFilters(filterDao);
        if (!allfilter.isEmpty()) {
            for (int i = 0; i < allfilter.size(); i++) {
                Filter filter = allfilter.get(i);
                // Filter tiles take their label from the trimmed filter name rather than a string
                // resource, and their number and code come straight from the stored filter.
                DashboardItem item = new DashboardItem(DashboardItem.Type.FILTER, R.drawable.dash_all_tasks_filtered,
                        filter.getName().trim());
                item.number = filter.getCount();
                item.code = filter.getCode();
                result.add(item);
            }
        }
        result.add(new DashboardItem(DashboardItem.Type.NOTIFICATIONS, R.drawable.dash_notifications, R.string.dash_notifications));
        result.add(new DashboardItem(DashboardItem.Type.BUSINESS, R.drawable.dash_business, R.string.dash_business));
        result.add(new DashboardItem(DashboardItem.Type.EMPLOYEES, R.drawable.dash_employees, R.string.dash_employees));
        DASHBOARD_ITEMS = listToArray(result);
    }
    /**
     * Copies in list order; an empty list gives an empty array.
     */
    public static DashboardItem[] listToArray(List<DashboardItem> list) {
        DashboardItem[] result = new DashboardItem[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i);
        }
        return result;
    }
    protected void initDashboard(final boolean editable) {
        // Edit mode lists every tile so unchecked ones can be checked again; normal mode lists
        // only the visible ones.
        List<DashboardItem> items = getDashboardItems(!editable);
        adapter = new DashboardListAdapter(this, items, editable);
        itemsList.setAdapter(adapter);
        itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDashboardItem(adapter.getItem(position));
            }
        });

        // Counts are filled in only in normal mode; edit mode shows the tiles without refreshing
        // their numbers.
        if (!editable) {
            startNumbersTask();
        }
    }

    private void startNumbersTask() {
        // The types are copied on the calling thread, so the background loop works on this
        // snapshot even if DASHBOARD_ITEMS is replaced meanwhile.
        final List<DashboardItem.Type> types = CollectionUtils.map(Arrays.asList(DASHBOARD_ITEMS), new ISelector<DashboardItem, DashboardItem.Type>() {

            public DashboardItem.Type get(DashboardItem object) {
                return object.type;
            }
        });
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Checked once before the loop only; a screen destroyed mid-loop still
                    // finishes its queries.
                    if (destroyed) return null;
                    for (DashboardItem.Type type : types) {
                        // Filter tiles are skipped because their numbers already came from the
                        // stored filters in createDashboardItems().
                        if (type == DashboardItem.Type.FILTER)
                            continue;
                        int number = (int) getNumberOfItems(type);
                        updateDashboard(type, number);
                    }
                } catch (Exception e) {
                    ErrorReporter.processHandledException(e);
                }
                return null;
            }
        }.execute((Void)null);
    }

    @Override
    protected void onDbUpdated() {
        super.onDbUpdated();

        // New database content can change every count, so the numbers are recomputed whenever the
        // database is updated.
        startNumbersTask();
    }

    private void updateDashboard(final DashboardItem.Type type, final int number) {
        // Posted to the handler because the background task must not touch the tiles or the
        // adapter from its own thread.
        getHandler().post(new Runnable() {

            public void run() {
                for (DashboardItem item : DASHBOARD_ITEMS) {
                    // Stops at the first tile of this type; each non-filter type appears once in
                    // the array.
                    if (item.type == type) {
                        item.number = number;
                        break;
                    }
                }
                // The adapter was given these same tile objects by getDashboardItems(), so
                // notifying it is enough to redraw the new number.
                adapter.notifyDataSetChanged();
            }
        });
    }

    private long getNumberOfItems(DashboardItem.Type type) {
        long count;
        TaskFolder folder = getFolder(type);
        if (folder != null) {
            // Folder-backed tiles are all counted the same way; the switch below handles only
            // tiles with no folder.
            count = TaskProjectDaoHelper.getCount(this, getHelper(), folder);
        } else {
            switch (type) {
            case NOTIFICATIONS:
                // The notifications tile counts notifications plus approvals, for example 3
                // notifications and 2 approvals give 5.
                count = getHelper().getNotificationDao().countOf() + getHelper().getApprovalDao().countOf();
                break;
            case FAVORITES:
                count = FavoriteActivity.getCount(getHelper());
                break;
            case EMPLOYEES:
                count = EmployeeDaoHelper.getWorkingCount(getHelper());
                break;
            default:
                // Types with no count, such as BUSINESS, get -1.
                count = -1;
            }
        }
        return count;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume picks up filters, visibility changes saved in the edit screen
        // and fresh counts.
        initDashboard(isEditableDashboard());
    }

    private void openDashboardItem(DashboardItem item) {
        TaskFolder folder = getFolder(item.type);
        if (folder != null) {
            if (item.type != DashboardItem.Type.FILTER) {
                TasksListActivity.intentActivity(this, folder);
            } else {
                // All filter tiles share the FILTER folder, so the filter's code is what selects
                // which filter the list shows.
                TasksListActivity.intentActivity(this, folder, item.code);
            }
        } else {
            switch (item.type) {
            case NOTIFICATIONS:
                NotificationsActivity.intentActivity(this);
                break;
            case FAVORITES:
                FavoriteActivity.intentActivity(this);
                break;
            case EMPLOYEES:
                EmployeesListActivity.intentActivity(this);
                break;
            case BUSINESS:
                showEvents();
                break;
            }
        }
    }
    /**
     * Maps tile types to task folders; null means the tile opens its own screen instead of a task
     * list.
     */
    private TaskFolder getFolder(DashboardItem.Type type) {
        TaskFolder folder;
        switch (type) {
        case ALL_TASKS:folder = TaskFolder.ALL; break;
        case INPUT:folder = TaskFolder.INCOMING; break;
        case OUTPUT:folder = TaskFolder.OUTGOING; break;
        case AUDIT:folder = TaskFolder.AUDITING; break;
        case INFIRE:folder = TaskFolder.URGENT; break;
        case PROJECTS:folder = TaskFolder.PROJECTS; break;
        case FINISHED:folder = TaskFolder.FINISHED; break;
        case FILTER:folder = TaskFolder.FILTER; break;
        case OVERDUE:folder = TaskFolder.OVERDUE; break;
        default:folder = null; break;
        }
        return folder;
    }

    private void showEvents() {
        BusinessActivity.intentActivity(this);
    }
    private List<DashboardItem> getDashboardItems(boolean onlyVisible) {
        // Rebuilt each time so the tiles match the current filters in the database.
        createDashboardItems();
        String visibleItemsStr = getApp().getPreferences().getString(PREFERENCE_VISIBLE_DASHBOARD_ITEMS, null);
        List<DashboardItem> items;

        if (visibleItemsStr == null) {
            // With no saved preference the isChecked flags are left as they are.
            items = Arrays.asList(DASHBOARD_ITEMS);
        } else {
            // Each key is a type name. For example, "INPUT___FAVORITES" makes only the incoming
            // and favorites tiles visible. All filter tiles share the key FILTER, so they are
            // shown or hidden together.
            List<String> visibleItemsKeys = Arrays.asList(visibleItemsStr.split(DASHBOARD_ITEMS_DIVIDER));
            items = new ArrayList<DashboardItem>();
            for (DashboardItem item : DASHBOARD_ITEMS) {
                // isChecked is set even when onlyVisible is false, so the edit screen opens with
                // the saved selection ticked.
                item.isChecked = visibleItemsKeys.contains(item.type.toString());
                if (!onlyVisible || item.isChecked) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    protected boolean saveDashboardItems() {
        List<DashboardItem> items = adapter.getObjects();
        String visibleItemsKeys = CollectionUtils.mapAndJoin(items, DASHBOARD_ITEMS_DIVIDER, new ISelector<DashboardItem, String>() {

            public String get(DashboardItem object) {
                // Unchecked tiles map to null; checked ones give their type name, so several
                // filter tiles all give FILTER.
                return object.isChecked ? object.type.toString() : null;
            }
        });
        // An empty result is refused and the preference is left unchanged, so the dashboard can
        // never be saved with no tiles.
        if (visibleItemsKeys.length() == 0) {
            showError(R.string.choose_at_least_one_item);
            return false;
        }
        SharedPreferences.Editor editor = getApp().getPreferences().edit();
        editor.putString(PREFERENCE_VISIBLE_DASHBOARD_ITEMS, visibleItemsKeys);
        editor.commit();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // The hardware search key opens search over all four kinds of content and is not passed
        // on.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            searchSpecifiedItems();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    public void searchSpecifiedItems() {
        intentSearch(true, true, true, true);
    }

    protected final void intentSearch(boolean showProjects, boolean showTasks, boolean showComments,
            boolean showEmployees) {
        new SearchPopUp().initiatePopupWindow(this, showProjects, showTasks, showComments, showEmployees);
    }

    private CustomMenu dashboardMenu;

    protected CustomMenu getDashboardMenu() {
        return dashboardMenu;
    }

    @Override
    protected CustomMenu getAlternativeCustomMenu() {
        // The dashboard menu replaces the normal menu only while the drawer is open; the main
        // dashboard has no drawer and always gets null here.
        return (drawer != null && drawer.isOpened()) ? dashboardMenu : null;
    }

    @Override
    public void onCustomMenuClicked(int itemId, CustomMenu.MenuUpdater menuUpdater) {
        // The base handler runs first; the ids below are the ones given to dashboardMenuItems, and
        // other ids are left to it.
        super.onCustomMenuClicked(itemId, menuUpdater);

        switch (itemId) {
        case DASH_CREATE_TASK:
            TaskEditActivity.intentActivity(this);
            break;
        case DASH_SEARCH:
            searchSpecifiedItems();
            break;
        case DASH_EDIT:
            editDashboard();
            break;
        }
    }

    private void editDashboard() {
        EditDashboardActivity.intentActivity(this);
    }
}
