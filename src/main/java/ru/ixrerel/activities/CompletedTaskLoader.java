/*
 * Loads completed tasks page by page from the remote API. Each fetched task is first written to
 * the local database with every known tag id, then read back, so the returned list holds the
 * stored objects. After each page the server's count of completed tasks is saved for getTaskCount.
 */
package ru.ixrerel.activities;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.api.ApiProvider;
import ru.ixrerel.api.IxrerelApi;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.helpers.Callback;
import ru.ixrerel.model.BaseTaskProject;
import ru.ixrerel.model.Task;
import ru.ixrerel.storage.DatabaseHelper;
import ru.ixrerel.storage.TagDaoHelper;
import ru.ixrerel.storage.TaskProjectDaoHelper;

class CompletedTaskLoader implements ITaskLoader {
	private Context context;
	/**
	 * Zero until a loadTasks call finishes; after that it holds the server count of completed
	 * tasks.
	 */
	private long tasksCount = 0;
	private DatabaseHelper databaseHelper;

	public CompletedTaskLoader(Context context, DatabaseHelper databaseHelper) {
		this.context = context;
		this.databaseHelper = databaseHelper;
	}

	public void setFilterTags(List<Integer> filterTagList) {
	}

	@Override
	public List<BaseTaskProject> loadTasks(long offset, long limit) throws Exception {

		final IxrerelApplication app = (IxrerelApplication) context.getApplicationContext();
		IxrerelApi api = ApiProvider.get(app);

		final List<BaseTaskProject> loadedTasks = new ArrayList<BaseTaskProject>();

		// The callback runs once per returned task; offset and limit select the page.
		api.getTasks(null, "completed", false, null, new Callback<Task>() {

			@Override
			public void run(Task entry) throws ApiException {
				TaskProjectDaoHelper.updateTask(databaseHelper, entry, getAllTagIds(), false);
				// Read back from the DAO after the update, so the list holds the stored task
				// rather than the API object.
				Task task = databaseHelper.getTaskDao().queryForId(entry.getId());
				loadedTasks.add(task);
			}
		}, offset, limit);

		// Fetched only after the page loads, so a failure while loading leaves the old count in
		// place.
		tasksCount = api.getTaskCount("completed");
		return loadedTasks;
	}

	/**
	 * Filled on first use and kept for this loader's life, so tags added later are not seen by
	 * this instance.
	 */
	private Set<Integer> allTagIds;

	private Set<Integer> getAllTagIds() {
		if (allTagIds == null)
			allTagIds = TagDaoHelper.getAllTagIds(databaseHelper);
		return allTagIds;
	}

	@Override
	public long getTaskCount() {
		return tasksCount;
	}
}
