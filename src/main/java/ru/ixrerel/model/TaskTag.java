/*
 * Ties a tag to a task through task_id, written and read as a plain id.
 */
package ru.ixrerel.model;

import com.j256.ormlite.field.DatabaseField;

/** Тег задачи */
public class TaskTag extends BaseTagLink {

    @DatabaseField(columnName = "task_id", foreign = true)
    private Task task;

    @Override
    public void setLinkedTaskOrProjectId(int id) {
        task = new Task(id);
    }

    @Override
    public int getLinkedTaskOrProjectId() {
        // Returns 0 when no task is linked, matching ProjectTag.
        return task == null ? 0 : task.getId();
    }
}
