/*
 * Stores one permitted action string linked by foreign key to either a project or a task, with the
 * column names published for queries. The three-argument constructor picks the link from isProject
 * and creates an id-only Project or Task, leaving the other link null.
 */
package ru.ixrerel.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * Доступ на выполнение операций по отношению к задаче или проекту.
 */
public class TaskProjectRight extends BaseIdModel {
    public static final String COLUMN_PROJECT_ID = "project_id";
    public static final String COLUMN_TASK_ID = "task_id";

    @DatabaseField
    private String action;

    @DatabaseField(columnName = COLUMN_PROJECT_ID, foreign = true)
    private Project project;

    @DatabaseField(columnName = COLUMN_TASK_ID, foreign = true)
    private Task task;

    public TaskProjectRight() {
    }

    public TaskProjectRight(String action, int entityId, boolean isProject) {
        this.action = action;
        if (isProject) {
            this.project = new Project(entityId);
        } else {
            this.task = new Task(entityId);
        }
    }

    public String getAction() {
        return action;
    }
}
