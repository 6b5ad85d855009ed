/*
 * Prints the dashboard that a real login produces. It logs in with credentials taken from system
 * properties, or their defaults when unset, and fetches the dashboard's item list. It then writes
 * a header with the saved login and account, followed by each row's name and number.
 */
package ru.ixrerel;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.ixrerel.activities.MainDashboardActivity;

/**
 * The README's start: runs the app under Robolectric against the API server already running on
 * 127.0.0.1:8080, logs in from LoginActivity as a new user would and prints the dashboard's rows.
 * Not part of the test run: mvn test -Dtest=LaunchApp [-Dlaunch.login=... -Dlaunch.password=...]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp extends AppTestCase {

    @Test
    public void launch() throws Exception {
        // Each system property overrides only its own default, so another user can be tried
        // without editing the code.
        MainDashboardActivity dashboard = login(System.getProperty("launch.login", "ivanov"),
                System.getProperty("launch.password", "secret"));
        ListView rows = (ListView) dashboard.findViewById(R.id.itemsList);
        ListAdapter adapter = rows.getAdapter();
        System.out.println("Dashboard of " + app().getSavedLogin() + " at " + app().getSavedAccount() + ":");
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing no view to reuse makes the adapter build each row afresh, so the text read
            // is what the list would draw.
            View row = adapter.getView(i, null, rows);
            System.out.println("  " + ((TextView) row.findViewById(R.id.name)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.number)).getText());
        }
    }
}
