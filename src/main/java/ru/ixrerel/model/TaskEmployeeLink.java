/*
 * Gives the task side of an employee link, where task_id is set from a bare id and subclasses
 * define the role.
 */
package ru.ixrerel.model;

import com.j256.ormlite.field.DatabaseField;

/** Связь сотрудника с задачей */
public abstract class TaskEmployeeLink extends BaseEmployeeLink {

    @DatabaseField(columnName = "task_id", foreign = true)
    private Task task;

    public void setTask(Task task) {
        this.task = task;
    }

    @Override
    public void setLinkedTaskOrProjectId(int id) {
        // Uses a stub task with just the id, which is all the foreign column keeps.
        task = new Task(id);
    }
}
