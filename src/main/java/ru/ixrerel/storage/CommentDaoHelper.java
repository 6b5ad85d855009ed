/*
 * Persists comments and their attachments and answers comment queries for a task or project.
 * updateComment writes a comment and then replaces its stored attachments through updateAttaches.
 * updateComments does that for a whole list and then marks the owner's comments as loaded.
 * Comments created locally get their ids from a one-row sequence table, allocated inside the same
 * batch call that inserts the comment.
 */
package ru.ixrerel.storage;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import ru.ixrerel.model.Attach;
import ru.ixrerel.model.BaseIdModel;
import ru.ixrerel.model.BaseTaskProject;
import ru.ixrerel.model.Comment;
import ru.ixrerel.model.Employee;
import ru.ixrerel.model.Task;
import ru.ixrerel.model.UnsavedCommentIdSequence;

public class CommentDaoHelper extends BaseDaoHelper{

    public static void updateComment(DatabaseHelper dbHelper, Comment comment) {
        dbHelper.getCommentDao().createOrUpdate(comment);
        updateAttaches(dbHelper, comment.getAttaches(), comment);
    }

    /**
     * Replaces rather than merges: all attachments linked to the owner are deleted first, then
     * each given one is created or updated, so an empty collection leaves the owner with none. Any
     * owner that is neither a Comment nor a Task is treated as a project.
     */
    public static void updateAttaches(DatabaseHelper dbHelper, Collection<Attach> attaches, BaseIdModel owner) {
        String colName;
        if (owner instanceof Comment) {
            colName = "comment_id";
        }
        else if (owner instanceof Task) {
            colName = "task_id";
        }
        else {
            colName = "project_id";
        }
        deleteItems(dbHelper.getAttachDao(), colName, owner.getId());
        for (Attach attach : attaches) {
            dbHelper.getAttachDao().createOrUpdate(attach);
        }
    }

    public static int getUnreadCount(DatabaseHelper dbHelper, BaseTaskProject task) {
        try {
            RuntimeExceptionDao<Comment, Integer> commentDao = dbHelper.getCommentDao();
            QueryBuilder<Comment, Integer> qb = commentDao.queryBuilder();
            Where<Comment, Integer> where;
            if (task.isProject()) {
                where = qb.where().eq("project_id", task.getId());
            }
            else {
                where = qb.where().eq("task_id", task.getId());
            }
            where.and().eq("unread", true);
            // setCountOf turns the builder into a COUNT query; countOf returns a long, which is
            // narrowed to int here.
            qb.setCountOf(true);
            return (int) commentDao.countOf(qb.prepare());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static void createUnsavedComment(final DatabaseHelper dbHelper, final Comment c, final Employee user) {
        final RuntimeExceptionDao<Comment, Integer> commentDao = dbHelper.getCommentDao();
        commentDao.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                int newId = getNextUnsavedCommentId(dbHelper.getUnsavedCommentIdSequenceDao());
                c.setId(newId);
                c.setTimeCreated(new Date());
                // Without a user, the author fields keep whatever values the comment already
                // holds.
                if (user != null) {
                    c.setAuthorId(user.getId());
                    c.setAuthorName(user.getName());
                    c.setAvatar(user.getAvatar());
                }
                commentDao.create(c);
                return null;
            }
        });
    }

    /**
     * Keeps a single counter row. The first call creates it at 500000000 and returns that value.
     * Later calls increment it and save it, so the next two calls return 500000001 and 500000002.
     */
    private static int getNextUnsavedCommentId(RuntimeExceptionDao<UnsavedCommentIdSequence, Integer> idsDao) {
        List<UnsavedCommentIdSequence> seqList = idsDao.queryForAll();
        UnsavedCommentIdSequence seq;
        if (seqList.size() == 0) {
            seq = new UnsavedCommentIdSequence();
            seq.setNextId(500000000);
            idsDao.create(seq);
        }
        else {
            seq = seqList.get(0);
            seq.setNextId(seq.getNextId() + 1);
            idsDao.update(seq);
        }
        return seq.getNextId();
    }

    public static void updateComments(DatabaseHelper dbHelper, List<Comment> comments, int taskId, boolean project) {
        for (Comment comm : comments) {
            updateComment(dbHelper, comm);
        }
        // Runs only after every comment and its attachments have been written.
        TaskProjectDaoHelper.setCommentsLoaded(dbHelper, taskId, project);
    }
}
