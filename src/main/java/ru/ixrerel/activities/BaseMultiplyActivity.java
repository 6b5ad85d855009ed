/*
 * Shows one list that mixes projects, tasks, comments and employees, taken from four abstract
 * request methods that subclasses implement for a search string. The launch intent says which
 * kinds to show and carries the search string. buildLayout reads these, wires the click and scroll
 * listeners and calls refresh. refresh rebuilds the items, loads all tags, and either creates the
 * MultiplyAdapter or refills it. Each database update runs refresh again, so the list follows the
 * stored data.
 */
package ru.ixrerel.activities;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.ixrerel.R;
import ru.ixrerel.adapters.MultiplyAdapter;
import ru.ixrerel.helpers.ViewsHelper;
import ru.ixrerel.model.BaseIdModel;
import ru.ixrerel.model.BaseTaskProject;
import ru.ixrerel.model.Comment;
import ru.ixrerel.model.Employee;
import ru.ixrerel.model.Project;
import ru.ixrerel.model.ProjectTag;
import ru.ixrerel.model.Task;
import ru.ixrerel.model.TaskTag;
import ru.ixrerel.storage.TagDaoHelper;

public abstract class BaseMultiplyActivity extends BaseDashboardActivity {
	
	protected BaseMultiplyActivity(boolean topLeftButtonSendsBack, int headerBackgroundColorRes, int topLeftButtonTextRes, boolean showEmptyPlaceholder) {
		super(topLeftButtonSendsBack, headerBackgroundColorRes, topLeftButtonTextRes);
	}
	/**
	 * Intent extra keys written by fillIntent and read back in buildLayout; both sides must use
	 * the same keys.
	 */
	private static final String SHOW_COMMENTS = "BaseMultiplyActivity.show_comments";
	private static final String SHOW_PROJECTS = "BaseMultiplyActivity.show_projects";
	private static final String SHOW_TASKS = "BaseMultiplyActivity.show_tasks";
	private static final String SHOW_EMPLOYEES = "BaseMultiplyActivity.show_employees";
	private static final String SEARCH_ARG = "BaseMultiplyActivity.search_arg";

	/**
	 * Passed to the adapter only when it is first created; later refreshes do not pass it again.
	 */
	protected boolean fullView = true;
	/**
	 * Chooses which kinds getItemDataList keeps; buildLayout overwrites all four from the launch
	 * intent, where a missing extra counts as true.
	 */
	protected boolean showComments;
	protected boolean showProjects;
	protected boolean showTasks;
	protected boolean showEmployees;
	/**
	 * Passed unchanged to each request method; null when the intent carried no search extra.
	 */
	protected String searchString;

	protected ListView listView;
	protected MultiplyAdapter adapter;

	public void setShowComments(boolean showComments) {
		this.showComments = showComments;
	}

	public void setShowProjects(boolean showProjects) {
		this.showProjects = showProjects;
	}

	public void setShowTasks(boolean showTasks) {
		this.showTasks = showTasks;
	}

	public void setShowEmployees(boolean showEmployees) {
		this.showEmployees = showEmployees;
	}

	/**
	 * Callers then hand the intent to startActivity; buildLayout on the new activity reads these
	 * extras back.
	 */
	protected static void fillIntent(Intent intent, boolean showProjects, boolean showTasks, boolean showComments, boolean showEmployees, String searchString) {
		intent.putExtra(SHOW_PROJECTS, showProjects);
		intent.putExtra(SHOW_TASKS, showTasks);
		intent.putExtra(SHOW_COMMENTS, showComments);
		intent.putExtra(SHOW_EMPLOYEES, showEmployees);
		intent.putExtra(SEARCH_ARG, searchString);
	}

