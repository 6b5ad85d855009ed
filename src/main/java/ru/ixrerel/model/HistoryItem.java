/*
 * Maps one history entry of a task or project. It is filled from JSON with its text, time and
 * subject id, then tied to its owner row through setSubject. Parsing reads only the id, so task
 * and project stay null until setSubject is called.
 */
package ru.ixrerel.model;

import com.j256.ormlite.field.DatabaseField;

import java.text.ParseException;
import java.util.Date;

import org.codehaus.jackson.JsonNode;

/**
 * One change in the history of a task or a project.
 */
public class HistoryItem extends BaseIdModel {
    public static final String COLUMN_TASK_ID = "task_id";
    public static final String COLUMN_PROJECT_ID = "project_id";

    @DatabaseField
    private String description;

    @DatabaseField
    private Date timeCreated;

    /**
     * Kept as a plain int as well as through the foreign fields, so the subject is known even
     * before setSubject.
     */
    @DatabaseField
    private int subjectId;

    @DatabaseField(columnName = COLUMN_TASK_ID, foreign = true)
    private Task task;

    @DatabaseField(columnName = COLUMN_PROJECT_ID, foreign = true)
    private Project project;

    public String getDescription() {
        return description;
    }

    public Date getTimeCreated() {
        return timeCreated;
    }

    public int getSubjectId() {
        return subjectId;
    }

    /**
     * Links the item to the task or the project with this id; the other link is cleared.
     */
    public void setSubject(int subjectId, boolean isProject) {
        this.subjectId = subjectId;
        // Example: setSubject(12, true) stores project 12 as a stub holding only the id and leaves
        // task null. setSubject(12, false) does the reverse.
        task = isProject ? null : new Task(subjectId);
        project = isProject ? new Project(subjectId) : null;
    }

    @Override
    public void parseJson(JsonNode json) throws ParseException {
        super.parseJson(json);
        description = getString(json, "Description");
        timeCreated = getDate(json, "TimeCreated");
        subjectId = getInt(json, "SubjectId");
    }
}
