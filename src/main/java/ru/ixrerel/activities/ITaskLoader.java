/*
 * Contract for paging task and project items with an optional tag filter.
 */
package ru.ixrerel.activities;

import java.util.List;

import ru.ixrerel.model.BaseTaskProject;

interface ITaskLoader {
    long getTaskCount();

    List<BaseTaskProject> loadTasks(long offset, long limit) throws Exception;

    void setFilterTags(List<Integer> tagIds);
}
