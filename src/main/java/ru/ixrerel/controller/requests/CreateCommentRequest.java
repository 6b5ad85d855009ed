/*
 * Saves a new comment locally, flagged as unsaved, and returns its local id. The upload happens
 * separately through createCommentOnServer, which posts the comment, fetches the server's copy by
 * the id it returns and stores that copy.
 */
package ru.ixrerel.controller.requests;

import java.util.List;

import ru.ixrerel.R;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.api.IxrerelApi;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.controller.requests.base.ForegroundRequest;
import ru.ixrerel.model.Comment;
import ru.ixrerel.storage.CommentDaoHelper;
import ru.ixrerel.storage.DatabaseHelper;

public abstract class CreateCommentRequest extends ForegroundRequest<Integer> {

    private Comment comment;

    public CreateCommentRequest(BaseActivity activity, Comment comment) {
        super(activity);
        this.comment = comment;
    }

    @Override
    protected Integer doInBackground() throws ApiException {
        // The unsaved flag is what CreateUnsavedResourcesRequest.createUnsavedComments queries for
        // when it later sends comments to the server.
        comment.setUnsaved(true);
        CommentDaoHelper.createUnsavedComment(getHelper(), comment, getActivity().getCurrentUser());
        return comment.getId();
    }

    /**
     * An ApiException from either call propagates, and nothing is stored locally in that case.
     */
    public static Comment createCommentOnServer(IxrerelApi api, DatabaseHelper helper, Comment comment) throws ApiException {
        int id = api.createComment(comment);
        Comment receivedComment = api.getComment(id);
        CommentDaoHelper.updateComment(helper, receivedComment);
        return receivedComment;
    }

    @Override
    protected void validateParameters(List<String> fails) {
        // Empty text fails validation with the comment_not_filled message.
        checkFilledWithCustomMessage(comment.getText(), R.string.comment_not_filled, fails);
    }
}
