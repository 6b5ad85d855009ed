/*
 * Persisted checklist entry that belongs to either a task or a project. parseJson reads the title,
 * position and done flag, and then setSubject records the subject type and id. setSubject also
 * attaches an id-only Task or Project as the foreign row, which ORMLite stores in task_id or
 * project_id.
 */
package ru.ixrerel.model;

import com.j256.ormlite.field.DatabaseField;

import java.text.ParseException;

import org.codehaus.jackson.JsonNode;

public class ChecklistItem extends BaseIdModel {
    public static final String COLUMN_PROJECT_ID = "project_id";
    public static final String COLUMN_TASK_ID = "task_id";
    public static final String COLUMN_ORDER_POS = "orderPos";

    @DatabaseField
    private String title;
    @DatabaseField(columnName = COLUMN_ORDER_POS)
    private int orderPos;
    @DatabaseField
    private boolean isDone;

    @DatabaseField
    private int subjectId;
    @DatabaseField
    private String subjectType;

    /**
     * setSubject sets only one of task and project and leaves the other unchanged.
     */
    @DatabaseField(columnName = COLUMN_TASK_ID, foreign = true)
    private Task task;

    @DatabaseField(columnName = COLUMN_PROJECT_ID, foreign = true)
    private Project project;


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getOrderPos() {
        return orderPos;
    }

    public void setOrderPos(int orderPos) {
        this.orderPos = orderPos;
    }

    public boolean isDone() {
        return isDone;
    }

    public void setDone(boolean done) {
        isDone = done;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public String getSubjectType() {
        return subjectType;
    }

    public void setSubjectType(String subjectType) {
        this.subjectType = subjectType;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }


    /**
     * Exactly "task" selects a Task stub; any other type, null included, gives a Project stub with
     * the same id.
     */
    public void setSubject(String subjectType, int subjectId) {

        setSubjectType(subjectType);
        setSubjectId(subjectId);

        if (isSubjectTask()) {

            setTask(new Task(subjectId));

        } else {
            setProject(new Project(subjectId));
        }
    }

    public boolean isSubjectTask()
    {
        // The literal comes first so a null subjectType yields false rather than throwing.
        return "task" .equals(getSubjectType());
    }

    @Override
    public void parseJson(JsonNode jsonNode) throws ParseException {
        super.parseJson(jsonNode);
        setTitle(getString(jsonNode, "Title"));
        setOrderPos(getInt(jsonNode, "OrderPos"));
        setDone(getBool(jsonNode, "IsDone"));
        setSubject(getString(jsonNode, "SubjectType"), getInt(jsonNode, "SubjectId"));
    }
}