	protected void buildLayout() {
		setContentView(R.layout.multiply_list_layout);

		listView = (ListView) findViewById(R.id.list);

		Intent intent = getIntent();
		// Default true, so an intent built without fillIntent shows all four kinds.
		showComments = intent.getBooleanExtra(SHOW_COMMENTS, true);
		showProjects = intent.getBooleanExtra(SHOW_PROJECTS, true);
		showTasks = intent.getBooleanExtra(SHOW_TASKS, true);
		showEmployees = intent.getBooleanExtra(SHOW_EMPLOYEES, true);
		searchString = intent.getStringExtra(SEARCH_ARG);

		// A comment opens its own thread. Tasks and projects open by id, with isProject telling
		// them apart. Employees open their card, and any other item type does nothing.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BaseIdModel item = adapter.getItem(position);
				if (item instanceof Comment) {
					final Comment comment = (Comment) item;
					TaskCommentsActivity.intentActivity(BaseMultiplyActivity.this, comment, getTopLeftButtonTextRes());
				} else if (item instanceof BaseTaskProject) {
					BaseTaskProject baseTaskProject = (BaseTaskProject) item;
					TaskCommentsActivity.intentActivity(BaseMultiplyActivity.this, baseTaskProject.getId(), baseTaskProject.isProject(), getTopLeftButtonTextRes(),
							false);
				} else if (item instanceof Employee) {
					EmployeeCardActivity.intentActivity(BaseMultiplyActivity.this, item.getId(), getTopLeftButtonTextRes(), false);
				}
			}

		});


		// On each scroll callback, ViewsHelper marks the comments now on screen as read.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				ViewsHelper.markVisibleCommentsAsReadSilently(BaseMultiplyActivity.this, listView, adapter);
			}
		});

		// Must come after listView and the flags are set, since refresh reads both.
		refresh();
	}

	/**
	 * Reloads the items, the tag names and every task and project tag link on each call. The
	 * adapter is built once and later refilled in place, so the list keeps the same adapter.
	 */
	protected void refresh() {
		List<BaseIdModel> itemDataList = getItemDataList();

		Map<Integer, String> tags = TagDaoHelper.getAllTags(getHelper());
		List<TaskTag> taskTags = getHelper().getTaskTagDao().queryForAll();
		List<ProjectTag> projectTags =  getHelper().getProjectTagDao().queryForAll();
		
		if (adapter == null) {
			adapter = new MultiplyAdapter(this, itemDataList, taskTags, projectTags, tags, getCurrentUser(), fullView);
			listView.setAdapter(adapter);

		} else {
			adapter.refresh(itemDataList, taskTags, projectTags, tags);
		}
		
		// Runs after the adapter holds the new items, so it works on the current data.
		showEmptyPlaceholderIfNecessary(listView);
	}

	@Override
	protected void onDbUpdated() {
		super.onDbUpdated();
		refresh();
	}

	/**
	 * The order is fixed: projects, then tasks, comments and employees. A kind is left out when
	 * its flag is false or its request returns null. For example, with showTasks false and five
	 * tasks found, only the other kinds are added.
	 */
	private List<BaseIdModel> getItemDataList() {
		List<BaseIdModel> itemDataList = new ArrayList<BaseIdModel>();

		List<Project> projects = requestProjects(searchString);
		if (showProjects && projects != null) {
			itemDataList.addAll(projects);
		}

		List<Task> tasks = requestTasks(searchString);
		if (showTasks && tasks != null) {
			itemDataList.addAll(tasks);
		}

		List<Comment> comments = requestComments(searchString);
		if (showComments && comments != null) {
			itemDataList.addAll(comments);
		}

		List<Employee> employees = requestEmployees(searchString);
		if (showEmployees && employees != null) {
			itemDataList.addAll(employees);
		}

		return itemDataList;
	}

	/**
	 * Subclasses return the matches for the query; a null result adds nothing.
	 */
	public abstract List<Project> requestProjects(String query);

	public abstract List<Task> requestTasks(String query);

	public abstract List<Comment> requestComments(String query);

	public abstract List<Employee> requestEmployees(String query);
}
