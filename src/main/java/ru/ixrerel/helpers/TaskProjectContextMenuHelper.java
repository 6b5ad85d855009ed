/*
 * Builds the context-menu dialog for a task or project: labels come from a string-array resource,
 * each paired with a MENU_ number, entries the element lacks rights for are dropped, and a chosen
 * number is dispatched to an editor, the comments screen or a server request. Actions are keyed by
 * MENU_ numbers rather than list positions, so removing entries never shifts which action an entry
 * runs.
 */
package ru.ixrerel.helpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.ixrerel.R;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.activities.TaskCommentsActivity;
import ru.ixrerel.activities.TaskEditActivity;
import ru.ixrerel.controller.requests.AddOrRemoveFromFavoriteRequest;
import ru.ixrerel.controller.requests.ConvertToTaskOrProjectRequest;
import ru.ixrerel.controller.requests.TaskActionRequest;
import ru.ixrerel.model.BaseTaskProject;

public class TaskProjectContextMenuHelper {
    /**
     * Action ids matched in the dialog's click switch; most map to a right checked in
     * removeUnnecessaryItems.
     */
    public static final int MENU_DONE = 0;
    public static final int MENU_EXPIRE = 1;
    public static final int MENU_PAUSE = 2;
    public static final int MENU_RESUME = 3;
    public static final int MENU_EDIT = 4;
    public static final int MENU_SUBTASK = 5;
    public static final int MENU_ADD_TO_FAVORITE = 6;
    public static final int MENU_REMOVE_FROM_FAVORITE = 7;
    public static final int MENU_GOTO = 8;
    public static final int MENU_CANCEL = 9;
    public static final int MENU_ACCEPT_WORK = 10;
    public static final int MENU_REJECT_WORK = 11;
    public static final int MENU_RENEW = 12;
    public static final int MENU_CONVERT_TO_TASK_OR_PROJECT = 13;


    public static void prepareContextMenu(final BaseActivity activity, final int topLeftButtonTextRes, CustomDialog dialog, final BaseTaskProject baseTaskProject, int itemsResId, Collection<Integer> menuNumbersCollection) {
        // isProject and id are captured once for the listener, while the favorite state is read
        // when an entry is clicked.
        final boolean isProject = baseTaskProject.isProject();
        dialog.setTitle(isProject ? R.string.project : R.string.task);
        final int id = baseTaskProject.getId();

        List<String> items = ViewsHelper.getStrings(activity, itemsResId);
        // Copying keeps the removals out of the caller's collection.
        List<Integer> menuNumbers = new ArrayList<>(menuNumbersCollection);
        removeUnnecessaryItems(items, menuNumbers, baseTaskProject);
        dialog.setItems(items, menuNumbers);

        dialog.setOnClickListener(new CustomDialog.Listener() {
            @Override
            public void onClick(int menuItemNumber, int which) {
                // Dispatch uses menuItemNumber, not the position which; a number with no case does
                // nothing.
                switch (menuItemNumber) {
                    case MENU_GOTO:
                        // Opens the comments screen, passing the back-button text resource along.
                        TaskCommentsActivity.intentActivity(activity, id, isProject, topLeftButtonTextRes, false);
                        break;

                    case MENU_EDIT:
                        TaskEditActivity.intentActivity(activity, id, isProject);
                        break;

                    case MENU_SUBTASK:
                        // The editor gets the parent's name along with its id and kind.
                        TaskEditActivity.intentActivityWithSuperTaskOrProject(activity, id, baseTaskProject.getName(), isProject);
                        break;

                    case MENU_ADD_TO_FAVORITE:
                    // Both entries send the inverse of isFavorite at click time, so the request
                    // flips the current state; removeUnnecessaryItems keeps only the matching one
                    // of the pair.
                    case MENU_REMOVE_FROM_FAVORITE:
                        new AddOrRemoveFromFavoriteRequest(activity, id, isProject ? "project" : "task", !baseTaskProject.isFavorite()).commit();
                        break;

                    case MENU_CANCEL:
                        performAction(activity, id, "act_cancel", isProject);
                        break;

                    case MENU_ACCEPT_WORK:
                        performAction(activity, id, "act_accept_work", isProject);
                        break;

                    case MENU_REJECT_WORK:
                        performAction(activity, id, "act_reject_work", isProject);
                        break;

                    case MENU_RENEW:
                        performAction(activity, id, "act_renew", isProject);
                        break;

                    case MENU_CONVERT_TO_TASK_OR_PROJECT:
                        convertToTaskOrProject(activity, id, isProject);
                        break;

                    case MENU_DONE:
                        performAction(activity, id, "act_done", isProject);
                        break;

                    case MENU_PAUSE:
                        performAction(activity, id, "act_pause", isProject);
                        break;

                    case MENU_RESUME:
                        performAction(activity, id, "act_resume", isProject);
                        break;

                    case MENU_EXPIRE:
                        performAction(activity, id, "act_expire", isProject);
                        break;
                }
            }
        });
    }

