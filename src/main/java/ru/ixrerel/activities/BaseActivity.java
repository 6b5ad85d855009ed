/*
 * Common base for the app's ORMLite-backed activities. It wires a long-click context-menu dialog
 * for list views, toggles up to two custom menus from the menu and back keys, swallows touches
 * that close those menus, and forwards errors to ErrorReporter. While resumed it listens for the
 * update broadcast and calls onDbUpdated, which refreshes the application's rights cache in the
 * background and marks the activity as up to date. Every resume after the first also calls
 * onDbUpdated when UpdateNotifier reports pending changes. Subclasses supply menus, placeholder
 * text and context-menu behaviour by overriding the hooks that return null, 0 or true here.
 */
package ru.ixrerel.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.util.Timer;

import ru.ixrerel.Constants;
import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.R;
import ru.ixrerel.api.ApiProvider;
import ru.ixrerel.api.IxrerelApi;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.helpers.CustomDialog;
import ru.ixrerel.helpers.ErrorReporter;
import ru.ixrerel.helpers.ViewsHelper;
import ru.ixrerel.model.BaseIdModel;
import ru.ixrerel.model.BaseModel;
import ru.ixrerel.model.Employee;
import ru.ixrerel.storage.DatabaseHelper;
import ru.ixrerel.storage.EmployeeDaoHelper;
import ru.ixrerel.widgets.CustomMenu;

public class BaseActivity extends OrmLiteBaseActivity<DatabaseHelper>{
    /**
     * Action of the broadcast that asks resumed activities to refresh; the boolean extra named
     * below limits the refresh to activities that UpdateNotifier reports as needing it.
     */
    public static final String UPDATE_BROADCAST_ACTION = "ru.ixrerel.intent.UPDATE_ACTIVITY";
    public static final String UPDATE_ONLY_IF_MARKED_AS_NEEDS_UPDATING = "onlyIfMarkedAsNeedsUpdating";

	protected static final int CONTEXT_MENU = 10001;
    /**
     * Static, so all activities share one timer; logout cancels it.
     */
    protected static Timer timer = null;

    private CustomDialog contextMenuDialog;
    private int contextMenuTitleResId;
    private int contextMenuItemsArrayResId;
    
    private Handler handler = new Handler();

    /**
     * Item and id captured on the last long click and read when the context dialog is prepared;
     * the object is null when the adapter item is not a BaseIdModel.
     */
    private BaseIdModel contextMenuObject;

    private int contextMenuObjectId;


    private CustomDialog.Listener onContextMenuClickListener;

    protected BaseIdModel getContextMenuObject() {
        return contextMenuObject;
    }



    protected final String TAG = IxrerelApplication.composeTag(this);
    
