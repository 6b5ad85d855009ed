/*
 * Immutable description of a list query in one of two shapes: a folder narrowed by employee and
 * tag ids, or a user filter code that always pairs with the FILTER folder.
 */
package ru.ixrerel.storage;

import java.util.List;

import ru.ixrerel.activities.TaskFolder;

/**
 * What a task or project list shows: a folder, narrowed to an employee (0 for anyone) and to tags,
 * or the tasks of a user filter given by its code.
 */
public class TaskProjectFilterParams {
    public final TaskFolder folder;
    public final int employeeId;
    public final List<Integer> tagIds;
    public final String filter;

    public TaskProjectFilterParams(TaskFolder folder, int employeeId, List<Integer> tagIds) {
        this.folder = folder;
        this.employeeId = employeeId;
        this.tagIds = tagIds;
        // filter stays null for folder queries, which is what tells the two shapes apart.
        this.filter = null;
    }

    public TaskProjectFilterParams(String filter) {
        this.folder = TaskFolder.FILTER;
        this.employeeId = 0;
        // tagIds is null here, not an empty list, so readers must check it before use.
        this.tagIds = null;
        this.filter = filter;
    }
}
