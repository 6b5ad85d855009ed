/*
 * Maps an attachment row through ORMLite and fills its url and creation time from the server's
 * JSON. Only one of the three foreign fields is expected to point to the owner. Parsing never sets
 * them, so the code that stores the attachment links it through setComment, setTask or setProject.
 */
package ru.ixrerel.model;

import com.j256.ormlite.field.DatabaseField;

import java.text.ParseException;
import java.util.Date;

import org.codehaus.jackson.JsonNode;

/**
 * A file attached to a comment, a task or a project. The url is a path on the API host.
 */
public class Attach extends BaseIdNameModel {
    /**
     * These column names let queries select the attachments of one comment, task or project.
     */
    public static final String COLUMN_COMMENT_ID = "comment_id";
    public static final String COLUMN_TASK_ID = "task_id";
    public static final String COLUMN_PROJECT_ID = "project_id";

    @DatabaseField
    private String url;

    @DatabaseField
    private Date attachDate;

    /**
     * Stored as a foreign key, so the column holds only the comment's id.
     */
    @DatabaseField(columnName = COLUMN_COMMENT_ID, foreign = true)
    private Comment comment;

    @DatabaseField(columnName = COLUMN_TASK_ID, foreign = true)
    private Task task;

    @DatabaseField(columnName = COLUMN_PROJECT_ID, foreign = true)
    private Project project;

    public String getUrl() {
        return url;
    }

    public Date getAttachDate() {
        return attachDate;
    }

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    @Override
    public void parseJson(JsonNode json) throws ParseException {
        super.parseJson(json);
        url = getString(json, "Url");
        attachDate = getDate(json, "TimeCreated");
    }
}
