/*
 * Task model stored by ORMLite in the task table, with foreign links to its project and parent
 * task and foreign collections for executors, auditors, subtasks, checklist items and tags.
 * parseJson fills it from a server JSON node, and toPostParamsList turns it back into request
 * parameters. The urgency flag has no column and is set only by updateIsUrgent, so that call must
 * come before toPostParamsList or Severity is sent as "0". On the wire the parent is one string: a
 * plain number for a task or a p-prefixed number for a project.
 */
package ru.ixrerel.model;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;

import org.codehaus.jackson.JsonNode;

/** Задача */
@DatabaseTable(tableName = Task.TABLE_NAME)
public class Task extends BaseTaskProject {

    /**
     * Foreign reference kept in project_id; when it is not loaded, only its id may be filled, and
     * projectName supplies the display name.
     */
    @DatabaseField(columnName = COLUMN_PROJECT_ID, foreign = true)
    private Project project;

    /** Используется для отображения имени проекта, если поле "project" не загруженно из базы */
    @DatabaseField
    private String projectName;

    @DatabaseField(columnName = COLUMN_SUPER_TASK_ID, foreign = true)
    private Task superTask;

    /** Используется для отображения имени задачи, если поле "superTask" не загруженно из базы */
    @DatabaseField
    private String superTaskName;

    @ForeignCollectionField
    private Collection<TaskExecutor> taskExecutors;

    @ForeignCollectionField
    private Collection<TaskAuditor> taskAuditors;

    /**
     * ORMLite fills this from the rows whose superTask_id points at this task.
     */
    @ForeignCollectionField
    private Collection<Task> subTasks;

    @ForeignCollectionField
    private Collection<ChecklistItem> checklist;

    @ForeignCollectionField
    private Collection<TaskTag> taskTags;

    /* флаг срочности, используется при записи задачи */
    private boolean isUrgent;

    /**
     * Marks a parent id as a project: project 42 travels as "p42", while task 42 travels as "42".
     */
    private static final String PROJECT_ID_PREFIX = "p";
    public static final String TABLE_NAME = "task";
    public static final String COLUMN_PROJECT_ID = "project_id";
    public static final String COLUMN_SUPER_TASK_ID = "superTask_id";

    public Task() {
    }

    public Task(int id) {
        setId(id);
    }

    public Collection<TaskTag> getTaskTags() {
        return taskTags;
    }

    public void setTaskTags(Collection<TaskTag> taskTags) {
        this.taskTags = taskTags;
    }

    public Task getSuperTask() {
        return superTask;
    }

    public void setSuperTask(Task superTask) {
        this.superTask = superTask;
    }

    public String getSuperTaskName() {
        return superTaskName;
    }

    public void setSuperTaskName(String superTaskName) {
        this.superTaskName = superTaskName;
    }

    public Collection<TaskExecutor> getTaskExecutors() {
        return taskExecutors;
    }

    public void setTaskExecutors(Collection<TaskExecutor> executors) {
        this.taskExecutors = executors;
    }

    public Collection<TaskAuditor> getTaskAuditors() {
        return taskAuditors;
    }