    private static void convertToTaskOrProject(BaseActivity activity, int id, boolean isProject) {
        new ConvertToTaskOrProjectRequest(activity, id, isProject).commit();
    }

    /**
     * The operation string equals the right the entry required, e.g. MENU_DONE needs and sends
     * "act_done".
     */
    private static void performAction(BaseActivity activity, int id, String operation, boolean isProject) {
        new TaskActionRequest(activity, null, id, operation, isProject).commit();
    }

    /**
     * Each check passes both lists to ViewsHelper.removeMenuItem with the number to drop;
     * MENU_GOTO is never removed, and of the favorite pair add stays only for non-favorites,
     * remove only for favorites.
     */
    public static void removeUnnecessaryItems(List<String> items, List<Integer> menuNumbers, BaseTaskProject element) {
        if (!element.hasRight("act_done"))
            ViewsHelper.removeMenuItem(items, menuNumbers, MENU_DONE);

        if (!element.hasRight("act_expire"))
            ViewsHelper.removeMenuItem(items, menuNumbers, MENU_EXPIRE);

        if (!element.hasRight("act_pause"))
            ViewsHelper.removeMenuItem(items, menuNumbers, MENU_PAUSE);

        if (!element.hasRight("act_resume"))
            ViewsHelper.removeMenuItem(items, menuNumbers, MENU_RESUME);

        if (!element.hasRight("act_edit"))
            ViewsHelper.removeMenuItem(items, menuNumbers, MENU_EDIT);

        if (!element.hasRight("act_cancel"))
            ViewsHelper.removeMenuItem(items, menuNumbers, MENU_CANCEL);

        if (!element.hasRight("act_accept_work"))
            ViewsHelper.removeMenuItem(items, menuNumbers, MENU_ACCEPT_WORK);

        if (!element.hasRight("act_reject_work"))
            ViewsHelper.removeMenuItem(items, menuNumbers, MENU_REJECT_WORK);

        if (!element.hasRight("act_renew"))
            ViewsHelper.removeMenuItem(items, menuNumbers, MENU_RENEW);

        if (!element.hasRight("act_convert"))
            ViewsHelper.removeMenuItem(items, menuNumbers, MENU_CONVERT_TO_TASK_OR_PROJECT);

        if (!canCreateSubtask(element))
            ViewsHelper.removeMenuItem(items, menuNumbers, MENU_SUBTASK);

        if (element.isFavorite())
            ViewsHelper.removeMenuItem(items, menuNumbers, MENU_ADD_TO_FAVORITE);
        else
            ViewsHelper.removeMenuItem(items, menuNumbers, MENU_REMOVE_FROM_FAVORITE);
    }

    /**
     * Projects need "act_create_task" and tasks "act_subtask" to offer the subtask entry.
     */
    private static boolean canCreateSubtask(BaseTaskProject element) {
        return element.isProject() ? element.hasRight("act_create_task") : element.hasRight("act_subtask");
    }
}
