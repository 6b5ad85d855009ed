/*
 * Login screen that fills its form from a deep link, from saved credentials, or from text kept in
 * the "WatchText" preferences, and can log in on its own. A deep link gives the account as the URI
 * authority, the login and an optional one-time key as path segments, and turns autologin off. A
 * successful login saves the credentials, enables autologin only when no one-time key was used,
 * starts background sync and a repeating timer, then opens either the object named by notification
 * extras or the main dashboard. Network failures fall back to an offline entry that is allowed
 * only when the typed account, password and login all match the saved ones.
 */
package ru.ixrerel.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;

import ru.ixrerel.R;
import ru.ixrerel.api.exception.ApiBadHttpStatus;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.api.utils.ApiHelper;
import ru.ixrerel.controller.requests.LoginAndRefreshRequest;
import ru.ixrerel.controller.requests.RefreshTaskProjectRightsRequest;
import ru.ixrerel.helpers.C2dmHelper;
import ru.ixrerel.helpers.ErrorReporter;
import ru.ixrerel.helpers.KeyboardHelper;
import ru.ixrerel.helpers.NotificationHelper;
import ru.ixrerel.helpers.TextWatchHelper;
import ru.ixrerel.helpers.TimeUpdatedTimerHelper;
import ru.ixrerel.services.UpdateUnsavedResourcesService;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String ERROR_MESSAGE = "ru.ixrerel.activities.loginactivity.errormessage";

    private TextView loginTxt;
    private TextView passwordTxt;
    private TextView accountTxt;
    private TextView registrationLink;

    /**
     * Notification target passed through intentActivity; when subjectTypeToOpen is null the
     * dashboard is opened after login instead.
     */
    private String subjectTypeToOpen;
    private int subjectIdToOpen;
    private int notificationId;

    /**
     * Start empty rather than null so initUi and the preference lookups always get a string.
     */
    private String login = "";
    private String password = "";
    private String account = "";

    public static void intentActivity(Context context, String errorMessage) {
        intentActivity(context, errorMessage, null, 0, 0);
    }

    public static void intentActivity(Context context, String errorMessage, String subjectType, int subjectId, int notificationId) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(ERROR_MESSAGE, errorMessage);
        intent.putExtra("subject_type", subjectType);
        intent.putExtra("subject_id", subjectId);
        intent.putExtra("notification_id", notificationId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subjectTypeToOpen = getIntent().getStringExtra("subject_type");
        subjectIdToOpen = getIntent().getIntExtra("subject_id", 0);
        notificationId = getIntent().getIntExtra("notification_id", 0);

        Uri intentData = getIntent().getData();
        String key = null;
        if (intentData != null) {
            // A deep-link login must not be followed by automatic relogin with saved credentials.
            getApp().setAutologin(false);
            // E.g. a data URI with authority acme and path /user/k1 gives account acme, login user
            // and key k1; with only /user the key stays null.
            account = intentData.getAuthority();
            List<String> pathSegments = intentData.getPathSegments();
            if (pathSegments.size() > 0)
                login = pathSegments.get(0);
            if (pathSegments.size() > 1)
                key = pathSegments.get(1);
        } else {
            login = getSavedLogin();
            password = getSavedPassword();
            account = getSavedAccount();
        }

        // Values stored under "login" and "account" take precedence over the link or saved values;
        // findViews registers text watchers that use the same preference file and keys.
        SharedPreferences prefs = getSharedPreferences("WatchText", Context.MODE_PRIVATE);

        if (login != prefs.getString("login", login))
            login = prefs.getString("login", login);
        if (account != prefs.getString("account", account))
            account = prefs.getString("account", account);

        // Must run after login, password and account are settled, because initUi copies them into
        // the fields.
        initUi();

        // A one-time key logs in with refresh and an empty password; otherwise autologin uses the
        // saved credentials without refresh when online, and goes straight on to the next screen
        // when offline.
        if (key != null) {
            doLogin(true, login, "", account, key);
        } else if (getApp().getAutologin()) {
            if (isInternetAvailable())
                doLogin(false, getSavedLogin(), getSavedPassword(), getSavedAccount());
            else gotoNextActivityAfterLogin();
        }
    }

    private void gotoNextActivityAfterLogin() {
        if (subjectTypeToOpen != null) {
            // Opens the object from the notification extras instead of the dashboard.
            NotificationHelper.openObjectView(getApp(), subjectTypeToOpen, subjectIdToOpen, notificationId, getHelper());
        } else {
            MainDashboardActivity.intentActivity(this, false, null);
        }
    }

    private void initUi() {
        setContentView(R.layout.login);
        findViews();

        loginTxt.setText(login);
        passwordTxt.setText(password);
        accountTxt.setText(account);

        KeyboardHelper.hideKeyboardOnEnterIfTheLast(this, accountTxt);

        registrationLink.setText(getUnderlined(R.string.registration));
    }

    private CharSequence getUnderlined(int textResId) {
        final String str = getString(textResId);

        final SpannableString content = new SpannableString(str);
        // The span covers the whole string, so the entire registration label is underlined.
        content.setSpan(new UnderlineSpan(), 0, str.length(), 0);

        return content;
    }

    private void findViews() {
        loginTxt = (TextView) findViewById(R.id.loginTxt);
        passwordTxt = (TextView) findViewById(R.id.passwordTxt);
        accountTxt = (TextView) findViewById(R.id.adresTxt);
        registrationLink = (TextView) findViewById(R.id.registration);

        final SharedPreferences watchTextPreferences = getSharedPreferences("WatchText", Context.MODE_PRIVATE);

        // Only login and account are watched; the password is never written to these preferences.
        loginTxt.addTextChangedListener(new TextWatchHelper(loginTxt, watchTextPreferences, "login"));
        accountTxt.addTextChangedListener(new TextWatchHelper(accountTxt, watchTextPreferences, "account"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loginBtn:
                doLogin(true, getEnteredLogin(), getEnteredPassword(), getEnteredAccount());
                break;
            case R.id.lostBtn:
                // The account field is the server host; the reminder page cannot be built without
                // it, so an empty value shows an error instead.
                final String host = getEnteredAccount();
                if (host.length() == 0) {
                    showError(getString(R.string.error_url_not_filled));
                } else {
                    openUrl("http://" + ApiHelper.getFullHost(host) + "/m/password/remember/");
                }
                break;
            case R.id.registration:
                openUrl("http://www.vendor.example/?register");
                break;
        }
    }

    private void openUrl(String url) {
        // Throws ActivityNotFoundException when no app can open the URL; that is turned into an
        // error message rather than a crash.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.d(TAG, "", ex);
            showError(R.string.error_no_action_client);
        }
    }

    private String getEnteredAccount() {
        return accountTxt.getText().toString().trim();
    }

    /**
     * Unlike login and account, the password is not trimmed, so leading and trailing spaces stay
     * part of it.
     */
    private String getEnteredPassword() {
        return passwordTxt.getText().toString();
    }

    private String getEnteredLogin() {
        return loginTxt.getText().toString().trim();
    }

    private void doLogin(boolean refreshData, String login, String password, String account) {
        int port = 0;
        int colon = account.indexOf(":");
        if (colon > 0) {
            boolean isPort = true;
            try {
                port = Integer.valueOf(account.substring(colon + 1));
            } catch (Exception e) {
                isPort = false;
            }
            // Port 80 or 8080 is kept in the account string and passed on unchanged.
            if (colon > -1 && isPort && port != 80 && port != 8080) {
                showError(R.string.wrong_port);
                return;
            }
            if (!isPort) {
                if (account.indexOf("//") > 0) {
                    doLogin(refreshData, login, password, account.substring(colon + 3));
                    return;
                }
                if (account.indexOf("/") > 0) {
                    doLogin(refreshData, login, password, account.substring(colon + 2));
                    return;
                }
                doLogin(refreshData, login, password, account.substring(colon + 1));
                return;
            }
        }
        doLogin(refreshData, login, password, account, null);
    }

    /**
     * Builds the request with callbacks for success and errors; key is null for a normal password
     * login and is the one-time key from a deep link otherwise.
     */
    private void doLogin(boolean refreshData, final String login, final String password, final String account, String key) {
        final LoginAndRefreshRequest loginRequest = new LoginAndRefreshRequest(this) {
            @Override
            protected void onFinish(Void result) {
                super.onFinish(result);
                // The values are read back from the request, so the account saved is the
                // normalized one.
                getApp().saveCredentials(getAccount(), getLogin(), getPassword());
                // Autologin stays off after a one-time-key login, so the key is not reused on the
                // next start.
                getApp().setAutologin(getOneTimeKey() == null);

                if (getApp().getC2dmEnabled())
                    C2dmHelper.subscribeForC2dmUpdates(getApp());
                UpdateUnsavedResourcesService.startService(LoginActivity.this.getApplicationContext());
                new RefreshTaskProjectRightsRequest(LoginActivity.this).commit();
                LoginActivity.this.gotoNextActivityAfterLogin();
                Log.i("timer", "create");
                // Replaces the shared static timer with a daemon timer; the task first runs after
                // 30 seconds, then every 15 minutes (900000 ms).
                BaseActivity.timer = new Timer(true);
                BaseActivity.timer.schedule(new TimeUpdatedTimerHelper(getActivity()), 30000, 900000);
            }

            @Override
            protected void handleException(ApiException e) {
                // Network failures try the offline path, HTTP status errors get a specific
                // message, and anything else goes to the default handling.
                if (ErrorReporter.isNetworkException(e)) {
                    ErrorReporter.processHandledException(e);
                    tryToLoginInOfflineMode();
                } else if (isBadApiResponseStatus(e)) {
                    showBadResponseMessage((ApiBadHttpStatus) e);
                } else {
                    super.handleException(e);
                }
            }

            private void tryToLoginInOfflineMode() {
                // Runs on the UI thread because it hides the progress indicator and shows dialogs.
                // Checks go account, then password, then login, and only the first mismatch is
                // reported; only a full match with the saved credentials opens the next screen
                // without the server.
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        if (!account.equals(LoginActivity.this.getSavedAccount()))
                            LoginActivity.this.showError(String.format(LoginActivity.this.getString(R.string.wrong_host),
                                    LoginActivity.this.getSavedAccount()));
                        else if (!password.equals(LoginActivity.this.getSavedPassword()))
                            LoginActivity.this.showError(R.string.wrong_password);
                        else if (!login.equals(LoginActivity.this.getSavedLogin()))
                            LoginActivity.this.showError(R.string.wrong_login);
                        else {
                            LoginActivity.this.gotoNextActivityAfterLogin();
                        }
                    }
                });
            }


            private boolean isBadApiResponseStatus(Exception e) {
                return (e instanceof ApiBadHttpStatus);
            }

            private void showBadResponseMessage(ApiBadHttpStatus badHttpStatusException) {
                // 403 means wrong login or password, 404 means the host was not found, and every
                // other status is shown as a server error.
                switch (badHttpStatusException.getResponseCode()) {
                    case 403:
                        showWrongLoginPasswordMessage();
                        break;
                    case 404:
                        showHostNotFoundMessage();
                        break;
                    default:
                        showServerErrorMessage();
                        break;
                }
            }

            private void showHostNotFoundMessage() {
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        LoginActivity.this.showError(R.string.host_not_found);
                    }
                });
            }

            private void showWrongLoginPasswordMessage() {
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        LoginActivity.this.showError(R.string.wrong_login_or_password);
                    }
                });
            }

            private void showServerErrorMessage() {
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        LoginActivity.this.showError(R.string.server_error);
                    }
                });
            }
        };

        // Every field is set before commit; commit starts the request that ends in onFinish or
        // handleException.
        loginRequest.setDoLogin(true);
        loginRequest.setRefreshData(refreshData);
        loginRequest.setAccount(account);
        loginRequest.setLogin(login);
        loginRequest.setPassword(password);
        loginRequest.setOneTimeKey(key);
        loginRequest.commit();
    }

    @Override
    protected void onResume() {
        // Keeps the screen on while the login screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The extra is removed once shown, so a later resume doesn't show the error again.
        String errorMessage = getIntent().getStringExtra(ERROR_MESSAGE);
        if (errorMessage != null) {
            showError(errorMessage);
            getIntent().removeExtra(ERROR_MESSAGE);
        }
        super.onResume();
    }

}
