/*
 * Builds and shows a modal search dialog for a dashboard activity. The four flags choose which
 * kinds of objects are searched; they build the hint text and are passed unchanged to the results
 * screen. The search button and the keyboard action share one Runnable, so both paths apply the
 * same empty-input check, dismissal and start of the results screen.
 */
package ru.ixrerel.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.ixrerel.R;
import ru.ixrerel.activities.BaseDashboardActivity;
import ru.ixrerel.activities.SearchResultsActivity;
import ru.ixrerel.helpers.CollectionUtils;

/**
 * The search field of the dashboard screens. A query opens SearchResultsActivity over the kinds
 * of objects it was given.
 */
public class SearchPopUp {

    public void initiatePopupWindow(final BaseDashboardActivity activity, final boolean showProjects,
                                    final boolean showTasks, final boolean showComments, final boolean showEmployees) {
        // Each call makes a new Dialog; the SearchPopUp instance keeps no state between calls.
        final Dialog dialog = new Dialog(activity, R.style.search_dialog);
        dialog.setContentView(R.layout.search_layout);
        final EditText searchText = (EditText) dialog.findViewById(R.id.edittext_search_text);
        searchText.setHint(getHint(activity, showProjects, showTasks, showComments, showEmployees));
        final Runnable search = new Runnable() {
            @Override
            public void run() {
                // Trimming makes a query of only spaces count as empty, so it shows the error
                // instead of searching.
                String text = searchText.getText().toString().trim();
                if (text.length() == 0) {
                    activity.showError(R.string.error_search_not_filled);
                } else {
                    // The dialog closes before the results screen starts, and it stays open after
                    // the error so the user can type again.
                    dialog.dismiss();
                    SearchResultsActivity.intentActivity(activity, showProjects, showTasks, showComments, showEmployees, text);
                }
            }
        };
        dialog.findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search.run();
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (isDoneAction(actionId, event)) {
                    search.run();
                    // Returning true consumes the action, so the editor does not also run its
                    // default handling of it.
                    return true;
                }
                return false;
            }
        });
        dialog.show();
    }

    /**
     * "Поиск: задачи, комментарии" and the like, naming the kinds searched.
     */
    public static String getHint(Context context, boolean showProjects, boolean showTasks, boolean showComments,
                                 boolean showEmployees) {
        // Kinds are added in a fixed order, projects, tasks, comments, employees, whatever the
        // caller wants; tasks and comments, for example, give the search word, a colon and the two
        // headers joined by a comma.
        List<String> kinds = new ArrayList<String>();
        if (showProjects) kinds.add(context.getString(R.string.header_projects));
        if (showTasks) kinds.add(context.getString(R.string.header_tasks));
        if (showComments) kinds.add(context.getString(R.string.header_comments));
        if (showEmployees) kinds.add(context.getString(R.string.header_employees));
        // Only the joined kinds are lowercased; the leading search word keeps its own case.
        return context.getString(R.string.search) + ": " + CollectionUtils.join(", ", kinds).toLowerCase();
    }

    /**
     * The keyboard's Done or Search key, or Enter.
     */
    public static boolean isDoneAction(int actionId, KeyEvent event) {
        // Enter counts only on key down, so one press does not start the search twice; event may
        // be null when the action comes from the keyboard's action button, hence the null check.
        return actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN);
    }
}
