/*
 * Marks each given comment as read, first on the server and then in the local database, and
 * removes the local notifications tied to that comment. This runs as a foreground request whose
 * progress display the caller chooses.
 */
package ru.ixrerel.controller.requests;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.List;

import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.controller.requests.base.ForegroundRequest;
import ru.ixrerel.model.Comment;
import ru.ixrerel.storage.NotificationDaoHelper;

public abstract class MarkCommentsAsReadRequest extends ForegroundRequest<Void> {
	private final List<Comment> comments;

	public MarkCommentsAsReadRequest(BaseActivity activity, List<Comment> comments, boolean showProgress) {
		super(activity, showProgress);
		this.comments = comments;
	}
	
	@Override
	protected Void doInBackground() throws ApiException {
		RuntimeExceptionDao<Comment, Integer> commentDao = getHelper().getCommentDao();
		// Comments are handled one at a time. If the API throws partway through, the earlier
		// comments are already updated locally and the later ones are untouched.
		for (Comment comment: comments) {
			getApi().markCommentAsRead(comment.getId());
			comment.setUnread(false);
			// The comment is stored after its unread flag is cleared, whether or not it already
			// existed in the DAO.
			commentDao.createOrUpdate(comment);
			deleteCommentNotifications(comment);
		}
		return null;
	}

	private void deleteCommentNotifications(Comment comment) {
		// The notification key is the comment id as a string, so id 42 becomes "42", with the type
		// "comment".
		NotificationDaoHelper.delete(getHelper(), "" + comment.getId(), "comment");
	}
	
}
