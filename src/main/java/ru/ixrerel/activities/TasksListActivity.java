/*
 * Shows one task folder (incoming, outgoing, auditing, urgent, finished, projects, a saved filter
 * or all) as a list read step by step from the local database, or lets a caller pick one task or
 * project from it. buildLayout reads the intent extras, creates a StepTaskLoader and calls
 * refresh, which reloads from the start, keeps only items passing the optional id sets in
 * filteredItems, and rebuilds the adapter and menu. Scrolling to the end loads further steps in
 * the background through runAsyncRefresh. Tapping an item loads its comments off the UI thread,
 * then either opens the comments screen or, in chooser mode, returns the item as the activity
 * result. Database updates and tag-filter changes go through refresh again, which also starts a
 * rights request unless a finished one set rightsRefreshed.
 */
package ru.ixrerel.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.R;
import ru.ixrerel.adapters.TasksListAdapter;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.api.exception.DataNotChangedException;
import ru.ixrerel.controller.requests.LoadCompletedTasksAndProjectsRequest;
import ru.ixrerel.controller.requests.RefreshTaskProjectRightsRequest;
import ru.ixrerel.helpers.Callback;
import ru.ixrerel.helpers.CustomDialog;
import ru.ixrerel.helpers.CustomDialogWithCheckboxes;
import ru.ixrerel.helpers.ErrorReporter;
import ru.ixrerel.helpers.OnCacheMissListener;
import ru.ixrerel.helpers.TaskProjectContextMenuHelper;
import ru.ixrerel.model.BaseTaskProject;
import ru.ixrerel.model.Comment;
import ru.ixrerel.model.Project;
import ru.ixrerel.model.ProjectTag;
import ru.ixrerel.model.Task;
import ru.ixrerel.model.TaskTag;
import ru.ixrerel.storage.CommentDaoHelper;
import ru.ixrerel.storage.FilterDaoHelper;
import ru.ixrerel.storage.FlagDaoHelper;
import ru.ixrerel.storage.TagDaoHelper;
import ru.ixrerel.storage.TaskProjectDaoHelper;
import ru.ixrerel.storage.TaskProjectFilterParams;
import ru.ixrerel.widgets.CustomMenu;
import ru.ixrerel.widgets.CustomMenuItem;

public class TasksListActivity extends BaseDashboardActivity {
	/**
	 * Dialog id for showDialog and onCreateDialog; the menu ids below belong to the custom menu,
	 * so the value 0 does not clash with them.
	 */
	private static final int TAG_DIALOG = 0;

	private static final int TAGS_FILTER = 1;
	private static final int ADD_TASK = 2;
	private static final int SEARCH = 3;
	private static final int EXPAND_COLLAPSE = 4;
	public static final String FOLDER = "FOLDER";
	public static final String EMPLOYEE_ID = "EMPLOYEE_ID";
	
	public static final String TASK_ID = "TASK_ID";
	public static final String TASK_NAME = "TASK_NAME";
	public static final String IS_PROJECT = "IS_PROJECT";
	public static final String TASK_IDS = "TASK_IDS";
	public static final String PROJECT_IDS = "PROJECT_IDS";
	public static final String FILTER = "FILTER";
	/**
	 * Held statically, so it is shared by every instance and survives between launches; the loader
	 * and the FILTER queries read it, and onCreate uses it to look up the filter name for the
	 * title.
	 */
	private static String filterCode="";
	private static final String IS_CHOOSER = "IS_CHOOSER";

