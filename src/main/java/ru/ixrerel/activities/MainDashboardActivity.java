/*
 * Main dashboard screen and entry point after login. It warns when there is no connection and,
 * when started with the logout flag, turns autologin off and hands any error message to the login
 * screen before finishing.
 */
package ru.ixrerel.activities;

import android.content.Context;
import android.content.Intent;

import ru.ixrerel.R;
import ru.ixrerel.widgets.CustomMenu;

public class MainDashboardActivity extends BaseDashboardActivity {
    /**
     * Same key string as LoginActivity's error extra.
     */
    private static final String EXTRA_ERROR_MESSAGE = "ru.ixrerel.activities.loginactivity.errormessage";
    private static final String EXTRA_LOGOUT = "logout";

    public MainDashboardActivity() {
        super(false, -1, -1, true);
    }

    @Override
    protected void buildLayout() {
        setContentView(R.layout.main);
        if (!isInternetAvailable())
            showError(R.string.check_connection);
    }


    public static void intentActivity(Context context, boolean logout, String errorMessage) {
        final Intent intent = new Intent(context, MainDashboardActivity.class);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_LOGOUT, logout);
        // Clears activities above an existing dashboard, and NEW_TASK allows starting from a
        // non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    @Override
    protected void onResume() {
        super.onResume();

        String errorMessage = getIntent().getStringExtra(EXTRA_ERROR_MESSAGE);
        boolean logout = getIntent().getBooleanExtra(EXTRA_LOGOUT, false);
        // A logout request disables autologin first, so the login screen does not sign straight
        // back in, then opens it with the error message and closes the dashboard.
        if (logout) {
            getApp().setAutologin(false);
            LoginActivity.intentActivity(this, errorMessage);
            finish();
        }
    }

    @Override
    protected CustomMenu getCustomMenu() {
        return getDashboardMenu();
    }
}
