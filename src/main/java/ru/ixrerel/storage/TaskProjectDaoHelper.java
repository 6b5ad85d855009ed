/*
 * Static helper that reads and writes tasks and projects through the ORMLite DAOs supplied by
 * DatabaseHelper. Reads run through addClauses, which passes one Where object through the
 * employee, folder and tag helpers, so every condition is ANDed onto a single query. The query
 * then runs either through QueryBuilder.query or as a compiled Android cursor, whose rows
 * readTaskFromCursor maps into partly filled Task or Project objects. Writes upsert the main row,
 * then hand each link table (executors, auditors, tags, checklist, history, rights) to deleteItems
 * with the owner's column and id before creating the new rows. Two raw SQL statements recompute
 * parentDeadline across whole tables.
 */
package ru.ixrerel.storage;

import android.content.Context;
import android.database.Cursor;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.ixrerel.R;
import ru.ixrerel.activities.TaskFolder;
import ru.ixrerel.helpers.CollectionUtils;
import ru.ixrerel.helpers.CompareHelper;
import ru.ixrerel.helpers.Format;
import ru.ixrerel.model.BaseTaskProject;
import ru.ixrerel.model.ChecklistItem;
import ru.ixrerel.model.Employee;
import ru.ixrerel.model.Filter;
import ru.ixrerel.model.HistoryItem;
import ru.ixrerel.model.Project;
import ru.ixrerel.model.ProjectAuditor;
import ru.ixrerel.model.ProjectExecutor;
import ru.ixrerel.model.ProjectTag;
import ru.ixrerel.model.Tag;
import ru.ixrerel.model.Task;
import ru.ixrerel.model.TaskAuditor;
import ru.ixrerel.model.TaskExecutor;
import ru.ixrerel.model.TaskProjectActions;
import ru.ixrerel.model.TaskProjectRight;
import ru.ixrerel.model.TaskTag;

/**
 * Uses deleteItems, setFlagForIds and getIds from BaseDaoHelper; every public method is static,
 * and SQLException is mostly rethrown as RuntimeException.
 */
public class TaskProjectDaoHelper extends BaseDaoHelper{
	/**
	 * Correlated update over every task row: alias t is matched back to the outer row by _id, and
	 * both joins are LEFT OUTER, so a missing supertask or project gives NULL rather than dropping
	 * the row. COALESCE then prefers the supertask deadline. Example: no supertask and a project
	 * deadline D gives parentDeadline D; neither parent gives NULL.
	 */
	public static final String UPDATE_TASK_PARENT_DEADLINES_SQL = CollectionUtils.join("\n",
			"UPDATE task",
			"SET parentDeadline=",
			"(",
			"  SELECT COALESCE(supertask.deadline, project.deadline)",
			"  FROM task AS t",
			"  LEFT OUTER JOIN task",
			"    AS supertask ON t.superTask_id=supertask._id",
			"  LEFT OUTER JOIN project",
			"    ON t.project_id=project._id",
			"  WHERE task._id=t._id",
			")");
	/**
	 * Same pattern for projects, but only the superproject's deadline is used; a project without a
	 * superProject_id gets NULL.
	 */
	public static final String UPDATE_PROJECT_PARENT_DEADLINES_SQL = CollectionUtils.join("\n",
			"UPDATE project",
			"SET parentDeadline=",
			"(",
			"  SELECT superproject.deadline",
			"  FROM project as p ",
			"  LEFT OUTER JOIN project",
			"    AS superproject ON p.superProject_id=superproject._id",
			"  WHERE project._id=p._id",
			")");
	