	/**
	 * Positions of the context-menu entries handed to TaskProjectContextMenuHelper for both the
	 * task and the project menu arrays.
	 */
	public static final List<Integer> contextMenuNumbers = Collections.unmodifiableList(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 9,
			10, 11, 12, 13));

	private TaskFolder folder;
	private int employeeId;
	private ListView listView;
	/**
	 * Null means no tag filter; the TAGS_FILTER menu entry reads it to show either the tag icon or
	 * the cancel-filter icon.
	 */
	List<Integer> filterByTags;
	/**
	 * Every item loaded so far, before the chooser id filters are applied.
	 */
	private List<BaseTaskProject> items = new ArrayList<BaseTaskProject>();
	/**
	 * Items that passed the id filters; the adapter is built over this list and the scroll
	 * listener measures it.
	 */
	private List<BaseTaskProject> filteredItems = new ArrayList<BaseTaskProject>();
	private TasksListAdapter adapter;
	/**
	 * Null when the extra was not passed, which lets every task through; projectIdsFilter does the
	 * same for projects.
	 */
	private Set<Integer> taskIdsFilter;
	private Set<Integer> projectIdsFilter;
	private CustomDialogWithCheckboxes tagDialog;
	/**
	 * Tag id to name map, shared by the adapter and the tag dialog and reloaded whenever either is
	 * rebuilt.
	 */
	private Map<Integer, String> tags;

	/**
	 * One shared list for every instance; CustomMenu builds its entries from these four items.
	 */
	private static List<CustomMenuItem> allMenuItems = Arrays.asList(
			new CustomMenuItem(R.string.tags_filter, R.drawable.menu_tag, TAGS_FILTER),
			new CustomMenuItem(R.string.create_task2, R.drawable.menu_add, ADD_TASK),
			new CustomMenuItem(R.string.search, R.drawable.menu_search, SEARCH), new CustomMenuItem(R.string.collapsed,
					R.drawable.menu_collapsed, EXPAND_COLLAPSE));
	private CustomMenu customMenu;
	private StepTaskLoader stepTaskLoader;
	private boolean isChooser;
	/** Set when this screen's rights request ends, for the reload that its update brings. */
	private boolean rightsRefreshed;

	public TasksListActivity() {
		super(false, R.color.pen_red, 0);
	}

	public static void intentActivity(Context context, TaskFolder folder) {
		intentActivity(context, folder, 0);
	}

	/**
	 * The filter code is stored after startActivity is called and before this method returns, and
	 * the new activity reads it once it is created.
	 */
	public static void intentActivity(Context context, TaskFolder folder,String filter) {
		intentActivity(context, folder, 0);
		filterCode=filter;
	}

	@Override
	protected boolean showContextDialog() {
		return false;
	}

	public static void intentActivity(Context context, int ownerId) {
		intentActivity(context, TaskFolder.ALL, ownerId);
	}

	/**
	 * The other entry points end here; an employeeId of 0 is what they pass when the list is not
	 * limited to one owner.
	 */
	private static void intentActivity(Context context, TaskFolder folder, int employeeId) {
		Intent intent = new Intent(context, TasksListActivity.class);
		intent.putExtra(FOLDER, folder);
		intent.putExtra(EMPLOYEE_ID, employeeId);
		context.startActivity(intent);
	}

	/**
	 * The folder follows from which id lists are non-empty. Both non-empty gives ALL_AND_PROJECTS,
	 * and only task ids gives ALL. Whenever taskIds is empty the result is PROJECTS, and that
	 * includes the case where both lists are empty, because the task check runs last and
	 * overwrites the folder. An empty list also leaves its id extra out, so the matching filter
	 * stays null.
	 */
	public static void intentActivityAsChooser(Activity parent, int requestCode, List<Integer> taskIds, List<Integer> projectIds) {
		final Intent intent = new Intent(parent, TasksListActivity.class);
		intent.putExtra(IS_CHOOSER, true);

		intent.putExtra(FOLDER, TaskFolder.ALL_AND_PROJECTS);
		if (projectIds.size() > 0) {
			intent.putIntegerArrayListExtra(PROJECT_IDS, new ArrayList<Integer>(projectIds));
		} else {
			intent.putExtra(FOLDER, TaskFolder.ALL);
		}

		if (taskIds.size() > 0) {
			intent.putIntegerArrayListExtra(TASK_IDS, new ArrayList<Integer>(taskIds));
		} else {
			intent.putExtra(FOLDER, TaskFolder.PROJECTS);
		}

		parent.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets a list opened from a saved filter show that filter's name instead of the generic
		// all-tasks title.
		if (filterCode != ""&&folder==TaskFolder.FILTER)
		{
			String filterName = FilterDaoHelper.getNameFromCode(getHelper(), filterCode);
			setButtonOpenText(filterName);
		}
	}
	@Override
	protected void buildLayout() {
		// Chooser mode is detected by whether the key is present, not by its value.
		Bundle extras = getIntent().getExtras();
		isChooser = extras.containsKey(IS_CHOOSER);
		folder = (TaskFolder) extras.getSerializable(FOLDER);
		employeeId = extras.getInt(EMPLOYEE_ID);
		IxrerelApplication.setActiveTaskProject(null);
		// Must come after folder and employeeId are read, because the loader is built from them;
		// filterByTags is still null here, so the first load has no tag filter.
		createStepTaskLoader();

		if (extras.containsKey(TASK_IDS)) {
			taskIdsFilter = new HashSet<Integer>(extras.getIntegerArrayList(TASK_IDS));
		}
		if (extras.containsKey(PROJECT_IDS)) {
			projectIdsFilter = new HashSet<Integer>(extras.getIntegerArrayList(PROJECT_IDS));
		}

		setTopLeftButtonTextRes(getTopLeftButtonTextResByFolder());
		setContentView(R.layout.tasks_list);

		listView = (ListView) findViewById(R.id.list);

		createTaskListAdapter(filteredItems);

		prepareCustomMenu();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The local row may have been deleted since the list was built; in that case the
				// list is reloaded instead of opening a missing item.
				BaseTaskProject task = (BaseTaskProject) parent.getItemAtPosition(position);
				boolean isExist;
				if (task.isProject()) {
					isExist = getHelper().getProjectDao().idExists(task.getId());
				} else {
					isExist = getHelper().getTaskDao().idExists(task.getId());
				}
				if (!isExist) {
					refresh();
				} else
					runAsyncOpen(task);
			}
		});

		// Runs before the scroll listener is set, which reports a scroll at once: the first step is
		// then already in the list. refresh reads listView and rebuilds the adapter and the menu.
		refresh();

		// Refreshes load only actual tasks and projects: the finished ones are loaded from the
		// server when the folder opens, until a refresh clears the flag.
		if (folder == TaskFolder.FINISHED && !FlagDaoHelper.isFlagSet(getHelper(), "completed_loaded")) {
			new LoadCompletedTasksAndProjectsRequest(this) {
				@Override
				protected void onFinish(Void result) {
					refresh();
				}
			}.commit();
		}

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The last step is reached once the visible rows cover the whole list, e.g. 20
				// items with the first visible at 12 and 8 visible rows gives 20 <= 20, so the
				// next step is loaded if the loader still has one.
				final boolean end = filteredItems.size() <= firstVisibleItem + visibleItemCount;
				if (end && stepTaskLoader.canLoadTasks())
					runAsyncRefresh();
			}

		});

		setupContextMenu(listView, 0, 0, null);
	}

	private void createTaskListAdapter(List<BaseTaskProject> items) {
		// Tags and tag links are read again on every call, so an adapter rebuilt by refresh sees
		// tags changed since the last build.
		Map<Integer, String> tags = TagDaoHelper.getAllTags(getHelper());

		List<TaskTag> taskTags = getHelper().getTaskTagDao().queryForAll();
		List<ProjectTag> projectTags = getHelper().getProjectTagDao().queryForAll();

		adapter = new TasksListAdapter(this, items, taskTags, projectTags, tags, getCurrentUser(), getApp().getTasksFullView());
		// The adapter is told separately when it shows the finished folder, because that flag is
		// not part of the data it is given.
		adapter.setIsFinishedList(folder == TaskFolder.FINISHED);
		listView.setAdapter(adapter);
		this.tags = tags;

	}

	private void createStepTaskLoader() {
		// filterByTags and filterCode are captured when the loader is built; refresh also passes
		// the current tags through setFilterTags before each reload.
		ITaskLoader taskLoader = new TaskLoaderFromDatabase(this, getHelper(), folder, employeeId, filterByTags,filterCode);

		stepTaskLoader = new StepTaskLoader(taskLoader);
	}

	/**
	 * Called from the background refresh thread, it appends to both lists; the adapter only sees
	 * the change through adapterNotifyDataSetChanged. A null id set lets every item of that kind
	 * through.
	 */
	private void onTasksLoaded(List<BaseTaskProject> tasks) {
		items.addAll(tasks);

		for (BaseTaskProject item : tasks) {
			if (item.isProject()) {
				if (projectIdsFilter != null && !projectIdsFilter.contains(item.getId())) {
					continue;
				} else {
					filteredItems.add(item);
					continue;
				}
			} else {
				if (taskIdsFilter != null && !taskIdsFilter.contains(item.getId())) {
					continue;
				} else {
					filteredItems.add(item);
					continue;
				}
			}
		}
	}

	/**
	 * Runs on the AsyncTask worker thread, so the comment download and database batch are kept off
	 * the UI thread. A failure while loading comments is only reported, and the item still opens
	 * with whatever comments are stored.
	 */
	private void open(final BaseTaskProject task) {
		try {
			if (!task.isCommentsLoaded()) {
				final int taskId = task.getId();
				final boolean isProject = task.isProject();

				RuntimeExceptionDao<Comment, Integer> commentDao = getHelper().getCommentDao();
				// The server call takes "project" or "task" as the kind, and the whole batch of
				// fetched comments is written in one DAO batch.
				final List<Comment> comments = getApi().getComments(isProject ? "project" : "task", taskId);
				commentDao.callBatchTasks(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						CommentDaoHelper.updateComments(getHelper(), comments, taskId, isProject);
						return null;
					}
				});
			}
		} catch (Exception e) {
			ErrorReporter.processHandledException(e);
		}
		if (isChooser) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra(TASK_ID, task.getId());
			resultIntent.putExtra(TASK_NAME, task.getName());
			// The kind is taken from the runtime class here, while the comments screen below uses
			// isProject.
			resultIntent.putExtra(IS_PROJECT, task instanceof Project);
			setResult(RESULT_OK, resultIntent);
			finish();
		} else
			TaskCommentsActivity.intentActivity(this, task.getId(), task.isProject(), getTopLeftButtonTextRes(), false);
	}

	private void prepareCustomMenu() {
		customMenu = new CustomMenu(this, allMenuItems);
		updateExpandCollapseMenu(getApp().getTasksFullView());
		updateTagsMenu();
	}

	@Override
	protected void onPrepareContextMenu(CustomDialog customDialog) {
		super.onPrepareContextMenu(customDialog);

		BaseTaskProject task = (BaseTaskProject) getContextMenuObject();
		if (task != null) {
			int taskProjectId = task.getId();
			boolean isProject = task.isProject();

			// Swaps the row's item for the application's latest copy of it, so the menu reflects
			// current rights and state; with no row object the last active item is used.
			task = IxrerelApplication.getLastTaskProject(taskProjectId, isProject, true);

		} else {
			task = IxrerelApplication.getLastTaskProject();
		}

		TaskProjectContextMenuHelper.prepareContextMenu(this, getTopLeftButtonTextRes(), customDialog, task, task.isProject() ? R.array.project_list_context_menu : R.array.task_list_context_menu, contextMenuNumbers);
	}

	private int getTopLeftButtonTextResByFolder() {
		int topLeftButtonTextRes;
		// FILTER, ALL and ALL_AND_PROJECTS fall through to the all-tasks label; for FILTER,
		// onCreate replaces it with the filter name.
		switch (folder) {
		case INCOMING:
			topLeftButtonTextRes = R.string.dash_input;
			break;
		case OUTGOING:
			topLeftButtonTextRes = R.string.dash_output;
			break;
		case AUDITING:
			topLeftButtonTextRes = R.string.dash_audit;
			break;
		case URGENT:
			topLeftButtonTextRes = R.string.dash_infire;
			break;
		case PROJECTS:
			topLeftButtonTextRes = R.string.projects;
			break;
		case FINISHED:
			topLeftButtonTextRes = R.string.dash_finished;
			break;
		default:
			topLeftButtonTextRes = R.string.dash_all_tasks;
		}
		return topLeftButtonTextRes;
	}

	@Override
	public void onCustomMenuClicked(final int itemId, final CustomMenu.MenuUpdater menuUpdater) {
		super.onCustomMenuClicked(itemId, menuUpdater);

		switch (itemId) {
		// Works as a toggle: with no tag filter it opens the tag dialog, and with one set it
		// clears the filter and reloads.
		case TAGS_FILTER:
			if (filterByTags == null)
				showDialog(TAG_DIALOG);
			else {
				filterByTags = null;
				refresh();
			}
			break;
		case ADD_TASK:
			TaskEditActivity.intentActivity(this);
			break;
		case SEARCH:
			searchSpecifiedItems();
			break;
		case EXPAND_COLLAPSE:
			// Flips the stored full-view preference and pushes the new value to the adapter and
			// the menu label, so no reload is needed.
			boolean collapsed = getApp().getTasksFullView();
			if (!collapsed) {
				collapsed = true;
			} else {
				collapsed = false;
			}
			getApp().setTasksFullView(collapsed);
			adapter.setFullView(collapsed);
			updateExpandCollapseMenu(collapsed);
		}
	}

	private void updateTagsMenu() {
		CustomMenu.MenuUpdater menuUpdater = customMenu.getMenuUpdater(TAGS_FILTER);
		menuUpdater.setText(filterByTags != null ? R.string.cancel_filter : R.string.tags_filter);
		menuUpdater.setIcon(filterByTags != null ? R.drawable.menu_no_filter : R.drawable.menu_tag);
	}

	private void updateExpandCollapseMenu(boolean collapsed) {
		CustomMenu.MenuUpdater menuUpdater = customMenu.getMenuUpdater(EXPAND_COLLAPSE);
		menuUpdater.setText(collapsed ? R.string.collapsed : R.string.expanded);
		menuUpdater.setIcon(collapsed ? R.drawable.menu_collapsed : R.drawable.menu_expanded);
	}

	@Override
	protected CustomMenu getCustomMenu() {
		return customMenu;
	}

	@Override
	protected int getEmptyPlaceholderTextId() {
		int textId = 0;
		switch (folder) {
		case INCOMING:
			textId = R.string.empty_incoming_tasks;
			break;
		case OUTGOING:
			textId = R.string.empty_outgoing_tasks;
			break;
		case AUDITING:
			textId = R.string.empty_auditing_tasks;
			break;
		case URGENT:
			textId = R.string.empty_urgent_tasks;
			break;
		case PROJECTS:
			textId = R.string.empty_projects;
			break;
		case FINISHED:
			textId = R.string.empty_done_tasks;
			break;
		case FILTER:
			textId = R.string.empty_filters;
			break;
		case ALL:
		case ALL_AND_PROJECTS:
			textId = R.string.empty_all_tasks;
			break;
		// 0 is returned for any folder not listed here.
		default:
			textId = 0;
		}
		return textId;
	}

	private void runAsyncOpen(final BaseTaskProject task) {
		new AsyncTask<Void, Void, Void>() {
			private ProgressDialog pg;

			@Override
			public void onPreExecute() {
				pg = new ProgressDialog(TasksListActivity.this);
				pg.setMessage(getString(R.string.loading));
				pg.setIndeterminate(true);
				pg.setCancelable(false);
				pg.show();
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				open(task);
				return null;
			}

			@Override
			public void onPostExecute(Void result) {
				try {
					pg.dismiss();
				} catch (Exception e) {
				}

				super.onPostExecute(result);
			}
		}.execute((Void[]) null);
	}

	private void runAsyncRefresh() {
		new AsyncTask<Void, Void, Void>() {
			private ProgressDialog pg;

			@Override
			public void onPreExecute() {
				pg = new ProgressDialog(TasksListActivity.this);
				pg.setMessage(getString(R.string.loading));
				pg.setIndeterminate(true);
				pg.setCancelable(false);
				pg.show();
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					List<BaseTaskProject> loadedTasks = stepTaskLoader.loadNextTasks();
					onTasksLoaded(loadedTasks);

				} catch (Exception e) {
					ErrorReporter.processHandledException(e);
				}
				// Runs even when loading failed, so the list and the empty placeholder are always
				// brought up to date on the UI thread.
				adapterNotifyDataSetChanged();
				return null;
			}

			@Override
			public void onPostExecute(Void result) {
				// The dialog may no longer be attached if the activity went away meanwhile, so a
				// failure to dismiss is ignored.
				try {
					pg.dismiss();
				} catch (Exception e) {
				}

				super.onPostExecute(result);
			}
		}.execute((Void[]) null);
	}

	private void adapterNotifyDataSetChanged() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				showEmptyPlaceholderIfNecessary(listView);
			}
		});
	}

	/**
	 * Reads from offset 0 up to the count already loaded, e.g. 30 items gives a limit of 30.
	 * ALL_AND_PROJECTS puts projects first and appends tasks, each with that same limit.
	 */
	private List<BaseTaskProject> getTasks() throws Exception {
		long offset = 0;
		long limit = items.size();

		List<BaseTaskProject> items;
		switch (folder) {
		case PROJECTS:
			items = TaskProjectDaoHelper.queryFilteredByCursorDozen(this, getHelper(), getHelper().getProjectDao()
					.queryBuilder(), new TaskProjectFilterParams(folder, employeeId, filterByTags), true, offset, limit);
			break;
		case ALL_AND_PROJECTS:
			items = TaskProjectDaoHelper.queryFilteredByCursorDozen(this, getHelper(), getHelper().getProjectDao()
					.queryBuilder(), new TaskProjectFilterParams(TaskFolder.PROJECTS, employeeId, filterByTags), true, offset, limit);

			items.addAll(TaskProjectDaoHelper.queryFilteredByCursorDozen(this, getHelper(), getHelper().getTaskDao()
					.queryBuilder(), new TaskProjectFilterParams(TaskFolder.ALL, employeeId, filterByTags), false, offset, limit));
			break;
		case FILTER:
			items = TaskProjectDaoHelper
					.queryFilteredByUserFilterByCursorDozen(this, getHelper(), getHelper().getTaskDao()
							.queryBuilder(), new TaskProjectFilterParams(filterCode), false, offset, limit);
			break;
		default:
			items = TaskProjectDaoHelper.queryFilteredByCursorDozen(this, getHelper(), getHelper().getTaskDao()
					.queryBuilder(), new TaskProjectFilterParams(folder, employeeId, filterByTags), false, offset, limit);
		}

		return items;
	}
	
	private List<BaseTaskProject> loadTasksFromFilter()
	{
		// The API callback fills this list as tasks arrive; if the server reports no change, the
		// list is returned with whatever it held.
		final List<BaseTaskProject> result= new ArrayList<BaseTaskProject>();

		getHelper().getTaskDao().callBatchTasks(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				try {
					getApi().getTasks("", "any", true, new OnCacheMissListener() {

						@Override
						public void run() {

						}
					}, new Callback<Task>() {

						@Override
						public void run(final Task task) throws ApiException {
							result.add(task);
						}
					});
				} catch (DataNotChangedException e) {

				}
				return null;
			}

		});
		return result;
		
	}

	private void refresh() {
		// The reload that this screen's rights request brings when it ends queues no other one,
		// so the list rests until the next change.
		boolean refreshRights = !rightsRefreshed;
		rightsRefreshed = false;
		// The loader decides whether a reload is due; when it is not, the rights flag has already
		// been reset, so the next call will start a rights request again.
		if (!stepTaskLoader.needReLoadTasks()) {
			return;
		}

		// The first visible row and its pixel offset are saved so that the finally block can put
		// the list back in the same place, even when the reload fails.
		int index = listView.getFirstVisiblePosition();
		int top = 0;
		View v = listView.getChildAt(0);
		if (v != null)
			top = (v == null) ? 0 : v.getTop();

		try {
			if (refreshRights) {
				new RefreshTaskProjectRightsRequest(this) {
					@Override
					protected void onFinish(Void result) {
						rightsRefreshed = true;
						super.onFinish(result);
					}
				}.commit();
			}

			stepTaskLoader.setFilterTags(filterByTags);
			// reload restarts the loader from its first step, so the lists are rebuilt from
			// scratch and no longer hold items from earlier scrolled-in steps.
			List<BaseTaskProject> items = stepTaskLoader.reload();
			
			// The new adapter is built over the filteredItems field, which the scroll listener
			// measures and onTasksLoaded extends with the next steps.
			filteredItems = new ArrayList<BaseTaskProject>();
			for (BaseTaskProject item : items) {
				if (item.isProject()) {
					if (projectIdsFilter != null && !projectIdsFilter.contains(item.getId())) {
						continue;
					} else {
						filteredItems.add(item);
						continue;
					}
				} else {
					if (taskIdsFilter != null && !taskIdsFilter.contains(item.getId())) {
						continue;
					} else {
						filteredItems.add(item);
						continue;
					}
				}
			}
			
			createTaskListAdapter(filteredItems);
			// Rebuilt so the tag entry reflects whether filterByTags is now set.
			prepareCustomMenu();

			showEmptyPlaceholderIfNecessary(listView);
			
		} catch (Exception e) {
			ErrorReporter.processHandledException(e);
		} finally {
			listView.setSelectionFromTop(index, top);
		}
	}

	@Override
	protected void onDbUpdated() {
		super.onDbUpdated();
		// Any database change reloads the list through the same path, including the change that
		// the rights request causes.
		refresh();
	}

	@Override
	public void searchSpecifiedItems() {
		intentSearch(true, folder != TaskFolder.PROJECTS, false, false);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == TAG_DIALOG) {
			dialog = createTagDialog();
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == TAG_DIALOG) {
			// The dialog is created once and kept, so its checkboxes are cleared each time it is
			// shown again.
			tagDialog.clearCheckBoxes();
		} else {
			super.onPrepareDialog(id, dialog);
		}
	}

	private Dialog createTagDialog() {
		tags = TagDaoHelper.getAllTags(getHelper());
		tagDialog = new CustomDialogWithCheckboxes(this, R.string.tags, tags);

		tagDialog.setOnOkListener(new CustomDialogWithCheckboxes.Listener() {
			@Override
			public void onClick(List<Integer> checkedIds) {
				// Confirming with no tag checked leaves the current state and the list untouched.
				if (checkedIds.size() > 0) {
					filterByTags = checkedIds;
					// A new loader starts from offset 0, so refresh reloads even when the whole
					// folder was already loaded.
					createStepTaskLoader();
					refresh();
				}
			}
		});

		return tagDialog.getDialog();
	}
}
