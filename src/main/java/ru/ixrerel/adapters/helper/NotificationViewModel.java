/*
 * Adapts either a server notification or an approval into one row model with title, text, creation
 * time and subject id and type. Only instances built from a notification keep their source, which
 * isNotification reports. The marked flag starts false and can only be turned on.
 */
package ru.ixrerel.adapters.helper;

import android.content.Context;

import java.util.Date;

import ru.ixrerel.R;
import ru.ixrerel.model.Approval;
import ru.ixrerel.model.Notification;

public class NotificationViewModel {
    public static final String SUBJECT_TASK = "task";
    public static final String SUBJECT_EMPLOYEE = "employee";
    public static final String SUBJECT_PROJECT = "project";
    public static final String SUBJECT_COMMENT = "comment";

    private String title = "";
    private String text = "";
    private Date timeCreated;
    private int subjectId;
    private String subjectType;
    private Notification notification;
    private boolean isMarked;

    /**
     * Task, project and employee subjects get a fixed localized title. Comments use the subject's
     * own name. Any other type leaves the title as "".
     */
    public NotificationViewModel(Context context, Notification notification) {
        subjectId = notification.getSubjectId();
        this.subjectType = notification.getSubjectType();
        isMarked = false;
        this.notification = notification;

        text = notification.getContentText();
        // This local shadows the field but holds the same value.
        String subjectType = notification.getSubjectType();
        if (SUBJECT_TASK.equals(subjectType)) {
            title = context.getString(R.string.task);
        } else if (SUBJECT_PROJECT.equals(subjectType)) {
            title = context.getString(R.string.project);
        } else if (SUBJECT_EMPLOYEE.equals(subjectType)) {
            title = context.getString(R.string.employee);
        } else if (SUBJECT_COMMENT.equals(subjectType)) {
            title = notification.getContentSubjectName();          
        }
        timeCreated = notification.getTimeCreated();
    }

    /**
     * An approval counts as a project when isProject is true and as a task otherwise. notification
     * stays null, so isNotification is false and getNotification returns null.
     */
    public NotificationViewModel(Context context, Approval approval) {

        subjectId = approval.getSubjectId();
        subjectType = approval.isProject() ? SUBJECT_PROJECT : SUBJECT_TASK;
        isMarked = false;
       	text = approval.getMessage();
        if (approval.isProject()) {
            title = context.getString(R.string.project);
        } else {
            title = context.getString(R.string.task);
        }

       timeCreated = approval.getTimeCreated();
    }

    public boolean isNotification() {
        return notification != null;
    }

    public Notification getNotification() {
        return notification;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public Date getTimeCreated() {
        return timeCreated;
    }

    public String getSubjectType() {
        return subjectType;
    }

    public int getSubjectId() {
        return subjectId;
    }

    /**
     * There is no way to clear the flag again.
     */
    public void setMarked() {
        isMarked = true;
    }

    public boolean isMarked() {
        return isMarked;
    }
}
