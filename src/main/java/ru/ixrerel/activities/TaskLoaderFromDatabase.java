/*
 * Supplies task and project pages from the local database for one folder, fixed at construction.
 * getTaskCount gives the total for that folder, or the stored count of a user filter for FILTER.
 * loadTasks returns rows from offset up to limit, using the folder, employee and tag settings.
 */
package ru.ixrerel.activities;

import android.content.Context;

import java.util.List;

import ru.ixrerel.model.BaseTaskProject;
import ru.ixrerel.model.Filter;
import ru.ixrerel.storage.DatabaseHelper;
import ru.ixrerel.storage.FilterDaoHelper;
import ru.ixrerel.storage.TaskProjectDaoHelper;
import ru.ixrerel.storage.TaskProjectFilterParams;

class TaskLoaderFromDatabase implements ITaskLoader{

    private Context context;
    private DatabaseHelper databaseHelper;
    private TaskFolder folder;
    private int employeeId;
    private List<Integer> tagIds;
    private String filter;

    public TaskLoaderFromDatabase(Context context, DatabaseHelper databaseHelper, TaskFolder folder,int employeeId, List<Integer> tagIds, String filter){
        this.context = context;
        this.databaseHelper = databaseHelper;
        this.folder = folder;
        this.employeeId = employeeId;
        this.tagIds = tagIds;
        this.filter = filter;
    }

    @Override
    public long getTaskCount() {
        long count;
        // FILTER has no folder count. It reads the count saved with the filter identified by the
        // filter code, or 0 when no such filter exists.
        if(folder != TaskFolder.FILTER){
        	count = TaskProjectDaoHelper.getCount(context, databaseHelper, folder);
        } else {
        	Filter fltr = FilterDaoHelper.getFilterFromCode(databaseHelper, filter);
        	count = (fltr != null) ? fltr.getCount() : 0;
        }
        return count;
    }

    @Override
    public void setFilterTags(List<Integer> tagIds) {
        // New tags apply from the next loadTasks call; FILTER queries ignore them.
        this.tagIds = tagIds;

    }

    @Override
    public List<BaseTaskProject> loadTasks(long offset, long limit) throws Exception {
        List<BaseTaskProject> list;
        switch(folder){
            // Projects come first and tasks are appended. Both are queried with the same offset
            // and limit, so one call can hold a page of each.
            case ALL_AND_PROJECTS:
                list = TaskProjectDaoHelper.queryFilteredByCursorDozen(
                        context, databaseHelper, databaseHelper.getProjectDao().queryBuilder(),
                        new TaskProjectFilterParams(TaskFolder.PROJECTS,employeeId,tagIds),
                        true, offset, limit);
                list.addAll(TaskProjectDaoHelper.queryFilteredByCursorDozen(context,
                        databaseHelper,
                        databaseHelper.getTaskDao().queryBuilder(),
                        new TaskProjectFilterParams(TaskFolder.ALL,employeeId,tagIds),
                        false, offset, limit));
                break;
            case PROJECTS:
                list = TaskProjectDaoHelper.queryFilteredByCursorDozen(
                        context,
                        databaseHelper,
                        databaseHelper.getProjectDao().queryBuilder(),
                        new TaskProjectFilterParams(folder,employeeId,tagIds),
                        true, offset, limit);
                break;
            // A user filter selects by its code alone, without employee or tags.
            case FILTER:
                list = TaskProjectDaoHelper.queryFilteredByUserFilterByCursorDozen(
                        context,
                        databaseHelper,
                        databaseHelper.getTaskDao().queryBuilder(),
                        new TaskProjectFilterParams(filter),
                        false, offset, limit);
                break;
            // Every other folder queries tasks only, with that folder as the filter.
            default:
                list = TaskProjectDaoHelper.queryFilteredByCursorDozen(context,
                        databaseHelper,
                        databaseHelper.getTaskDao().queryBuilder(),
                        new TaskProjectFilterParams(folder,employeeId,tagIds),
                        false, offset,limit);
                break;
        }

        return list;
    }
}
