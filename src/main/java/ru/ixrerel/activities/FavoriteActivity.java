/*
 * Shows the user's favorite tasks, projects and comments in the shared multi-list screen, loading
 * each kind from its own table by the favorite column and ignoring any search query. A filter
 * dialog narrows the list to one kind; the filter menu item then becomes a cancel action that
 * restores all three kinds, and the filtered flag records which of the two modes the menu is in.
 * Long-press menus are built per item type: tasks and projects go through the shared task/project
 * menu helper, while any other item is handled as a comment whose only action is removing it from
 * favorites.
 */
package ru.ixrerel.activities;

import android.app.Dialog;
import android.content.Intent;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.ixrerel.R;
import ru.ixrerel.controller.requests.AddOrRemoveFromFavoriteRequest;
import ru.ixrerel.helpers.CustomDialog;
import ru.ixrerel.helpers.TaskProjectContextMenuHelper;
import ru.ixrerel.helpers.ViewsHelper;
import ru.ixrerel.model.BaseTaskProject;
import ru.ixrerel.model.Comment;
import ru.ixrerel.model.Employee;
import ru.ixrerel.model.Project;
import ru.ixrerel.model.Task;
import ru.ixrerel.storage.DatabaseHelper;
import ru.ixrerel.widgets.CustomMenu;
import ru.ixrerel.widgets.CustomMenuItem;

public class FavoriteActivity extends BaseMultiplyActivity {
    /**
     * Ids of the bottom custom menu items; onCustomMenuClicked switches on these and
     * clearFilter/setFilter look up the filter item by FILTER.
     */
    private static final int FILTER = 0;
    private static final int SEARCH = 1;
    private static final int EXPAND_COLLAPSE = 2;
    /**
     * Id passed to showDialog and matched in onCreateDialog.
     */
    private static final int FILTER_DIALOG = 0;

    private static CustomMenuItem[] menuItems = {
            new CustomMenuItem(R.string.filter, R.drawable.menu_filter, FILTER),
            new CustomMenuItem(R.string.search, R.drawable.menu_search, SEARCH),
            new CustomMenuItem(R.string.collapsed, R.drawable.menu_collapsed, EXPAND_COLLAPSE)
    };

    /**
     * Menu actions handed to the shared task/project context menu helper for both tasks and
     * projects: go to the item, or remove it from favorites.
     */
    private final List<Integer> taskProjectMenuNumbers = Collections.unmodifiableList(Arrays.asList(
            TaskProjectContextMenuHelper.MENU_GOTO, TaskProjectContextMenuHelper.MENU_REMOVE_FROM_FAVORITE));

    private CustomMenu customMenu;

    /**
     * True while a single-kind filter is applied; decides whether tapping the filter item opens
     * the dialog or clears the filter.
     */
    private boolean filtered;

    public FavoriteActivity() {
        super(false, R.color.pen_yellow, R.string.favorite_title, false);
    }

    public static void intentActivity(BaseActivity activity) {
        Intent intent = new Intent(activity, FavoriteActivity.class);
        fillIntent(intent, true, true, true, false, "");
        activity.startActivity(intent);
    }

    @Override
    protected boolean showContextDialog() {
        return false;
    }


    @Override
    protected void buildLayout() {
        super.buildLayout();
        // The query argument is ignored by the request methods below, so the search bar is hidden.
        ViewsHelper.setVisibility(false, findViewById(R.id.search_bar));
        setupContextMenu(listView, R.string.task, R.array.favorites_task_menu, null);
        customMenu = new CustomMenu(this, menuItems);
    }

    @Override
    protected int getEmptyPlaceholderTextId() {
        return R.string.empty_favorite;
    }


    /**
     * The query is ignored; every task whose favorite column is true is returned.
     */
    @Override
    public List<Task> requestTasks(String query) {
        return getFavorite(getHelper().getTaskDao());
    }

    @Override
    public List<Comment> requestComments(String query) {
        return getFavorite(getHelper().getCommentDao());
    }

    @Override
    public List<Project> requestProjects(String query) {
        return getFavorite(getHelper().getProjectDao());
    }

    @Override
    public List<Employee> requestEmployees(String query) {
        // Employees cannot be favorites, so no employee list is supplied.
        return null;
    }


    /**
     * Equality query on the favorite column, shared by the task, comment and project loaders.
     */
    private static <T> List<T> getFavorite(RuntimeExceptionDao<T, Integer> dao) {
        return dao.queryForEq("favorite", true);
    }