	/**
	 * Counts projects when the folder is PROJECTS and tasks for any other folder; only the
	 * folder's clauses restrict the count. Both builders are created, but only the one that
	 * matches the folder is used.
	 */
	public static long getCount(Context context, DatabaseHelper helper, TaskFolder folder){
		RuntimeExceptionDao<Task ,Integer> taskDao = helper.getTaskDao();
		RuntimeExceptionDao<Project ,Integer> projectDao = helper.getProjectDao();
		
		QueryBuilder<Task, Integer> taskQueryBuilder = taskDao.queryBuilder();
		QueryBuilder<Project, Integer> builder = projectDao.queryBuilder();
		
		try {
			QueryBuilder<Project, Integer> projectQueryBuilder = builder;
			return folder != TaskFolder.PROJECTS ? 
					countFiltered(context, helper, taskDao, taskQueryBuilder, folder, false) :
					countFiltered(context, helper, projectDao, projectQueryBuilder , folder, true);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Loads the cursor-based list, then sorts ascending by group and, within one group, by last
	 * activity descending. The result of CompareHelper is negated to get that descending order.
	 * Example: groups 0 and 1 put the group 0 item first; two items in one group put the later
	 * activity first.
	 */
	public static List<BaseTaskProject> getSortedByActivity(Context context,
			DatabaseHelper helper, TaskProjectFilterParams filter) {
		try {
			List<BaseTaskProject> requestedList = getFilteredByCursor(context, helper, filter);
			Collections.sort(requestedList, new Comparator<BaseTaskProject>() {
				protected static final int LESS = -1;
				protected static final int MORE = 1;
				// Taken once per sort so every comparison groups items against the same moment; a
				// fresh time per call could make the comparator inconsistent partway through the
				// sort.
				private final Date now = new Date();

				@Override
				public int compare(BaseTaskProject t1, BaseTaskProject t2) {
					int group1 = t1.getGroup(now);
					int group2 = t2.getGroup(now);
					return group1 > group2 ? MORE
							: group1 < group2 ? LESS : -1
									* CompareHelper.nullSafeCompare(
											t1.getLastActivity(),
											t2.getLastActivity());
				}
			});
			return requestedList;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs the full ORMLite query for tasks, or for projects when the folder is PROJECTS, and
	 * returns one list through mergeTaskProject, so exactly one of the two lists is non-empty.
	 */
	private static List<BaseTaskProject> getFiltered(Context context,
			DatabaseHelper helper, TaskProjectFilterParams filter)
			throws SQLException {
		List<Project> projects = new ArrayList<Project>();
		List<Task> tasks = new ArrayList<Task>();

		if (filter.folder != TaskFolder.PROJECTS) {
			QueryBuilder<Task, Integer> taskQueryBuilder = helper.getTaskDao()
					.queryBuilder();
			tasks = queryFiltered(context, helper, taskQueryBuilder, filter,
					false);
		} else {
			QueryBuilder<Project, Integer> projectQueryBuilder = helper
					.getProjectDao().queryBuilder();
			projects = queryFiltered(context, helper, projectQueryBuilder,
					filter, true);
		}
		return mergeTaskProject(tasks, projects);
	}

	/**
	 * Tasks are queried only outside the PROJECTS folder, while the project query runs every time
	 * with the same filter, so non-project folders return tasks followed by projects. Each call
	 * gets its own QueryBuilder, because addClauses changes the builder it is given.
	 */
	private static List<BaseTaskProject> getFilteredByCursor(Context context,
			DatabaseHelper helper, TaskProjectFilterParams filter)
			throws SQLException {

		QueryBuilder<Task, Integer> taskQueryBuilder = helper.getTaskDao()
				.queryBuilder();
		QueryBuilder<Project, Integer> projectQueryBuilder = helper
				.getProjectDao().queryBuilder();

		ArrayList<BaseTaskProject> response = new ArrayList<BaseTaskProject>();

		if (filter.folder != TaskFolder.PROJECTS)
			response.addAll(queryFilteredByCursor(context, helper,
					taskQueryBuilder, filter, false));
		response.addAll(queryFilteredByCursor(context, helper,
				projectQueryBuilder, filter, true));

		return response;
	}

	private static <T extends BaseTaskProject> List<T> queryFiltered(
			Context context, DatabaseHelper helper,
			QueryBuilder<T, Integer> queryBuilder,
			TaskProjectFilterParams filter, boolean isProject)
			throws SQLException {
		addClauses(context, helper, queryBuilder, filter, isProject);
		return queryBuilder.query();
	}

	/**
	 * Compiles the prepared SELECT on the read-only connection and casts it to
	 * AndroidCompiledStatement to reach the raw Cursor. This skips full ORMLite object mapping:
	 * only the columns that readTaskFromCursor reads are filled.
	 */
	private static <T extends BaseTaskProject> List<T> queryFilteredByCursor(
			Context context, DatabaseHelper helper,
			QueryBuilder<T, Integer> queryBuilder,
			TaskProjectFilterParams filter, boolean isProject)
			throws SQLException {
		addClauses(context, helper, queryBuilder, filter, isProject);
		PreparedQuery<T> query = queryBuilder.prepare();

		AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) query
				.compile(helper.getConnectionSource().getReadOnlyConnection(),
						StatementBuilder.StatementType.SELECT);
		Cursor mCursor = null;

		try {
			mCursor = compiledStatement.getCursor();
			ArrayList<BaseTaskProject> mArrayList = new ArrayList<BaseTaskProject>();
			// Each row is read before the cursor advances, so the loop expects the cursor to be
			// positioned on the first row already.
			while (!mCursor.isAfterLast()) {
				mArrayList.add(readTaskFromCursor(mCursor, isProject));
				mCursor.moveToNext();
			}
			// The list holds Project or Task objects according to isProject. The cast through the
			// raw List is unchecked, so the caller's T has to match isProject.
			return (List<T>) (List) mArrayList;
		} finally {
			// Runs on success and on exception, so a failure while reading a row still closes the
			// cursor.
			if (mCursor != null) {
				// explicitly close cursor
				mCursor.close();
			}
		}

	}
	/**
	 * Paged version of the cursor read. The filter clauses are added first, then offset, limit and
	 * a descending order on last_activity (false means descending in ORMLite). Example: startRow
	 * 20 with maxRows 10 returns the 21st to 30th most recently active rows.
	 */
	public static <T extends BaseTaskProject> List<BaseTaskProject> queryFilteredByCursorDozen(
			Context context, DatabaseHelper helper,
			QueryBuilder<T, Integer> queryBuilder,
			TaskProjectFilterParams filter, boolean isProject, Long startRow, Long maxRows)
			throws SQLException {
		addClauses(context, helper, queryBuilder, filter, isProject);
		
		PreparedQuery<T> query = queryBuilder.offset(startRow).limit(maxRows).orderBy("last_activity", false).prepare();

		AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) query
				.compile(helper.getConnectionSource().getReadOnlyConnection(),
						StatementBuilder.StatementType.SELECT);
		Cursor mCursor = null;

		try {
			mCursor = compiledStatement.getCursor();
			ArrayList<BaseTaskProject> mArrayList = new ArrayList<BaseTaskProject>();
			while (!mCursor.isAfterLast()) {
				mArrayList.add(readTaskFromCursor(mCursor, isProject));
				mCursor.moveToNext();
			}
			return (List<BaseTaskProject>)  mArrayList;
		} finally {
			if (mCursor != null) {
				// explicitly close cursor
				mCursor.close();
			}
		}

	}
	/**
	 * Replaces the filter params with a saved Filter looked up by the filter.filter code. Its
	 * comma-separated id string becomes an IN list on _id, ordered by last_activity descending.
	 * addClauses is not called, so employee, folder and tag params have no effect here. Example:
	 * "3,7,12" selects rows 3, 7 and 12.
	 */
	public static <T extends BaseTaskProject> List<BaseTaskProject> queryFilteredByUserFilter(
			Context context, DatabaseHelper helper,
			QueryBuilder<T, Integer> queryBuilder,
			TaskProjectFilterParams filter, boolean isProject)
					throws SQLException {
		Filter flt = FilterDaoHelper.getFilterFromCode(helper, filter.filter);
		List<Integer> tasks_ids = new ArrayList<Integer>();
		List<String> tasks_s = Arrays.asList(flt.getTasks().split(","));
		for (String ts: tasks_s) {
			// Integer.valueOf throws NumberFormatException on any piece that is not a bare
			// integer; an empty id string splits into one empty piece, and a space after a comma
			// also fails.
			tasks_ids.add(Integer.valueOf(ts));
		}
		
		
		PreparedQuery<T> query = queryBuilder.orderBy("last_activity", false).where().in("_id", tasks_ids).prepare();

		AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) query
				.compile(helper.getConnectionSource().getReadOnlyConnection(),
						StatementBuilder.StatementType.SELECT);
		Cursor mCursor = null;

		try {
			mCursor = compiledStatement.getCursor();
			ArrayList<BaseTaskProject> mArrayList = new ArrayList<BaseTaskProject>();
			while (!mCursor.isAfterLast()) {
				mArrayList.add(readTaskFromCursor(mCursor, isProject));
				mCursor.moveToNext();
			}
			return mArrayList;
		} finally {
			if (mCursor != null) {
				// explicitly close cursor
				mCursor.close();
			}
		}

	}
	
	/**
	 * Combines the saved-filter id list with paging: offset and limit apply after the IN and the
	 * last_activity ordering, so startRow 0 with maxRows 10 gives the ten most recently active of
	 * the listed rows.
	 */
	public static <T extends BaseTaskProject> List<BaseTaskProject> queryFilteredByUserFilterByCursorDozen(
			Context context, DatabaseHelper helper,
			QueryBuilder<T, Integer> queryBuilder,
			TaskProjectFilterParams filter, boolean isProject, Long startRow, Long maxRows)
					throws SQLException {
		Filter flt = FilterDaoHelper.getFilterFromCode(helper, filter.filter);
		List<Integer> tasks_ids = new ArrayList<Integer>();
		List<String> tasks_s = Arrays.asList(flt.getTasks().split(","));
		for (String ts: tasks_s) {
			tasks_ids.add(Integer.valueOf(ts));
		}
		
		
		PreparedQuery<T> query = queryBuilder.offset(startRow).limit(maxRows).orderBy("last_activity", false).where().in("_id", tasks_ids).prepare();

		AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) query
				.compile(helper.getConnectionSource().getReadOnlyConnection(),
						StatementBuilder.StatementType.SELECT);
		Cursor mCursor = null;

		try {
			mCursor = compiledStatement.getCursor();
			ArrayList<BaseTaskProject> mArrayList = new ArrayList<BaseTaskProject>();
			while (!mCursor.isAfterLast()) {
				mArrayList.add(readTaskFromCursor(mCursor, isProject));
				mCursor.moveToNext();
			}
			return mArrayList;
		} finally {
			if (mCursor != null) {
				// explicitly close cursor
				mCursor.close();
			}
		}

	}

