/*
 * Exercises the dashboard and the screens it opens under Robolectric: its rows and counts, the
 * drawer on other screens, the editor that chooses which rows show, the business page, favourites
 * and search. Most tests start the stub server with COMPANY and log in first. rows() inflates each
 * adapter row afresh to read its name, so checks see bound data whatever is laid out. Changes are
 * checked in three places: the screens, the server's company data, and the local database through
 * db().
 */
package ru.ixrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ixrerel.activities.BusinessActivity;
import ru.ixrerel.activities.EditDashboardActivity;
import ru.ixrerel.activities.EmployeesListActivity;
import ru.ixrerel.activities.FavoriteActivity;
import ru.ixrerel.activities.MainDashboardActivity;
import ru.ixrerel.activities.NotificationsActivity;
import ru.ixrerel.activities.SearchResultsActivity;
import ru.ixrerel.activities.TaskCommentsActivity;
import ru.ixrerel.activities.TaskEditActivity;
import ru.ixrerel.activities.TasksListActivity;
import ru.ixrerel.widgets.SlidingTray;

/** The dashboard, its editor, the business page, favourites and search. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppTestCase {

    /**
     * Calls getView with a null convertView for every position, so each row is newly inflated and
     * bound. The name read is what the adapter gives that position, not a recycled view's leftover
     * text.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.name)).getText().toString());
        }
        return rows;
    }

    @Test
    public void theDashboardListsItsRowsWithCountsAndOpensThem() throws Exception {
        startServer(COMPANY);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        ListView list = (ListView) dashboard.findViewById(R.id.itemsList);
        // The twelve rows in their default order; the positions clicked below index into this
        // list.
        assertEquals(Arrays.asList("Все задачи", "Входящие", "Исходящие", "Срочные", "Избранное", "Проекты", "Завершенные",
                "Аудит", "Мои срочные", "Уведомления", "Для бизнеса", "Сотрудники"), rows(list));
        // The counts come from the COMPANY fixture as seen by the logged-in user. A row with
        // nothing to count still shows "0".
        assertEquals("1", dashboardCount(dashboard, "Входящие"));
        assertEquals("0", dashboardCount(dashboard, "Исходящие"));
        assertEquals("1", dashboardCount(dashboard, "Проекты"));
        assertEquals("1", dashboardCount(dashboard, "Мои срочные"));
        assertEquals("2", dashboardCount(dashboard, "Уведомления"));

        // Positions 9, 11, 10, 4 and 8 are the notifications, employees, business, favourites and
        // "Мои срочные" rows. Each click must start the matching screen, and "Мои срочные" opens a
        // task list.
        list.performItemClick(null, 9, 9);
        startNext(dashboard, NotificationsActivity.class);
        list.performItemClick(null, 11, 11);
        startNext(dashboard, EmployeesListActivity.class);
        list.performItemClick(null, 10, 10);
        startNext(dashboard, BusinessActivity.class);
        list.performItemClick(null, 4, 4);
        startNext(dashboard, FavoriteActivity.class);
        list.performItemClick(null, 8, 8);
        TasksListActivity filtered = startNext(dashboard, TasksListActivity.class);

        // Other dashboard screens hold the same list in their drawer, with its own MENU.
        SlidingTray drawer = (SlidingTray) filtered.findViewById(R.id.drawer);
        // The left header button opens the drawer on a non-dashboard screen. The drawer holds the
        // full list of 12 rows.
        filtered.findViewById(R.id.button_header_left).performClick();
        assertTrue(drawer.isOpened());
        assertEquals(12, rows((ListView) drawer.findViewById(R.id.itemsList)).size());
        // The MENU of the task list offers task creation, which opens TaskEditActivity.
        menu(filtered, "Создать задачу");
        startNext(filtered, TaskEditActivity.class);
    }

    @Test
    public void theDashboardEditorHidesUncheckedRowsAndNeedsOne() throws Exception {
        startServer(COMPANY);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        menu(dashboard, "Изменить");
        EditDashboardActivity editor = startNext(dashboard, EditDashboardActivity.class);
        ListView list = (ListView) editor.findViewById(R.id.itemsList);
        // Every checkbox is unchecked through a freshly inflated row view. Save can only see these
        // changes if the editor keeps each checked state outside the views it hands out.
        for (int i = 0; i < list.getCount(); i++) {
            ((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.checkBox)).setChecked(false);
        }
        editor.findViewById(R.id.saveButton).performClick();
        // Saving with no row checked shows this error, and the editor stays open.
        assertEquals("Выберите хотя бы один пункт", lastError());
        assertFalse(editor.isFinishing());

        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkBox)).setChecked(true);
        ((CheckBox) list.getAdapter().getView(11, null, list).findViewById(R.id.checkBox)).setChecked(true);
        // Rows 0 and 11 are the first and last entries, so the saved dashboard keeps just those
        // two, in list order.
        editor.findViewById(R.id.saveButton).performClick();
        assertTrue(editor.isFinishing());
        // A new MainDashboardActivity reads the saved choice, which shows it outlives the editor.
        MainDashboardActivity again = start(MainDashboardActivity.class, null);
        assertEquals(Arrays.asList("Все задачи", "Сотрудники"), rows((ListView) again.findViewById(R.id.itemsList)));

        menu(again, "Изменить");
        EditDashboardActivity cancelled = startNext(again, EditDashboardActivity.class);
        ListView all = (ListView) cancelled.findViewById(R.id.itemsList);
        ((CheckBox) all.getAdapter().getView(0, null, all).findViewById(R.id.checkBox)).setChecked(false);
        // Cancel drops the unchecked row, so the dashboard still has its two saved rows.
        cancelled.findViewById(R.id.cancelButton).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(2, rows((ListView) start(MainDashboardActivity.class, null).findViewById(R.id.itemsList)).size());
    }

    @Test
    public void theBusinessPageShowsItsTextAndOpensSyncSettings() throws Exception {
        // Started without a server or login; the page text is checked directly.
        BusinessActivity page = start(BusinessActivity.class, null);
        assertEquals("Ixrerel для бизнеса", ((TextView) page.findViewById(R.id.eventsHeader1)).getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.business_text)).getText().toString().contains("задачи и проекты"));
        page.findViewById(R.id.button).performClick();
        // The button starts an intent with the system sync-settings action. Robolectric records
        // the intent instead of opening settings.
        assertEquals(Settings.ACTION_SYNC_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());
    }

    @Test
    public void favouritesAreAddedAndRemovedThroughTheLongPressMenus() throws Exception {
        startServer(COMPANY);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        TasksListActivity.intentActivity(dashboard, ru.ixrerel.activities.TaskFolder.ALL);
        TasksListActivity tasks = startNext(dashboard, TasksListActivity.class);
        ListView list = (ListView) tasks.findViewById(R.id.list);
        longPress(list, "Отчет за квартал");
        choose("Добавить в избранное");
        // Adding a favourite must reach the server as "task:10" among user 1's favourites and also
        // set the local task's favourite flag.
        waitFor(() -> company.getFavorites(1).contains("task:10"));
        waitFor(() -> db().getTaskDao().queryForId(10).isFavorite());

        FavoriteActivity favorites = start(FavoriteActivity.class, null);
        ListView favoriteList = (ListView) favorites.findViewById(R.id.list);
        assertEquals(1, favoriteList.getCount());
        longPress(favoriteList, "Отчет за квартал");
        choose("Убрать из избранного");
        // Removing it from the favourites screen clears both the server entry and the local flag.
        waitFor(() -> !company.getFavorites(1).contains("task:10"));
        waitFor(() -> !db().getTaskDao().queryForId(10).isFavorite());
    }

    @Test
    public void favouritesListFiltersByKindAndOpensTheFeed() throws Exception {
        startServer(COMPANY);
        login("ivanov", "secret");
        // Task 10 and project 20 are flagged directly in the local database; the favourites screen
        // then lists both.
        ru.ixrerel.model.Task task = db().getTaskDao().queryForId(10);
        task.setFavorite(true);
        db().getTaskDao().update(task);
        ru.ixrerel.model.Project project = db().getProjectDao().queryForId(20);
        project.setFavorite(true);
        db().getProjectDao().update(project);
        FavoriteActivity favorites = start(FavoriteActivity.class, null);
        ListView list = (ListView) favorites.findViewById(R.id.list);
        assertEquals(2, list.getCount());
        menu(favorites, "Фильтр");
        // Filtering by "Проекты" keeps only the project row, which positionOf finds by its name.
        choose("Проекты");
        assertEquals(1, list.getCount());
        positionOf(list, "Сайт");
        // Clearing the filter brings back both rows. Clicking the task row opens its comment feed.
        menu(favorites, "Отменить фильтр");
        assertEquals(2, list.getCount());
        click(list, "Отчет за квартал");
        startNext(favorites, TaskCommentsActivity.class);
    }

    @Test
    public void searchFindsWhatContainsTheQueryAndNeedsOne() throws Exception {
        startServer(COMPANY);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        menu(dashboard, "Поиск");
        // The search popup is a Dialog, so its fields are looked up in the latest dialog shown.
        Dialog popup = ShadowDialog.getLatestDialog();
        EditText query = (EditText) popup.findViewById(R.id.edittext_search_text);
        // Its hint names every searched kind.
        assertEquals("Поиск: проекты, задачи, комментарии, сотрудники", query.getHint().toString());
        popup.findViewById(R.id.button_search).performClick();
        // Searching with an empty query is refused with this error.
        assertEquals("Введите текст для поиска", lastError());
        query.setText("Отчет");
        popup.findViewById(R.id.button_search).performClick();
        // A filled query opens SearchResultsActivity, and exactly one task matches.
        SearchResultsActivity results = startNext(dashboard, SearchResultsActivity.class);
        ListView list = (ListView) results.findViewById(R.id.list);
        assertEquals(1, list.getCount());
        positionOf(list, "Отчет за квартал");

        // The four boolean flags choose the kinds searched. With only the last two true, the hint
        // names just comments and employees, and the query matches one item.
        SearchResultsActivity.intentActivity(dashboard, false, false, true, true, "готово");
        SearchResultsActivity comments = startNext(dashboard, SearchResultsActivity.class);
        assertEquals("Поиск: комментарии, сотрудники",
                ((EditText) comments.findViewById(R.id.edittext_search_text)).getHint().toString());
        assertEquals(1, ((ListView) comments.findViewById(R.id.list)).getCount());
    }
}