    /**
     * Builds a COUNT query with the same favorite condition as getFavorite; the checked
     * SQLException from building the query is rethrown unchecked, in line with
     * RuntimeExceptionDao.
     */
    private static <T> long countFavorite(RuntimeExceptionDao<T, Integer> dao) {
        QueryBuilder<T, Integer> qb = dao.queryBuilder();
        try {
            qb.where().eq("favorite", true);
            qb.setCountOf(true);
            return dao.countOf(qb.prepare());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Static so the total can be read from a DatabaseHelper without opening this screen; it is the
     * sum of favorite tasks, projects and comments, e.g. 2 + 1 + 4 gives 7.
     */
    public static long getCount(DatabaseHelper helper) {
        return countFavorite(helper.getTaskDao())
                + countFavorite(helper.getProjectDao())
                + countFavorite(helper.getCommentDao());
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case FILTER_DIALOG:
                CustomDialog customDialog = new CustomDialog(this, R.string.filter, R.array.favorites_filter);
                customDialog.setOnClickListener(new CustomDialog.Listener() {
                    @Override
                    public void onClick(int menuItemNumber, int id) {
                        // Item positions in R.array.favorites_filter map to projects, tasks and
                        // comments in that order, matching setFilter's parameter order; reordering
                        // the array changes which kind each entry shows.
                        switch (menuItemNumber) {
                            case 0:
                                setFilter(true, false, false);
                                break;
                            case 1:
                                setFilter(false, true, false);
                                break;
                            case 2:
                                setFilter(false, false, true);
                                break;
                        }
                    }
                });
                dialog = customDialog.getDialog();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }


    @Override
    protected void onPrepareContextMenu(CustomDialog customDialog) {
        super.onPrepareContextMenu(customDialog);
        // Tasks and projects share the helper and menu numbers but use different item arrays; the
        // cast to BaseTaskProject relies on both being subclasses of it.
        if (getContextMenuObject() instanceof Task) {
            TaskProjectContextMenuHelper.prepareContextMenu(this,
                    getTopLeftButtonTextRes(), customDialog, (BaseTaskProject) getContextMenuObject(),
                    R.array.favorites_task_menu, taskProjectMenuNumbers);
        } else if (getContextMenuObject() instanceof Project) {
            TaskProjectContextMenuHelper.prepareContextMenu(this,
                    getTopLeftButtonTextRes(), customDialog, (BaseTaskProject) getContextMenuObject(),
                    R.array.favorites_project_menu, taskProjectMenuNumbers);
        } else {
            // Every object that is neither a task nor a project is treated as a comment here.
            prepareCommentContextMenu(customDialog);
        }
    }

    private void prepareCommentContextMenu(CustomDialog customDialog) {
        customDialog.setTitle(R.string.comment);
        customDialog.setItems(R.array.favorites_comment_menu);
        customDialog.setOnClickListener(new CustomDialog.Listener() {
            @Override
            public void onClick(int menuItemNumber, final int id) {
                switch (menuItemNumber) {
                    case 0:
                        // Sends a request to clear the favorite flag on the comment with this id.
                        new AddOrRemoveFromFavoriteRequest(FavoriteActivity.this, id, "comment", false).commit();
                        break;
                }
            }
        });
    }

    private void clearFilter() {
        // setFilter sets filtered to true and shows the cancel icon, so the flag and menu item
        // must be reset after this call, not before.
        setFilter(true, true, true);
        filtered = false;
        CustomMenu.MenuUpdater menuUpdater = customMenu.getMenuUpdater(FILTER);
        menuUpdater.setIcon(R.drawable.menu_filter);
        menuUpdater.setText(R.string.filter);
    }

    /**
     * Changes which kinds are shown, reloads the list, then switches the filter menu item to its
     * cancel state so the next tap clears the filter.
     */
    private void setFilter(boolean projects, boolean tasks, boolean comments) {
        setShowProjects(projects);
        setShowTasks(tasks);
        setShowComments(comments);
        refresh();
        filtered = true;
        CustomMenu.MenuUpdater menuUpdater = customMenu.getMenuUpdater(FILTER);
        menuUpdater.setIcon(R.drawable.menu_no_filter);
        menuUpdater.setText(R.string.cancel_filter);
    }


    @Override
    public void onCustomMenuClicked(int itemId, CustomMenu.MenuUpdater menuUpdater) {
        super.onCustomMenuClicked(itemId, menuUpdater);
        switch (itemId) {
            case FILTER:
                if (filtered) {
                    clearFilter();
                } else {
                    showDialog(FILTER_DIALOG);
                }
                break;
            case SEARCH:
                searchSpecifiedItems();
                break;
            case EXPAND_COLLAPSE:
                // Toggles between full and compact rows; the menu label and icon are updated from
                // the new value so they stay in step with the adapter.
                fullView = !fullView;
                adapter.setFullView(fullView);
                menuUpdater.setText(fullView ? R.string.collapsed : R.string.expanded);
                menuUpdater.setIcon(fullView ? R.drawable.menu_collapsed : R.drawable.menu_expanded);
                break;
        }
    }

    @Override
    protected CustomMenu getCustomMenu() {
        return customMenu;
    }
}
