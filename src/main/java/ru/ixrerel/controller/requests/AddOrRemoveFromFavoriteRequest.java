/*
 * Marks a task, project or comment as favorite, or removes that mark, first on the server and then
 * in the local database. Afterwards it flags the screens that show favorite state for reloading.
 * The API call runs before the local row is touched, so an ApiException from the server leaves the
 * local flag unchanged. The subject type string is passed to the API and also picks the local
 * table to update.
 */
package ru.ixrerel.controller.requests;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.activities.FavoriteActivity;
import ru.ixrerel.activities.TaskCardActivity;
import ru.ixrerel.activities.TaskCommentsActivity;
import ru.ixrerel.activities.TasksListActivity;
import ru.ixrerel.activities.UpdateNotifier;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.controller.requests.base.ForegroundRequest;
import ru.ixrerel.model.Comment;
import ru.ixrerel.model.Project;
import ru.ixrerel.model.Task;
import ru.ixrerel.storage.DatabaseHelper;

public class AddOrRemoveFromFavoriteRequest extends ForegroundRequest<Void> {

    private final boolean addToFavorites;
    private final String subjectType;
    private final int id;

    public AddOrRemoveFromFavoriteRequest(BaseActivity activity, int id, String subjectType, boolean addToFavorites) {
        super(activity);
        this.id = id;
        this.subjectType = subjectType;
        this.addToFavorites = addToFavorites;
    }

    @Override
    protected Void doInBackground()
            throws ApiException {
        DatabaseHelper helper = getHelper();

        if (addToFavorites) {
            getApi().addToFavorite(id, subjectType);
        } else {
            getApi().removeFromFavorite(id, subjectType);
        }
        // Any subjectType other than "task" or "project" is treated as a comment.
        if (subjectType.equals("task")) {
            RuntimeExceptionDao<Task, Integer> dao = helper.getTaskDao();

            // Expects the item to be stored locally already; ORMLite's queryForId returns null for
            // an id that has no row.
            Task task = dao.queryForId(id);
            task.setFavorite(addToFavorites);
            dao.update(task);
        } else if (subjectType.equals("project")) {
            RuntimeExceptionDao<Project, Integer> dao = helper.getProjectDao();

            Project project = dao.queryForId(id);
            project.setFavorite(addToFavorites);
            dao.update(project);
        } else {
            RuntimeExceptionDao<Comment, Integer> dao = helper.getCommentDao();

            Comment comment = dao.queryForId(id);
            comment.setFavorite(addToFavorites);
            dao.update(comment);
        }
        return null;
    }

    @Override
    protected void onFinish(Void result) {
        // These four screen classes can show favorite state, so each is flagged for reloading
        // before the visible screen is updated.
        UpdateNotifier.setNeedsUpdating(FavoriteActivity.class);
        UpdateNotifier.setNeedsUpdating(TasksListActivity.class);
        UpdateNotifier.setNeedsUpdating(TaskCardActivity.class);
        UpdateNotifier.setNeedsUpdating(TaskCommentsActivity.class);
        updateCurrentActivity(true);
    }
}