    public void setTaskAuditors(Collection<TaskAuditor> auditors) {
        this.taskAuditors = auditors;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public Collection<Task> getSubTasks() {
        return subTasks;
    }

    public void setSubTasks(Collection<Task> subTasks) {
        this.subTasks = subTasks;
    }

    public Collection<ChecklistItem> getChecklist() {
        return checklist;
    }

    public void setChecklist(Collection<ChecklistItem> checklist) {
        this.checklist = checklist;
    }

    /**
     * Always false, so a task is never handled as a project.
     */
    @Override
    public boolean isProject() {
        return false;
    }

    /**
     * Copies the context-based urgency check into the in-memory flag that toPostParamsList reads
     * as Severity "1" or "0".
     */
    public void updateIsUrgent(Context context) {
        isUrgent = isUrgent(context);
    }

    private boolean isUrgent() {
        return isUrgent;
    }

    @Override
    public ParamsList toPostParamsList(boolean silent) {
        ParamsList req = super.toPostParamsList(silent);
        addModelValue(req, "Severity", isUrgent() ? "1" : "0");
        addLinkedEmployees(req, "Model[Executors]", getTaskExecutors());
        addLinkedEmployees(req, "Model[Auditors]", getTaskAuditors());

        String superTask = null;

        // A parent task with a positive id wins over the project. Only without one does the
        // prefixed project id become SuperTask, and with neither no SuperTask value is added.
        if (getSuperTask() != null && getSuperTask().getId() > 0) {
            superTask = String.valueOf(getSuperTask().getId());
        } else if (getProject() != null && getProject().getId() > 0) {
            superTask = PROJECT_ID_PREFIX + String.valueOf(getProject().getId());
        }
        if (superTask != null) {
            addModelValue(req, "SuperTask", superTask);
        }

        return req;
    }

    @Override
    public void parseJson(JsonNode node) throws ParseException {
        super.parseJson(node);
        // Severity is kept as its name string taken from the node.
        setSeverityName(getString(node, "Severity"));

        if (hasKey(node, "SuperTask")) {
            JsonNode sTask = node.get("SuperTask");
            JsonNode sTaskIdJs = sTask.get("Id");
            boolean isProject = false;
            int id;

            // A text id may carry the project prefix: "p7" gives project 7 and "15" gives task 15,
            // while a numeric id always means a task. Non-numeric text after the prefix makes
            // Integer.valueOf throw NumberFormatException.
            if (sTaskIdJs.isTextual()) {
                // is project or a task
                String sTaskIdStr = sTaskIdJs.getTextValue();
                isProject = sTaskIdStr.startsWith(PROJECT_ID_PREFIX);
                id = isProject ? Integer.valueOf(sTaskIdStr.substring(1)) : Integer.valueOf(sTaskIdStr);
            } else { // is a int id
                id = sTaskIdJs.getIntValue();
            }

            // Only one of project or superTask is set from SuperTask; the other keeps whatever
            // value it had before.
            if (isProject) {
                this.setProject(new Project(id));
            } else {
                this.setSuperTask(new Task(id));
            }

            // The parent's Name goes into superTaskName even when the parent is a project; without
            // a SuperTask key the name becomes an empty string.
            this.setSuperTaskName(sTask.get("Name").getTextValue());
        } else {
            this.setSuperTaskName("");
        }

        // A Project entry with a positive id replaces any project taken from a p-prefixed
        // SuperTask and also supplies projectName.
        BaseIdNameModel pr = getBaseIdNameModel(node, "Project");
        if (getModelId(pr) > 0) {
            this.setProject(new Project(getModelId(pr)));
            this.setProjectName(getModelName(pr));
        }

        // A missing Executors, Auditors or Tags key leaves an empty list in place of the previous
        // collection.
        if (hasKey(node, "Executors")) {
            setTaskExecutors(getLinkedEmployees(node.get("Executors"), TaskExecutor.class));
        } else {
            setTaskExecutors(new ArrayList<TaskExecutor>());
        }

        if (hasKey(node, "Auditors")) {
            setTaskAuditors(getLinkedEmployees(node.get("Auditors"), TaskAuditor.class));
        } else {
            setTaskAuditors(new ArrayList<TaskAuditor>());
        }

        if (hasKey(node, "Tags")) {
            setTaskTags(getLinkedTags(node.get("Tags"), TaskTag.class));
        } else {
            setTaskTags(new ArrayList<TaskTag>());
        }
    }

    @Override
    public String toString() {
        return "Task [project=" + project + ", projectName=" + projectName + ", superTask=" + superTask
                + ", superTaskName=" + superTaskName + ", taskExecutors=" + taskExecutors + ", taskAuditors="
                + taskAuditors + ", subTasks=" + subTasks + ", checklist=" + checklist + ", taskTags=" + taskTags
                + ", isUrgent=" + isUrgent + "]";
    }
}