    /**
     * Saves the dialog resources and listener, then installs a long-click handler. With the
     * default showContextDialog, which returns true, the click is not consumed and no dialog
     * opens. A subclass that returns false gets the CONTEXT_MENU dialog, which is removed first so
     * onCreateDialog builds it again for the current item.
     */
    protected void setupContextMenu(ListView listView, int contextMenuTitleResId, int contextMenuItemsArrayResId, final CustomDialog.Listener onContextMenuClickListener) {
        this.contextMenuTitleResId = contextMenuTitleResId;
        this.contextMenuItemsArrayResId = contextMenuItemsArrayResId;
        this.onContextMenuClickListener = onContextMenuClickListener;

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                Object object = adapterView.getItemAtPosition(position);
                // The row id is narrowed to int; onPrepareContextMenu then passes it to the dialog
                // as its parameter.
                contextMenuObjectId = (int) id;
                contextMenuObject = object instanceof BaseIdModel ? (BaseIdModel) object : null;
                if (showContextDialog()) {
                    return false;
                } else {
                    removeDialog(CONTEXT_MENU);
                    showDialog(CONTEXT_MENU);
                    return true;
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected boolean showContextDialog() { return true; }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (tryHideCustomMenu()) {
            return false;
        } else {
            try {
                return super.dispatchTouchEvent(ev);
            } catch (Exception e) {
                return false;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case CONTEXT_MENU:
                // Kept in a field because onPrepareDialog receives only the platform Dialog.
                contextMenuDialog = new CustomDialog(this, contextMenuTitleResId, contextMenuItemsArrayResId);
                dialog = contextMenuDialog.getDialog();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case CONTEXT_MENU:
                onPrepareContextMenu(contextMenuDialog);
                break;

            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Runs before each display, so the dialog carries the current listener and the id of the row
     * that was long-pressed.
     */
    protected void onPrepareContextMenu(CustomDialog dialog) {
    	dialog.setOnClickListener(onContextMenuClickListener);
        dialog.setDialogParameterId(contextMenuObjectId);
    }
    
    protected static void setVisible(View view, boolean isVisible) {
        view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public IxrerelApplication getApp() {
        return (IxrerelApplication)getApplication();
    }

    protected String getSavedLogin() {
        return getApp().getSavedLogin();
    }

    protected String getSavedPassword() {
        return getApp().getSavedPassword();
    }

    public String getSavedAccount() {
        return getApp().getSavedAccount();
    }

    public void processException(Exception ex) {
        ErrorReporter.processException(this, ex);
    }

    public void processException(Exception ex, String userFriendlyMessage) {
        ErrorReporter.processException(this, ex, userFriendlyMessage);
    }

    public void showError(int errorResId) {
        ErrorReporter.showError(this, errorResId);
    }

    public void showError(String message) {
        // A null message is replaced with a single space before it is passed on.
        ErrorReporter.showError(this, message == null ? " " : message);
    }

    public Handler getHandler() {
        return handler;
    }


    /**
     * Cancels the shared timer and ignores any failure, including a null timer. It then turns off
     * auto-login and blanks the stored password while keeping login and account, and hands control
     * to MainDashboardActivity with the reason.
     */
    public void logout(String reason) {
        try {
            Log.i("timer", "cancel");
            timer.cancel();
            timer.purge();
        } catch (Exception e) {
        }
        getApp().setAutologin(false);
        SharedPreferences.Editor edit = getApp().getPreferences().edit();
        edit.putString(Constants.PREFERENCE_PASSWORD, "");
        edit.commit();

        MainDashboardActivity.intentActivity(this, true, reason);
    }


    protected CustomMenu getCustomMenu() {
        return null;
    }

    protected CustomMenu getAlternativeCustomMenu() {
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles a custom menu and is always consumed; back first closes an open
        // menu and falls through to the default handling only when no menu was open.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showOrHideCustomMenu();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (tryHideCustomMenu()) {
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    /**
     * Both menus are checked without short-circuiting, so both are hidden if both are showing.
     */
    private boolean tryHideCustomMenu() {
        boolean isAlternateHidden = tryHideMenuImpl(getAlternativeCustomMenu());
        boolean isMenuHidden = tryHideMenuImpl(getCustomMenu());

        return isAlternateHidden || isMenuHidden;
    }

    private boolean tryHideMenuImpl(CustomMenu menu) {
        if (menu != null && menu.isShowing()) {
            menu.hide();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The alternative menu takes priority: the main menu is toggled only when
     * getAlternativeCustomMenu returns null.
     */
    private void showOrHideCustomMenu() {
        if (!showOrHideMenuImpl(getAlternativeCustomMenu())) {
            showOrHideMenuImpl(getCustomMenu());
        }
    }

    private boolean showOrHideMenuImpl(CustomMenu menu) {
        if (menu != null) {
            if (menu.isShowing()) {
                menu.hide();
            }
            else {
                onBeforeCustomMenuShow();
                menu.show(findViewById(android.R.id.content));
            }
        }

        // True whenever a menu exists, whether it was just shown or just hidden.
        return menu != null;
    }

    /**
     * Hides whichever menu is showing, so only the menu about to be shown ends up open.
     */
    protected void onBeforeCustomMenuShow() {
        CustomMenu alternateMenu = getAlternativeCustomMenu();
        CustomMenu menu = getCustomMenu();

        if (alternateMenu != null && alternateMenu.isShowing()) {
            alternateMenu.hide();
        }
        
        if (menu != null && menu.isShowing()) {
            menu.hide();
        }
    }

    public void onCustomMenuClicked(int menuItemId, CustomMenu.MenuUpdater menuUpdater) {
    }

    private boolean firstOnResume = true;

    /**
     * An extra of false refreshes every time; true refreshes only when
     * UpdateNotifier.needsUpdating returns true.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean onlyIfMarkedAsNeedsUpdating = intent.getBooleanExtra(UPDATE_ONLY_IF_MARKED_AS_NEEDS_UPDATING, false);
            if (!onlyIfMarkedAsNeedsUpdating || UpdateNotifier.needsUpdating(BaseActivity.this)) {
                onDbUpdated();
            }
        }
    };

    @Override
    protected void onResume() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UPDATE_BROADCAST_ACTION);
        // The receiver is registered only while the activity is resumed, so broadcasts sent while
        // it is paused are missed; the needsUpdating check below catches those up.
        registerReceiver(updateReceiver, intentFilter);

        super.onResume();

        tryHideCustomMenu();

        // The first resume comes right after onCreate, so it only records the activity as updated
        // instead of refreshing.
        if (firstOnResume) {
            firstOnResume = false;
            UpdateNotifier.markAsUpdated(this);
        } else if (UpdateNotifier.needsUpdating(this)) {
            onDbUpdated();
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(updateReceiver);
        super.onPause();
    }

    /**
     * Hook for database changes; the base version refreshes the rights cache off the UI thread and
     * records this activity as updated.
     */
    protected void onDbUpdated() {
        refreshStaticRightsCacheAsync();
        UpdateNotifier.markAsUpdated(this);
    }

    private void refreshStaticRightsCacheAsync() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                getApp().refreshStaticRightsCache();
                return null;
            }
        }.execute();
    }

    protected IxrerelApi getApi() throws ApiException {
        return ApiProvider.get(getApp());
    }

    /**
     * Looks up the employee whose login matches the saved login.
     */
    public Employee getCurrentUser() {
        return EmployeeDaoHelper.getEmployeeByLogin(getHelper(), getSavedLogin());
    }

    public boolean isInternetAvailable() {
        return isInternetAvailable(this);
    }
    
    /**
     * With no active network the info is null and the result is false; a connection still being
     * set up counts as available.
     */
    public static boolean isInternetAvailable(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Returns true when object is null: the content_wrapper view is hidden but keeps its layout
     * space, and the error is shown. Otherwise the wrapper is made visible again. The layout must
     * contain content_wrapper.
     */
    protected boolean setContentWrapperInvisibleIfNull(BaseModel object, int errorID) {
        boolean isError = false;
        final View contentWrapper = findViewById(R.id.content_wrapper);
        if (object == null) {
            contentWrapper.setVisibility(View.INVISIBLE);
            showError(errorID);
            isError = true;
        } else {
            if (contentWrapper.getVisibility() != View.VISIBLE) {
                contentWrapper.setVisibility(View.VISIBLE);
            }                        
        }
        return isError;
    }

    /**
     * Does nothing unless getEmptyPlaceholderTextId returns a positive resource id. In that case
     * the emptyListPlaceholder view gets that text and is shown only when the list has no items.
     */
    protected void showEmptyPlaceholderIfNecessary(ListView listView) {
        int placeholderTextId = getEmptyPlaceholderTextId();
        if (placeholderTextId > 0) {
            boolean isEmpty = listView.getCount() == 0;
            TextView emptyPlaceholder = (TextView)findViewById(R.id.emptyListPlaceholder);
            ViewsHelper.setVisibility(isEmpty, emptyPlaceholder);
            emptyPlaceholder.setText(placeholderTextId);
        } 
    }

    /**
     * 0 turns the placeholder off; subclasses return a string resource id to turn it on.
     */
    protected int getEmptyPlaceholderTextId() {
        return 0;
    }
}
