/*
 * Base class for Robolectric tests that drive the app through its real screens. resetSharedState
 * clears static state before each test; a test then starts a local server over JSON company data
 * with startServer, opens screens with start or login, and acts through helpers that find views by
 * their text, tap them, choose in dialogs and follow chooser activities. Every started controller
 * is recorded so that stopAll can tear it down, then stop the server and cancel the base
 * activity's static timer. Work on worker threads is awaited by idling the main looper in a
 * polling loop with a time limit.
 */
package ru.ixrerel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;

import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.activities.LoginActivity;
import ru.ixrerel.activities.MainDashboardActivity;
import ru.ixrerel.adapters.helper.CommentViewModel;
import ru.ixrerel.adapters.helper.NotificationViewModel;
import ru.ixrerel.api.ApiProvider;
import ru.ixrerel.model.BaseIdNameModel;
import ru.ixrerel.model.Comment;
import ru.ixrerel.storage.DatabaseHelper;
import stubserver.ApiServer;
import stubserver.Company;

/**
 * Runs the app under Robolectric against the API server stand-in on 127.0.0.1:8080, started on
 * data the test writes. Robolectric gives each test a fresh application and data folder, but plain
 * static fields live on: the shared database helper and the API client are dropped here.
 */
public abstract class AppTestCase {
    /**
     * Entered as the server address at login; its port must match the one startServer binds.
     */
    protected static final String ACCOUNT = "127.0.0.1:8080";

    /** A small company: ivanov (the user, may create), petrov and sidorova, a project, a task, a comment. */
    protected static final String COMPANY = "{"
            + "'employees':["
            + "{'Id':1,'Name':'Иванов Иван','FirstName':'Иван','LastName':'Иванов','Login':'ivanov','Password':'secret','Admin':true,"
            + "'Position':'Директор','Email':'ivanov@example.com','Department':{'Id':1,'Name':'Дирекция'},"
            + "'Phones':[{'Type':'mobile','Number':'+7 900 1112233'}],'Subordinates':[{'Id':2}]},"
            + "{'Id':2,'Name':'Петров Петр','FirstName':'Петр','LastName':'Петров','Login':'petrov','Password':'pass',"
            + "'Position':'Менеджер','Department':{'Id':2,'Name':'Продажи'},'Chiefs':[{'Id':1}]},"
            + "{'Id':3,'Name':'Сидорова Анна','Login':'sidorova','Password':'pass','Position':'Бухгалтер'}],"
            + "'severities':[{'Id':1,'Name':'Не срочная'},{'Id':2,'Name':'Срочная'}],"
            + "'projects':[{'Id':20,'Name':'Сайт','Status':'accepted','Owner':1,'Responsible':1,'Severity':1,'Executors':[2],"
            + "'Activity':'2026-12-01 09:00:00'}],"
            + "'tasks':[{'Id':10,'Name':'Отчет за квартал','Statement':'Собрать цифры','Status':'assigned','Owner':2,'Responsible':1,"
            + "'Urgent':true,'Project':20,'Tags':[{'Id':5,'Name':'финансы'}],'Activity':'2026-12-02 10:00:00'}],"
            + "'comments':[{'Id':100,'Text':'Когда будет готово?','Author':2,'SubjectType':'task','SubjectId':10,"
            + "'TimeCreated':'2026-12-02 10:00:00'}],"
            + "'filters':[{'Id':'mine','Name':'Мои срочные','ModelIds':[10]}],"
            + "'notifications':[{'Id':200,'Subject':{'Id':100,'Name':'','Type':'comment'},"
            + "'Content':{'Subject':{'Id':10,'Name':'Отчет за квартал','Type':'task'},'Text':'Когда будет готово?','Author':{'Id':2,'Name':'Петров Петр'}},"
            + "'TimeCreated':'2026-12-02 10:00:00'}],"
            + "'checklists':[{'Id':300,'Title':'Выручка','OrderPos':1,'IsDone':false,'SubjectType':'task','SubjectId':10}]"
            + "}";