	/**
	 * Moves the current time back one calendar day in the default time zone and formats it as
	 * year-month-day. Calendar.add carries the change across month and year boundaries.
	 */
	private static String getYesterdayDate() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat.format(cal.getTime());
	}

	/**
	 * Builds a bare Project or Task from the current cursor row. Fields outside these columns keep
	 * their constructor defaults, so these objects serve list display and are not full entities.
	 * favorite is true only when the stored integer is exactly 1.
	 */
	private static BaseTaskProject readTaskFromCursor(Cursor mCursor,
			boolean isProject) {
		BaseTaskProject result;
		if (isProject) {
			result = new Project();
		} else {
			result = new Task();
		}
		result.setId(mCursor.getInt(mCursor.getColumnIndex("_id")));
		result.setName(mCursor.getString(mCursor.getColumnIndex("name")));
		result.setStatus(mCursor.getString(mCursor.getColumnIndex("status")));
		result.setOwnerName(mCursor.getString(mCursor
				.getColumnIndex("ownerName")));
		result.setOwnerId(mCursor.getInt(mCursor.getColumnIndex("ownerId")));
		result.setResponsibleName(mCursor.getString(mCursor
				.getColumnIndex("responsibleName")));
		result.setResponsibleId(mCursor.getInt(mCursor
				.getColumnIndex("responsibleId")));
		result.setSeverityName(mCursor.getString(mCursor
				.getColumnIndex("severityName")));
		result.setFavorite(mCursor.getInt(mCursor.getColumnIndex("favorite")) == 1);
		result.setDeadline(Format.stringToDate(mCursor.getString(mCursor
				.getColumnIndex("deadline")), null));
		result.setLastActivity(Format.stringToDate(mCursor.getString(mCursor
				.getColumnIndex("last_activity")), null));
		// Any exception while reading isOverdue is swallowed, leaving the object's default value,
		// so a row set without that column still maps.
		try {
			result.setIsOverdue(mCursor.getInt(mCursor
					.getColumnIndex("isOverdue")) == 1);
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Adds the folder's clauses through fresh filter params, then switches the builder to COUNT
	 * mode so the prepared statement returns a row count instead of entities.
	 */
	private static <T extends BaseTaskProject> long countFiltered(
			Context context, DatabaseHelper helper,
			RuntimeExceptionDao<T, Integer> dao,
			QueryBuilder<T, Integer> queryBuilder, TaskFolder folder, boolean isProjects)
			throws SQLException {
		addClauses(context, helper, queryBuilder, new TaskProjectFilterParams(folder, 0, null), isProjects);
		
		queryBuilder.setCountOf(true);
		return dao.countOf(queryBuilder.prepare());
	}

	/**
	 * Order matters: addEmployeeFilter starts the Where itself and never calls and(), so it must
	 * run first, while it is still null. The folder and tag helpers go through and() once a Where
	 * exists. Employee id 0 or less, a null folder, or a null or empty tag list each skip their
	 * part, and with all three skipped the query has no WHERE clause.
	 */
	private static <T extends BaseTaskProject> Where<T, Integer> addClauses(
			Context context, DatabaseHelper helper,
			QueryBuilder<T, Integer> qb,  TaskProjectFilterParams filter, boolean isProjects)
			throws SQLException {
		Where<T, Integer> where = null;
		if (filter.employeeId > 0) {
			where = addEmployeeFilter(helper, qb, where, filter.employeeId,
					isProjects);
		}
		if (filter.folder != null) {
			where = addFolderClauses(context, qb, filter.folder, where);
		}
		if (filter.tagIds != null && filter.tagIds.size() > 0) {
			where = addFilterByTags(helper, qb, where, filter.tagIds, isProjects);
		}
		return where;
	}

	/**
	 * A row matches when the employee is its owner or responsible person, or appears in its
	 * executor or auditor link table. Both branches use employee_id; only the object id column in
	 * the link table differs. The four clauses are built on the same Where, and or(...) then joins
	 * them into one disjunction.
	 */
	private static <T extends BaseTaskProject> Where<T, Integer> addEmployeeFilter(
			DatabaseHelper helper, QueryBuilder<T, Integer> qb,
			Where<T, Integer> where, int employeeId, boolean isProjects)
			throws SQLException {

		RuntimeExceptionDao<?, Integer> executorDao, auditorDao;
		String employeeIdColumn, taskProjectIdColumn;
		if (isProjects) {
			executorDao = helper.getProjectExecutorDao();
			auditorDao = helper.getProjectAuditorDao();
			employeeIdColumn = "employee_id";
			taskProjectIdColumn = "project_id";
		} else {
			executorDao = helper.getTaskExecutorDao();
			auditorDao = helper.getTaskAuditorDao();
			employeeIdColumn = "employee_id";
			taskProjectIdColumn = "task_id";
		}
		if (where == null) {
			where = qb.where();
		}
		where.or(where.eq("ownerId", employeeId),
				where.eq("responsibleId", employeeId),
				getFilterByLinkedEmployees(where, employeeId, executorDao,
						employeeIdColumn, taskProjectIdColumn),
				getFilterByLinkedEmployees(where, employeeId, auditorDao,
						employeeIdColumn, taskProjectIdColumn));
		return where;
	}

	/**
	 * Builds the subquery "SELECT objectColumn FROM link WHERE employee_id = id" and adds "_id IN
	 * (subquery)" to the Where. Example: employee 5 linked to tasks 2 and 9 gives _id IN (2, 9).
	 * The returned Where is meant to be passed to or(), not used on its own.
	 */
	private static <TObject extends BaseTaskProject, TLink> Where<TObject, Integer> getFilterByLinkedEmployees(
			Where<TObject, Integer> where, int employeeId,
			RuntimeExceptionDao<TLink, Integer> linkDao,
			String employeeIdColumn, String taskProjectIdColumn)
			throws SQLException {
		QueryBuilder<TLink, Integer> linkQb = linkDao.queryBuilder();
		linkQb.selectColumns(taskProjectIdColumn);
		linkQb.where().eq(employeeIdColumn, employeeId);
		return where.in("_id", linkQb);
	}

	/**
	 * Keeps rows that carry at least one of the given tags, since tag_id uses IN: tags [1, 4]
	 * match a row tagged only 4. An SQLException is wrapped in a RuntimeException because this
	 * method declares none.
	 */
	private static <T extends BaseTaskProject> Where<T, Integer> addFilterByTags(
			DatabaseHelper helper, QueryBuilder<T, Integer> queryBuilder,
			Where<T, Integer> where, List<Integer> tagIds, boolean isProjects) {
		Where<T, Integer> tagWhere = addNewClause(queryBuilder, where);
		try {
			QueryBuilder<?, Integer> taskProjectIdsQuery;
			if (isProjects) {
				taskProjectIdsQuery = helper.getProjectTagDao().queryBuilder()
						.selectColumns("project_id");
			} else {
				taskProjectIdsQuery = helper.getTaskTagDao().queryBuilder()
						.selectColumns("task_id");
			}
			taskProjectIdsQuery.where().in("tag_id", tagIds);
			return tagWhere.in("_id", taskProjectIdsQuery);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * FINISHED keeps only the terminal statuses listed here; every other folder excludes them.
	 * URGENT also requires severityNameDowncase to equal the lower-cased localized deadline_fire
	 * string. The switch then adds a true-flag clause for INCOMING, OUTGOING, AUDITING or OVERDUE.
	 * Example: OUTGOING gives "status NOT IN (...) AND outgoing = true"; a folder with no case,
	 * such as PROJECTS, only gets the status clause.
	 */
	private static <T extends BaseTaskProject> Where<T, Integer> addFolderClauses(
			Context context, QueryBuilder<T, Integer> qb, TaskFolder folder,
			Where<T, Integer> where) throws SQLException {

		String[] finishedStatuses = { "rejected", "cancelled", "completed",
				"expired" };
		if (folder == TaskFolder.FINISHED) {
			where = addNewClause(qb, where).in(
					"status",
					(Object[]) finishedStatuses);
		} else {
			if (folder == TaskFolder.URGENT) {
				// Same start-or-AND choice that addNewClause makes, written out inline.
				if (where == null) {
					where = qb.where();
				} else {
					where.and();
				}
				where.eq("severityNameDowncase",
						context.getString(R.string.deadline_fire).toLowerCase());
			}
			where = addNewClause(qb, where).notIn(
					"status",
					(Object[]) finishedStatuses);
		}

		String filterColumn = null;
		Boolean filterValue = true;

		// Switching on a null enum throws NullPointerException; addClauses only calls this method
		// when the folder is non-null.
		switch (folder) {
		case INCOMING:
			filterColumn = "incoming";
			break;
		case OUTGOING:
			filterColumn = "outgoing";
			break;
		case AUDITING:
			filterColumn = "auditing";
			break;
		// OVERDUE adds its clause directly and leaves filterColumn null, so the final return does
		// not add a second clause.
		case OVERDUE:
			where = addNewClause(qb, where).eq("isOverdue",
					true);
			break;
		}
		return filterColumn != null ? addNewClause(qb, where).eq(filterColumn,
				filterValue) : where;
	}

	/**
	 * The first clause opens the WHERE; later ones call and() so that the next clause added is
	 * ANDed onto the earlier ones.
	 */
	private static <T extends BaseTaskProject> Where<T, Integer> addNewClause(
			QueryBuilder<T, Integer> queryBuilder,
			Where<T, Integer> where) {
		return where == null ? queryBuilder.where() : where.and();
	}

	/**
	 * Tasks come before projects in the result; a null list is skipped rather than treated as an
	 * error.
	 */
	private static List<BaseTaskProject> mergeTaskProject(List<Task> tasks,
			List<Project> projects) {
		ArrayList<BaseTaskProject> response = new ArrayList<BaseTaskProject>();
		if (tasks != null) {
			for (Task task : tasks) {
				response.add(task);
			}
		}
		if (projects != null) {
			for (Project project : projects) {
				response.add(project);
			}
		}
		return response;
	}

	/**
	 * Each of these four getters passes its own link DAO and owner column to getLinkedEmployees;
	 * the employee column is always employee_id.
	 */
	public static List<Employee> getTaskExecutors(DatabaseHelper helper,
			int taskId) {
		return getLinkedEmployees(helper, taskId,
				helper.getTaskExecutorDao(), "task_id",
				"employee_id");
	}

	public static List<Employee> getTaskAuditors(DatabaseHelper helper,
			int taskId) {
		return getLinkedEmployees(helper, taskId,
				helper.getTaskAuditorDao(), "task_id",
				"employee_id");
	}

	public static List<Employee> getProjectExecutors(DatabaseHelper helper,
			int projectId) {
		return getLinkedEmployees(helper, projectId,
				helper.getProjectExecutorDao(),
				"project_id",
				"employee_id");
	}

	public static List<Employee> getProjectAuditors(DatabaseHelper helper,
			int projectId) {
		return getLinkedEmployees(helper, projectId,
				helper.getProjectAuditorDao(),
				"project_id",
				"employee_id");
	}

	/**
	 * Runs one query with a nested subquery: employees whose _id is IN the employee ids selected
	 * from the link table for this object. An object with no link rows yields an empty list.
	 */
	private static <T> List<Employee> getLinkedEmployees(DatabaseHelper helper,
			int objectId, RuntimeExceptionDao<T, Integer> linkDao,
			String linkedObjectIdColumn, String selectingObjectIdColumn) {
		try {
			RuntimeExceptionDao<Employee, Integer> employeeDao = helper
					.getEmployeeDao();
			QueryBuilder<T, Integer> linkQb = linkDao.queryBuilder();
			linkQb.selectColumns(selectingObjectIdColumn);
			linkQb.where().eq(linkedObjectIdColumn, objectId);

			QueryBuilder<Employee, Integer> employeeQb = employeeDao
					.queryBuilder();
			employeeQb.where().in("_id", linkQb);
			return employeeQb.query();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The task row is upserted, but executor and auditor link rows go through create, so they are
	 * inserted with no existence check. Tags follow, creating any missing Tag rows first.
	 */
	public static void createTask(DatabaseHelper helper, Task task,
			Set<Integer> allTagIds) {
		helper.getTaskDao().createOrUpdate(task);
		for (TaskExecutor taskExecutor : task.getTaskExecutors()) {
			helper.getTaskExecutorDao().create(taskExecutor);
		}
		for (TaskAuditor taskAuditor : task.getTaskAuditors()) {
			helper.getTaskAuditorDao().create(taskAuditor);
		}
		createTaskTags(helper, task, allTagIds);
	}

	private static void createTaskTags(DatabaseHelper helper, Task task,
			Set<Integer> allTagIds) {
		// Each tag must exist before its link row is written, so createTagIfNotExists runs first
		// on every pass.
		for (TaskTag taskTag : task.getTaskTags()) {
			createTagIfNotExists(helper, allTagIds, taskTag.getTag());
			helper.getTaskTagDao().create(taskTag);
		}
	}

	private static void createProjectTags(DatabaseHelper helper,
			Project project, Set<Integer> allTagIds) {
		for (ProjectTag projectTag : project.getProjectTags()) {
			createTagIfNotExists(helper, allTagIds, projectTag.getTag());
			helper.getProjectTagDao().create(projectTag);
		}
	}

	/**
	 * allTagIds is a caller-owned cache of known tag ids that this method adds to. Example: tag 4
	 * not in the set is created if missing and then added, so the next task with tag 4 skips the
	 * DAO. A null set sends every tag to createIfNotExists.
	 */
	private static void createTagIfNotExists(DatabaseHelper helper,
			Set<Integer> allTagIds, Tag tag) {
		if (allTagIds == null) {
			helper.getTagDao().createIfNotExists(tag);
		} else if (!allTagIds.contains(tag.getId())) {
			Tag tag1 = helper.getTagDao().createIfNotExists(tag);
			allTagIds.add(tag1.getId());
		}

	}

	/**
	 * Upserts the task and replaces its executor, auditor and tag links. When
	 * updateParentDeadlines is true, both whole-table recomputes run; passing false lets a batch
	 * of updates run them once at the end through updateParentDeadlines.
	 */
	public static void updateTask(DatabaseHelper helper, Task task,
			Set<Integer> allTagIds, boolean updateParentDeadlines) {
		helper.getTaskDao().createOrUpdate(task);
		updateLinkedEmployees(task, helper.getTaskExecutorDao(),
				task.getTaskExecutors(), "task_id");
		updateLinkedEmployees(task, helper.getTaskAuditorDao(),
				task.getTaskAuditors(), "task_id");
		deleteItems(helper.getTaskTagDao(), "task_id",
				task.getId());
		createTaskTags(helper, task, allTagIds);
		if (updateParentDeadlines){
			updateParentDeadlines(helper);
		}
	}
	
	/**
	 * Each statement reads only plain deadline columns, never parentDeadline, so running them in
	 * either order gives the same result.
	 */
	public static void updateParentDeadlines(DatabaseHelper helper) {
		helper.getTaskDao().executeRaw(UPDATE_TASK_PARENT_DEADLINES_SQL);
		helper.getProjectDao().executeRaw(UPDATE_PROJECT_PARENT_DEADLINES_SQL);
	}

	/**
	 * Inserts the project with create rather than createOrUpdate, then inserts executor, auditor
	 * and tag links the same way createTask does.
	 */
	public static void createProject(DatabaseHelper helper, Project project,
			Set<Integer> allTagIds) {
		helper.getProjectDao().create(project);
		for (ProjectExecutor projectExecutor : project.getProjectExecutors()) {
			helper.getProjectExecutorDao().create(projectExecutor);
		}
		for (ProjectAuditor projectAuditor : project.getProjectAuditors()) {
			helper.getProjectAuditorDao().create(projectAuditor);
		}
		createProjectTags(helper, project, allTagIds);
	}

	public static void updateProject(DatabaseHelper helper, Project project,
			Set<Integer> allTagIds) {
		updateProject(helper, project, allTagIds, true);
	}

	/**
	 * With updateTags false the project's existing tag links are left as they are, and allTagIds
	 * is not touched.
	 */
	public static void updateProject(DatabaseHelper helper, Project project,
			Set<Integer> allTagIds, boolean updateTags) {
		helper.getProjectDao().createOrUpdate(project);
		updateLinkedEmployees(project, helper.getProjectExecutorDao(),
				project.getProjectExecutors(),
				"project_id");
		updateLinkedEmployees(project, helper.getProjectAuditorDao(),
				project.getProjectAuditors(),
				"project_id");
		if (updateTags) {
			deleteItems(helper.getProjectTagDao(),
					"project_id", project.getId());
			createProjectTags(helper, project, allTagIds);
		}
	}

	/**
	 * Replaces every link row of this object: the owner's column and id go to deleteItems, then
	 * each new row is created. An empty collection leaves the object with no links of this kind.
	 */
	private static <TLink> void updateLinkedEmployees(
			BaseTaskProject baseTaskProject,
			RuntimeExceptionDao<TLink, Integer> linkDao,
			Collection<TLink> linkedEmployees, String linkedObjectIdColumn) {
		deleteItems(linkDao, linkedObjectIdColumn, baseTaskProject.getId());
		for (TLink linkedEmployee : linkedEmployees) {
			linkDao.create(linkedEmployee);
		}
	}

	/**
	 * Checklist items are keyed on project_id or task_id according to isProjects, then written
	 * with createOrUpdate.
	 */
	public static void updateChecklist(DatabaseHelper helper, int id,
			boolean isProjects, List<ChecklistItem> checklistItems) {
		RuntimeExceptionDao<ChecklistItem, Integer> dao = helper
				.getChecklistItemDao();
		deleteItems(dao, isProjects ? "project_id"
				: "task_id", id);
		for (ChecklistItem checklistItem : checklistItems) {
			dao.createOrUpdate(checklistItem);
		}
	}

	public static void setCommentsLoaded(DatabaseHelper databaseHelper, int subjectId, boolean isSubjectProject) {
		if (isSubjectProject) {
			// Wraps the single id in a list so the multi-id flag setter can be reused.
			setFlagForIds(databaseHelper.getProjectDao(), Arrays.asList(subjectId), "commentsLoaded", true);
		} else {
			setFlagForIds(databaseHelper.getTaskDao(), Arrays.asList(subjectId), "commentsLoaded", true);
		}
	}

	public static void setRightsLoaded(DatabaseHelper databaseHelper,
			List<Integer> ids, boolean isSubjectProject) {
		if (isSubjectProject) {
			setFlagForIds(databaseHelper.getProjectDao(), ids, "rightsLoaded", true);
		} else {
			setFlagForIds(databaseHelper.getTaskDao(), ids, "rightsLoaded", true);
		}
	}

	/**
	 * Writes one TaskProjectRight row per action string per subject: an actions object holding two
	 * action strings produces two rows.
	 */
	public static void createTaskProjectRights(DatabaseHelper databaseHelper,
			boolean isSubjectProject,
			List<TaskProjectActions> taskProjectActions) {
		for (TaskProjectActions actions : taskProjectActions) {
			for (String action : actions.getActions()) {
				databaseHelper.getTaskProjectRightDao().create(
						new TaskProjectRight(action, actions.getId(),
								isSubjectProject));
			}
		}
	}

	public static List<Integer> getTaskIds(DatabaseHelper databaseHelper) {
		return getIds(databaseHelper.getTaskDao());
	}

	public static List<Integer> getProjectIds(DatabaseHelper databaseHelper) {
		return getIds(databaseHelper.getProjectDao());
	}

	public static void updateTaskRights(DatabaseHelper databaseHelper,
			int taskId, TaskProjectActions taskProjectActions) {
		updateTaskProjectRights(databaseHelper, taskId, false,
				taskProjectActions);
	}

	public static void updateProjectRights(DatabaseHelper databaseHelper,
			int projectId, TaskProjectActions taskProjectActions) {
		updateTaskProjectRights(databaseHelper, projectId, true,
				taskProjectActions);
	}

	/**
	 * Clearing uses subjectId, while the new rows take their id from taskProjectActions, so
	 * callers must pass matching ids. The rightsLoaded flag is set last, after the new rights are
	 * written.
	 */
	private static void updateTaskProjectRights(DatabaseHelper databaseHelper,
			int subjectId, boolean isProjectSubject,
			TaskProjectActions taskProjectActions) {
		deleteItems(databaseHelper.getTaskProjectRightDao(),
				isProjectSubject ? "project_id"
						: "task_id", subjectId);
		createTaskProjectRights(databaseHelper, isProjectSubject,
				Arrays.asList(taskProjectActions));
		setRightsLoaded(databaseHelper, Arrays.asList(subjectId),
				isProjectSubject);
	}

	/**
	 * Deletes all history items linked to projects (or to tasks).
	 * 
	 * @param helper
	 * @param isSubjectProject
	 */
	public static void deleteHistory(DatabaseHelper helper,
			boolean isSubjectProject) {
		try {
			DeleteBuilder<HistoryItem, Integer> deleteBuilder = helper
					.getHistoryItemDao().deleteBuilder();
			// Any history row whose project_id (or task_id) is non-null is deleted, regardless of
			// the other column.
			deleteBuilder.where().isNotNull(
					isSubjectProject ? "project_id"
							: "task_id");
			deleteBuilder.delete();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Replaces one subject's history: the owner's column and id go to deleteItems, then each item
	 * is inserted with create.
	 */
	public static void updateHistory(DatabaseHelper helper, int id,
			boolean isProjects, List<HistoryItem> historyItems) {
		RuntimeExceptionDao<HistoryItem, Integer> dao = helper
				.getHistoryItemDao();
		deleteItems(dao, isProjects ? "project_id"
				: "task_id", id);
		for (HistoryItem historyItem : historyItems) {
			dao.create(historyItem);
		}

	}

	/**
	 * Create new, UNSAVED task
	 * 
	 * @param helper
	 * @param task
	 * @return int - new ID of task
	 */
	public static int createUnsaved(DatabaseHelper helper, Task task) {
		// Marks the task unsaved, stamps the creation time and sets status "assigned" before
		// inserting; the returned id is whatever create leaves on the task object.
		RuntimeExceptionDao<Task, Integer> taskDao = helper.getTaskDao();
		task.setUnsaved(true);
		task.setTimeCreated(new Date());
		task.setStatus("assigned");
		taskDao.create(task);
		return task.getId();
	}

	/**
	 * 
	 * @param helper
	 * @param subjectId - ID of task or project
	 * @return number of deleted rows, 0 on failure
	 */
	public static int removeById(DatabaseHelper helper, int subjectId) {
		// Tasks are checked first, so an id present in both tables removes only the task. Returns
		// 0 when neither table has the id, and any exception during lookup or delete also yields
		// 0.
		int ret;
		try {
			ret = 0;
			if(helper.getTaskDao().queryForId(subjectId) != null){
				Task task = helper.getTaskDao().queryForId(subjectId);
				ret = helper.getTaskDao().delete(task);
			}
			else if(helper.getProjectDao().queryForId(subjectId) != null){
				Project proj = helper.getProjectDao().queryForId(subjectId);
				ret = helper.getProjectDao().delete(proj);
			}
		} catch (Exception e) {
			ret = 0;
		}
		return ret;
	}

}
