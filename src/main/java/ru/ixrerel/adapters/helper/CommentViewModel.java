/*
 * Wraps either a Comment or a HistoryItem so both can sit in one id-keyed list. The id and
 * creation time come from whichever was supplied, and isComment tells which one it is.
 */
package ru.ixrerel.adapters.helper;

import java.util.Date;

import ru.ixrerel.model.BaseIdModel;
import ru.ixrerel.model.Comment;
import ru.ixrerel.model.HistoryItem;

public class CommentViewModel extends BaseIdModel {
    private Comment comment;

    private HistoryItem historyItem;

    public CommentViewModel(Comment comment) {
        this.comment = comment;
        setId(comment.getId());
    }

    public CommentViewModel(HistoryItem historyItem) {
        this.historyItem = historyItem;
        setId(historyItem.getId());
    }

    public Comment getComment() {
        return comment;
    }

    public HistoryItem getHistoryItem() {
        return historyItem;
    }

    /**
     * False means the model was built from a HistoryItem.
     */
    public boolean isComment() {
        return comment != null;
    }

    public Date getTimeCreated() {
        return comment != null ? comment.getTimeCreated() : (historyItem != null ? historyItem.getTimeCreated() : null);
    }
}