    /**
     * Set by startServer and stopped in stopAll; it stays null when a test starts no server.
     */
    protected ApiServer server;
    /**
     * The data the server answers from, kept so tests can change or inspect it.
     */
    protected Company company;
    /**
     * Every controller made by start, in order, so stopAll can tear each one down.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

    @Before
    public void resetSharedState() throws Exception {
        // OpenHelperManager keeps its helper and use count in static fields; clearing both makes
        // the next getHelper open a new helper for this test's database instead of handing back
        // the old one.
        setStatic(OpenHelperManager.class, "helper", null);
        setStatic(OpenHelperManager.class, "instanceCount", 0);
        ApiProvider.set(null);
        // The app's caches of the last opened task or project.
        IxrerelApplication.setLastTaskProject(null);
        IxrerelApplication.setActiveTaskProject(null);
        IxrerelApplication.setLastTags(null);
        IxrerelApplication.setLastChecklistItems(null, -1, false);
    }

    @After
    public void stopAll() {
        // Controllers are torn down in the order they were started; one whose activity already
        // finished throws, and that is ignored so the rest are still torn down.
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        if (server != null) {
            server.stop();
        }
        // The timer is a static field of BaseActivity and outlives its activities, so it is
        // cancelled here as well.
        cancelTimer(BaseActivity.class, "timer");
    }

    private static void cancelTimer(Class<?> cls, String name) {
        try {
            // Reflection reaches the private static field; any failure, such as a missing field,
            // fails the teardown as a RuntimeException.
            Field timer = cls.getDeclaredField(name);
            timer.setAccessible(true);
            if (timer.get(null) != null) {
                ((Timer) timer.get(null)).cancel();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The message of the error dialog shown last (a progress dialog is none). */
    protected String lastError() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A ProgressDialog is also an AlertDialog, so without this check a loading dialog would be
        // read as the last error; null means no error was shown.
        return dialog == null || dialog instanceof ProgressDialog ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Taps the item with this text in the list dialog (CustomDialog) showing it, the newest first. */
    protected void choose(String item) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Dialogs are scanned newest first, so the top dialog wins when an older one holds the
        // same text; dialogs no longer showing or without a list are skipped.
        for (int d = dialogs.size() - 1; d >= 0; d--) {
            ListView list = dialogs.get(d).isShowing() ? (ListView) dialogs.get(d).findViewById(R.id.list) : null;
            for (int i = 0; list != null && i < list.getCount(); i++) {
                if (item.equals(list.getItemAtPosition(i))) {
                    // The position is passed as the id as well; idle then lets whatever the click
                    // posted run before the test goes on.
                    list.performItemClick(null, i, i);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Opens the screen's MENU (CustomMenu) and taps the item with this text. */
    protected void menu(Activity activity, String item) {
        // The MENU key is sent straight to the activity, which is expected to open its menu as a
        // PopupWindow; the application's latest popup is then searched for the item.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue("no menu", popup != null && popup.isShowing());
        tap(popup.getContentView(), item);
    }

    /** Taps the view showing this text. */
    protected void tap(View root, String text) {
        View view = findText(root, text);
        assertTrue("no view with " + text, view != null);
        // The tap lands on the nearest view that handles clicks.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** The visible view under root showing this text. */
    protected static View findText(View view, String text) {
        // Views that are not VISIBLE are skipped together with all they contain, so hidden text
        // never matches; the search is depth first and returns the first match in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole text must match exactly, not just a part of it.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The position of the list item named (or, for comments, saying) this. */
    protected static int positionOf(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // A comment row is turned into its comment, which the check below then reads as text,
            // or into the description of its history item.
            if (item instanceof CommentViewModel) {
                CommentViewModel model = (CommentViewModel) item;
                item = model.isComment() ? model.getComment() : model.getHistoryItem().getDescription();
            }
            if (item instanceof NotificationViewModel) {
                item = ((NotificationViewModel) item).getTitle();
            }
            if (item instanceof java.io.File) {
                item = ((java.io.File) item).getName();
            }
            // Named models compare by name, comments by text and anything else by its string form.
            String text = item instanceof BaseIdNameModel ? ((BaseIdNameModel) item).getName()
                    : item instanceof Comment ? ((Comment) item).getText() : String.valueOf(item);
            if (name.equals(text)) {
                return i;
            }
        }
        throw new AssertionError("no item " + name);
    }

    protected void longPress(ListView list, String name) {
        int position = positionOf(list, name);
        // The long-click listener is called directly, with no item view, so it must be set on the
        // list.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position));
        idle();
    }

    protected void click(ListView list, String name) {
        int position = positionOf(list, name);
        // The list's item id is passed along, so listeners that read the id see the adapter's
        // value.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        idle();
    }

    /**
     * Follows a chooser the activity started for a result (an employee or task list): taps the
     * item and hands the chooser's result back.
     */
    protected <T extends Activity> void pick(final Activity from, final Class<T> chooserClass, String item) throws Exception {
        // The chooser is started after a request on a worker thread, so this polls until the next
        // started intent is the chooser; peeking leaves that intent queued for startNext.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null
                && chooserClass.getName().equals(shadowOf(from).peekNextStartedActivity().getComponent().getClassName()));
        // Drains the queue of requests made for a result and keeps the last one for this chooser;
        // the result is delivered against that request.
        Intent request = null;
        for (ShadowActivity.IntentForResult next; (next = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            if (chooserClass.getName().equals(next.intent.getComponent().getClassName())) {
                request = next.intent;
            }
        }
        final T chooser = startNext(from, chooserClass);
        ListView list = (ListView) chooser.findViewById(R.id.list);
        // Choosers use either the app's own list id or the platform list id, so both are tried.
        click(list != null ? list : (ListView) chooser.findViewById(android.R.id.list), item);
        // The chooser may finish only after its own request returns, so its result is read once it
        // is finishing.
        waitFor(chooser::isFinishing);
        shadowOf(from).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
    }

    /** The count that the dashboard shows in the row with this name. */
    protected String dashboardCount(Activity dashboard, String row) {
        ListView rows = (ListView) dashboard.findViewById(R.id.itemsList);
        for (int i = 0; i < rows.getCount(); i++) {
            // A null convert view makes the adapter build each row fresh, including rows that are
            // not on screen.
            View view = rows.getAdapter().getView(i, null, rows);
            if (row.equals(((TextView) view.findViewById(R.id.name)).getText().toString())) {
                return ((TextView) view.findViewById(R.id.number)).getText().toString();
            }
        }
        throw new AssertionError("no row " + row);
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // The target is null because the field is static.
        field.set(null, value);
    }

    protected IxrerelApplication app() {
        return (IxrerelApplication) RuntimeEnvironment.getApplication();
    }

    protected DatabaseHelper db() {
        // Goes through OpenHelperManager, so every call gets the same shared helper that the app
        // uses.
        return OpenHelperManager.getHelper(app(), DatabaseHelper.class);
    }

    /** A JSON object; JSON with ' for ". */
    protected static ObjectNode node(String text) throws Exception {
        // Swapping ' for " lets JSON be written in Java strings without escapes, so values here
        // cannot contain an apostrophe.
        return (ObjectNode) new ObjectMapper().readTree(text.replace('\'', '"'));
    }

    /** A task of ivanov's, in the server's form. */
    protected static ObjectNode task(int id, String name) throws Exception {
        // The name is put in as it is, so it must not contain a double quote or a backslash.
        return (ObjectNode) new ObjectMapper().readTree("{\"Id\":" + id + ",\"Name\":\"" + name
                + "\",\"Status\":\"assigned\",\"Owner\":1,\"Responsible\":1}");
    }

    /** Starts the server on 8080 over the company data; JSON with ' for ". */
    protected Company startServer(String json) throws Exception {
        company = new Company((ObjectNode) new ObjectMapper().readTree(json.replace('\'', '"')));
        server = new ApiServer(company);
        // The port is fixed so that it matches the account typed in at login.
        server.start(8080);
        return company;
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls,
                intent == null ? new Intent(RuntimeEnvironment.getApplication(), cls) : intent);
        // setup takes the activity through creation up to resumed and visible before the test
        // touches it.
        controller.setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    /** Starts the activity that the given one asked for. */
    protected <T extends Activity> T startNext(Activity from, Class<T> cls) {
        // getNextStartedActivity takes the intent off the queue, so each started activity can be
        // opened here only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        // The message is the class actually started, so a failure shows which screen opened
        // instead.
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(cls.getName()));
        return start(cls, intent);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (requests run on worker threads). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Thirty seconds in all before the test fails.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling before each check lets results already posted to the main thread land; a
            // condition that already holds returns without any sleep.
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A short sleep gives the worker threads time before the next round.
            Thread.sleep(20);
        }
    }

    /** Logs in through LoginActivity as a user would and returns the dashboard it opens. */
    protected MainDashboardActivity login(String login, String password) throws Exception {
        final LoginActivity activity = start(LoginActivity.class, null);
        ((TextView) activity.findViewById(R.id.loginTxt)).setText(login);
        ((TextView) activity.findViewById(R.id.passwordTxt)).setText(password);
        ((TextView) activity.findViewById(R.id.adresTxt)).setText(ACCOUNT);
        activity.findViewById(R.id.loginBtn).performClick();
        // The array lets the anonymous Callable hand back the intent it found.
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        // The dashboard starts from the very intent the login screen sent, so it gets the same
        // extras.
        return start(MainDashboardActivity.class, next[0]);
    }
}
