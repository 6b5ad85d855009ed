/*
 * Wraps the server's task, project, staff and common endpoints as typed Java calls. Each method
 * builds a query string or post parameter list, passes a URI made from an API prefix and an
 * endpoint path to the inherited request helpers, and turns the JSON reply into ids, counts, model
 * objects or callback calls. authorize must run first, because it stores the secret key and access
 * id that the other calls check for, and it then records a server time correction. Several list
 * calls keep incremental-sync stamps in the "TaskList" shared preferences: getTimeUpdated hands
 * out the stored stamp and parks the current time as a pending one, and saveTimeUpdated promotes
 * that pending stamp after the list is fetched. Comments, checklist items and history items
 * fetched for one subject are tagged with that subject after parsing.
 */
package ru.ixrerel.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.JsonNode;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.api.utils.ApiHelper;
import ru.ixrerel.api.utils.ISelector;
import ru.ixrerel.api.utils.JsonHelper;
import ru.ixrerel.api.utils.IxrerelApiBase;
import ru.ixrerel.api.utils.RequestParams;
import ru.ixrerel.helpers.Callback;
import ru.ixrerel.helpers.CollectionUtils;
import ru.ixrerel.helpers.OnCacheMissListener;
import ru.ixrerel.model.Approval;
import ru.ixrerel.model.Attach;
import ru.ixrerel.model.BaseModel;
import ru.ixrerel.model.ChecklistItem;
import ru.ixrerel.model.Comment;
import ru.ixrerel.model.Employee;
import ru.ixrerel.model.Filter;
import ru.ixrerel.model.HistoryItem;
import ru.ixrerel.model.Notification;
import ru.ixrerel.model.ParamsList;
import ru.ixrerel.model.Project;
import ru.ixrerel.model.Severity;
import ru.ixrerel.model.Task;
import ru.ixrerel.model.TaskProjectActions;

/**
 * Client for the Ixrerel HTTP API. Each public call builds a request URI under one of the API
 * prefixes below and sends it through the base class. Nearly every call first checks that
 * authorize has stored an access id and secret key.
 */
public class IxrerelApi extends IxrerelApiBase {

    /**
     * Log tag composed from this instance by the application class.
     */
    private final String TAG = IxrerelApplication.composeTag(this);

	/**
	 * Each URI starts with one of these four prefixes, followed by an endpoint path such as
	 * Task/list.api.
	 */
	private static final String COMMON_API = "BumsCommonApiV01";
	private static final String TASK_API = "BumsTaskApiV01";
	private static final String PROJECT_API = "BumsProjectApiV01";
    private static final String STAFF_API = "BumsStaffApiV01";

    /**
     * Set by authorize from its argument, even on the one-time-key path, where no login is sent to
     * the server.
     */
    private String login;

    public IxrerelApi(String host) {
        super(host);
    }

    public String getLogin() {
        return login;
    }

    /**
     * Login and password form of authorize; it delegates with a null one-time key.
     */
    public void authorize(String login, String password) throws ApiException {
        authorize(login, password, null);
    }

    public void authorize(String login, String password, String oneTimeKey) throws ApiException {
        // The password is hashed on both paths, but the hash is only added to the parameters when
        // no one-time key is given.
        String hashPass = ApiHelper.hexDigestMD5(password);

        ParamsList params = new ParamsList();
        // A null key sends Login and the hashed password, never the plain one. A non-null key
        // sends OneTimeKey alone, with no Login or Password.
        if (oneTimeKey == null) {
            params.add("Login", login);
            params.add("Password", hashPass);
        } else {
            params.add("OneTimeKey", oneTimeKey);
        }

        // The parameter list is turned into the query string part of the authorize URI.
        String uri = buildUri(COMMON_API, "User/authorize.api", ApiHelper.buildParametersString(params));
        JsonNode json = doGetJson(uri, true);
        this.login = login;
        // The secret key and access id must be stored before getServerTime runs, because that call
        // begins with checkAuthorized. If the time request then fails, the login and keys stay
        // stored but no time correction is saved.
        setSecretKey(BaseModel.getString(json, "SecretKey"));
        setAccessId(BaseModel.getString(json, "AccessId"));
        storeTimeCorrection(getServerTime());
    }

    /**
     * Public entry point that forwards the push registration id to changeRegId.
     */
    public void subscribeForC2dmUpdates(String dmRegId) throws ApiException {
        changeRegId(dmRegId);
    }

    /**
     * Posts the id as regId to Push/changeRegId.api. The reply is not read.
     */
    private void changeRegId(String dmRegId) throws ApiException {
        checkAuthorized();
        String uri = buildUri(COMMON_API, "Push/changeRegId.api");
        ParamsList params = ApiHelper.buildParamsList("regId", dmRegId);
        doPostJson(uri, params);
    }

    /**
     * Sends an empty regId through the same endpoint rather than calling a separate unsubscribe
     * endpoint.
     */
    public void unsubscribeC2dm() throws ApiException {
        changeRegId("");
    }

    /**
     * Ids of tasks in folder all with status any, actual only and not detailed. The key tasks is
     * passed to doGetIdsList.
     */
    public List<Integer> getTaskIds() throws ApiException {
        checkAuthorized();

        String uri = buildTaskListUri("all", "any", true, false);
        return doGetIdsList(uri, "tasks");
    }

    /**
     * Count query over folder all, status any, actual only. Count=true is what separates this URI
     * from the plain list URI of the same endpoint.
     */
    public long getTaskCount() throws ApiException {
        checkAuthorized();
        String uri = buildTaskCountUri("all", "any", true);
        return doGetCount(uri, "tasks");
    }

    /**
     * Same count query, but with a status chosen by the caller.
     */
    public long getTaskCount(String status) throws ApiException {
        checkAuthorized();
        String uri = buildTaskCountUri("all", status, true);
        return doGetCount(uri, "tasks");
    }

    /**
     * Adds FilterId to the count query. The status still goes out beside it.
     */
    public long getTaskFilteredCount(String status, String filter) throws ApiException {
        checkAuthorized();
        String uri = buildTaskCountUri("all", status, true, filter);
        return doGetCount(uri, "tasks");
    }

    /**
     * Unpaged list URI with no sort order. Used for id lists and when a caller passes limit 0.
     */
    private String buildTaskListUri(String folder, String status, boolean actually, boolean detailed) {
        return buildUri(TASK_API, "Task/list.api",
                ApiHelper.buildParametersString(
                        "Folder", folder,
                        "Status", status,
                        "OnlyActual", boolToString(actually),
                        "Detailed", boolToString(detailed)));
    }

    /**
     * Count URI with one more parameter, FilterId, than the three-argument overload below.
     */
    private String buildTaskCountUri(String folder, String status, boolean actually, String filterId) {
        return buildUri(TASK_API, "Task/list.api",
                ApiHelper.buildParametersString(
                        "Folder", folder,
                        "Status", status,
                        "OnlyActual", boolToString(actually),
                        "Count", boolToString(true),
                        "FilterId", filterId));
    }

    private String buildTaskCountUri(String folder, String status, boolean actually) {
        return buildUri(TASK_API, "Task/list.api",
                ApiHelper.buildParametersString(
                        "Folder", folder,
                        "Status", status,
                        "OnlyActual", boolToString(actually),
                        "Count", boolToString(true)));
    }

    /**
     * Paged list URI, sorted by activity descending so that pages follow activity order. For
     * example, offset 40 with limit 20 asks for the third page of twenty.
     */
    private String buildTaskListUri(String folder, String status, boolean onlyActual, boolean detailed,
                                    long offset, long limit) {
        return buildUri(TASK_API, "Task/list.api",
                ApiHelper.buildParametersString(
                        "Folder", folder,
                        "Status", status,
                        "SortBy", "activity",
                        "SortOrder", "desc",
                        "OnlyActual", boolToString(onlyActual),
                        "Detailed", boolToString(detailed),
                        "Offset", Long.toString(offset),
                        "Limit", Long.toString(limit)));
    }

    /**
     * FilterId takes the place of Folder, Status and OnlyActual. Sorting is by activity
     * descending, with Detailed=false.
     */
    private String buildTaskListUri(String filterId) {
        return buildUri(TASK_API, "Task/list.api",
                ApiHelper.buildParametersString(
                        "SortBy", "activity",
                        "SortOrder", "desc",
                        "Detailed", boolToString(false),
                        "FilterId", filterId));
    }

    /**
     * When firstrequest is true, this calls getTimeUpdated, which also writes the current time to
     * preferences. Building the URI is therefore not free of side effects. When firstrequest is
     * false, the Unix epoch is sent instead.
     */
    private String buildTaskListUri(String folder, String status, boolean onlyActual, boolean detailed, boolean firstrequest) {

        // Example: if no stamp was ever stored for Task/list, getTimeUpdated returns its epoch
        // default. A first-request call and a non-first call then send the same TimeUpdated value,
        // but only the first parks a pending stamp.
        return buildUri(TASK_API, "Task/list.api",
                ApiHelper.buildParametersString(
                        "Folder", folder,
                        "Status", status,
                        "OnlyActual", boolToString(onlyActual),
                        "Detailed", boolToString(detailed),
                        "TimeUpdated", firstrequest == true ? getTimeUpdated("Task/list") : new Date(0).toGMTString()));
    }

    /**
     * Lists only user filters of the given subject type, with ReturnIds=true.
     */
    private String buildFiltersListUri(String type) {

        return buildUri(COMMON_API, "Filter/list.api",
                ApiHelper.buildParametersString(
                        "SubjectType", type,
                        "FilterType", "user",
                        "ReturnIds", "true"));


    }

    /**
     * saveTimeUpdated runs only after doGetList returns, so an exception leaves the pending stamp
     * in place. It also runs when firstrequest is false; it then promotes a pending stamp only if
     * an earlier call left one behind.
     */
    public String getTasks(String timestamp, String status, boolean onlyActual, OnCacheMissListener cacheListener,
                           Callback<Task> callback, boolean detailed, boolean firstrequest) throws ApiException {
        checkAuthorized();

        String uri = buildTaskListUri("all", status, onlyActual, detailed, firstrequest);
        String etag = doGetList(uri, "tasks", Task.class, timestamp, cacheListener, callback);
        saveTimeUpdated("Task/list");
        return etag;
    }


    /**
     * No TimeUpdated stamp is kept for filters. The timestamp and listener go straight to
     * doGetList.
     */
    public String getFilters(String timestamp, String type, OnCacheMissListener cacheListener,
                            Callback<Filter> callback) throws ApiException {
        checkAuthorized();

        String uri = buildFiltersListUri(type);
        return doGetList(uri, "filters", Filter.class, timestamp, cacheListener, callback);
    }


    // Returns the stored last-update time of this list and keeps the current time aside, to
    // become the list's stamp once the list has been fetched (saveTimeUpdated)
    private String getTimeUpdated(String list){
        // Key layout in the TaskList preferences: "TimeUpdated <list>" holds the current stamp and
        // "TimeUpdated <list> next" holds the pending one, for example "TimeUpdated Task/list
        // next".
        final SharedPreferences taskListPreferences =IxrerelApplication.getAppContext().getSharedPreferences("TaskList", Context.MODE_PRIVATE);

        // Defaults to the epoch in GMT text, so a list with no stored stamp sends the same value
        // as a non-first request.
        String timeUpdated = taskListPreferences.getString("TimeUpdated " + list, new Date(0).toGMTString());
        SharedPreferences.Editor editor = taskListPreferences.edit();
        // The pending stamp is taken before the request is sent, so the next stamp is no later
        // than the start of this fetch.
        editor.putString("TimeUpdated " + list + " next", getActualDate().toGMTString());
        // commit writes synchronously. The time kept aside is on disk before the request that uses
        // the old stamp is sent.
        editor.commit();
        return timeUpdated;
    }

    // Makes the time kept aside by getTimeUpdated the list's stamp. Called once the list has been
    // fetched, so a failed fetch is asked for again from the old stamp.
    private void saveTimeUpdated(String list) {
        final SharedPreferences taskListPreferences = IxrerelApplication.getAppContext().getSharedPreferences("TaskList", Context.MODE_PRIVATE);
        // Null means there is no pending stamp, for example when getTimeUpdated was not called for
        // this list. The stored stamp is then left unchanged.
        String next = taskListPreferences.getString("TimeUpdated " + list + " next", null);
        if (next != null) {
            // Copies the pending stamp into place and removes the pending key in the same commit,
            // so a second call with no new getTimeUpdated changes nothing.
            taskListPreferences.edit().putString("TimeUpdated " + list, next).remove("TimeUpdated " + list + " next").commit();
        }
    }

    /**
     * Always detailed, and always builds the sorted, paged URI, even when limit is 0, unlike the
     * eight-argument overload.
     */
    public String getTasks(String timestamp, String status, boolean onlyActual, OnCacheMissListener cacheListener,
                           Callback<Task> callback, long offset, long limit) throws ApiException {
        checkAuthorized();

        String uri = buildTaskListUri("all", status, onlyActual, true, offset, limit);
        return doGetList(uri, "tasks", Task.class, timestamp, cacheListener, callback);
    }

    /**
     * Sends only the filter and sort parameters that buildTaskListUri(filterId) puts in the URI.
     */
    public String getTasksFiltered(String timestamp, String status, boolean onlyActual, OnCacheMissListener cacheListener,
                                   Callback<Task> callback, String filterId) throws ApiException {
        checkAuthorized();

        String uri = buildTaskListUri(filterId);
        return doGetList(uri, "tasks", Task.class, timestamp, cacheListener, callback);
    }

    /**
     * Defaults to detailed with offset 0 and limit 0, which selects the unpaged URI in the
     * overload below.
     */
    public String getTasks(String timestamp, String status, boolean onlyActual, OnCacheMissListener cacheListener,
                           Callback<Task> callback) throws ApiException {
        return getTasks(timestamp, status, onlyActual, cacheListener, callback, true, 0, 0);
    }

    public String getTasks(String timestamp, String status, boolean onlyActual, OnCacheMissListener cacheListener,
                           Callback<Task> callback, boolean detailed, long offset, long limit) throws ApiException {
        checkAuthorized();

        String uri;
        // A limit of 0 means no paging: the plain URI is used without Offset, Limit or sort order,
        // and offset is ignored.
        if (limit == 0) {
            uri = buildTaskListUri("all", status, onlyActual, detailed);
        } else {
            uri = buildTaskListUri("all", status, onlyActual, detailed, offset, limit);
        }
        return doGetList(uri, "tasks", Task.class, timestamp, cacheListener, callback);
    }

    /**
     * Text form of a flag for query parameters.
     */
    private String boolToString(boolean value) {
        return value ? "true" : "false";
    }

    /**
     * Project counterpart of the unpaged task list URI.
     */
    private String buildProjectListUri(String folder, String status, boolean actually, boolean detailed) {
        return buildUri(PROJECT_API, "Project/list.api",
                ApiHelper.buildParametersString(
                        "Folder", folder,
                        "Status", status,
                        "OnlyActual", boolToString(actually),
                        "Detailed", boolToString(detailed)));
    }

    /**
     * The same getTimeUpdated side effect as the task URI applies here.
     */
    private String buildProjectListUri(String folder, String status, boolean actually, boolean detailed, boolean firstrequest) {
        return buildUri(PROJECT_API, "Project/list.api",
                ApiHelper.buildParametersString(
                        "Folder", folder,
                        "Status", status,
                        "OnlyActual", boolToString(actually),
                        "Detailed", boolToString(detailed),
                        "TimeUpdated", firstrequest == true ? getTimeUpdated("Project/list") : new Date(0).toGMTString()));
    }

    /**
     * Ids of actual projects in any status, not detailed, with projects as the key.
     */
    public List<Integer> getProjectIds() throws ApiException {
        checkAuthorized();

        String uri = buildProjectListUri("all", "any", true, false);

        return doGetIdsList(uri, "projects");
    }

    public String getPhoneTypes() throws ApiException {
        checkAuthorized();
        // Returns the whole reply as JSON text instead of parsing it into models.
        JsonNode jsonNode= doGetJson(buildUri(STAFF_API, "Employee/phoneTypes.api"));
       return jsonNode.toString();
    }

    /**
     * Detailed project list with the Project/list stamp. As with tasks, saveTimeUpdated runs only
     * after doGetList returns.
     */
    public String getProjects(String timestamp, String status, boolean onlyActual, OnCacheMissListener cacheListener,
                              Callback<Project> callback, boolean firstrequest) throws ApiException {
        checkAuthorized();

        String uri = buildProjectListUri("all", status, onlyActual, true, firstrequest);
        String etag = doGetList(uri, "projects", Project.class, timestamp, cacheListener, callback);
        saveTimeUpdated("Project/list");
        return etag;
    }

    /**
     * Detailed project list with no TimeUpdated parameter and no stamp handling.
     */
    public String getProjects(String timestamp, String status, boolean onlyActual, OnCacheMissListener cacheListener,
                              Callback<Project> callback) throws ApiException {
        checkAuthorized();

        String uri = buildProjectListUri("all", status, onlyActual, true);
        return doGetList(uri, "projects", Project.class, timestamp, cacheListener, callback);
    }

    public List<Comment> getComments(String subjectType, int subjectId) throws ApiException {
        checkAuthorized();

        String uri = buildUri(COMMON_API, "Comment/list.api",
                ApiHelper.buildParametersString(
                        "SubjectType", subjectType,
                        "SubjectId", String.valueOf(subjectId)));
        // The four-argument doGetList returns the parsed list directly instead of streaming items
        // to a callback.
        List<Comment> comments = doGetList(uri, "comments", Comment.class, null);
        // Each comment gets its subject first. Its attaches then take the task and project that
        // the comment reports after that call.
        for (Comment comment : comments) {
            comment.setSubject(subjectType, subjectId);
            for (Attach attach : comment.getAttaches()) {
                attach.setTask(comment.getTask());
                attach.setProject(comment.getProject());
            }
        }
        return comments;
    }

    /**
     * All comments, with no TimeUpdated parameter and no stamp handling.
     */
    public String getComments(String timestamp, OnCacheMissListener cacheListener, Callback<Comment> callback) throws ApiException {
        checkAuthorized();

        String uri = buildUri(COMMON_API, "Comment/all.api");
        return doGetList(uri, "comments", Comment.class, timestamp, cacheListener, callback);
    }

    /**
     * When firstrequest is true, this list's stamp advances once the fetch succeeds (see getTimeUpdated).
     */
    public String getComments(String timestamp, OnCacheMissListener cacheListener, Callback<Comment> callback, boolean firstrequest) throws ApiException {
        checkAuthorized();

        // Stamp key Comment/all here matches the key passed to saveTimeUpdated below, so the
        // pending stamp parked here is the one promoted.
        String uri = buildUri(COMMON_API, "Comment/all.api",
                ApiHelper.buildParametersString(
                        "TimeUpdated", firstrequest == true ? getTimeUpdated("Comment/all") : new Date(0).toGMTString()));
        String etag = doGetList(uri, "comments", Comment.class, timestamp, cacheListener, callback);
        saveTimeUpdated("Comment/all");
        return etag;
    }

    /**
     * Single comment by id, with comment as the key given to doGetObject.
     */
    public Comment getComment(int id) throws ApiException {
        checkAuthorized();

        String uri = buildUri(COMMON_API, "Comment/commentById.api",
                ApiHelper.buildParametersString("Id", String.valueOf(id)));
        return doGetObject(uri, "comment", Comment.class);
    }

    /**
     * Detailed list of employees of every status, with no stamp.
     */
    public String getEmployees(String timestamp, OnCacheMissListener cacheListener, Callback<Employee> callback) throws ApiException {
        checkAuthorized();

        String uri = buildEmployeesListUri(true);
        return doGetList(uri, "employees", Employee.class, timestamp, cacheListener, callback);
    }

    /**
     * When firstrequest is true, this list's stamp advances once the fetch succeeds (see getTimeUpdated).
     */
    public String getEmployees(String timestamp, OnCacheMissListener cacheListener, Callback<Employee> callback, boolean firstrequest) throws ApiException {
        checkAuthorized();

        // Stamp key Employee/list matches the one buildEmployeesListUri passes to getTimeUpdated,
        // so the pending stamp it parks is the one promoted below.
        String uri = buildEmployeesListUri(true, firstrequest);
        String etag = doGetList(uri, "employees", Employee.class, timestamp, cacheListener, callback);
        saveTimeUpdated("Employee/list");
        return etag;
    }

    public String getSeverities(String timestamp, OnCacheMissListener cacheListener, Callback<Severity> callback) throws ApiException {
        checkAuthorized();

        String uri = buildUri(TASK_API, "Severity/list.api");
        // Uses the singular key severity for the reply list.
        return doGetList(uri, "severity", Severity.class, timestamp, cacheListener, callback);
    }

    public Set<Integer> getOnlineEmployeeIds() throws ApiException {
        checkAuthorized();

        String uri = buildUri(STAFF_API, "Employee/employeesOnline.api");
        Set<Integer> ids = new HashSet<Integer>();
        // A reply without Ids gives an empty set. The HashSet also folds any repeated id into one
        // entry.
        JsonNode json = doGetJson(uri).get("Ids");
        if (json != null)
            for (int i = 0; i < json.size(); i++) {
                ids.add(json.get(i).getIntValue());
            }
        return ids;
    }

    /**
     * Ids only, from the same list endpoint with Detailed=false.
     */
    public List<Integer> getEmployeeIds() throws ApiException {
        checkAuthorized();

        String uri = buildEmployeesListUri(false);
        return doGetIdsList(uri, "employees");
    }

    /**
     * String.valueOf gives the same true or false text as boolToString.
     */
    private String buildEmployeesListUri(boolean detailed) {
        return buildUri(STAFF_API, "Employee/list.api",
                ApiHelper.buildParametersString(
                        "Status", "all",
                        "Detailed", String.valueOf(detailed)));
    }

    /**
     * Employee list carrying the Employee/list stamp. It has the same preferences side effect as
     * the task and project variants.
     */
    private String buildEmployeesListUri(boolean detailed, boolean firstrequest) {
        return buildUri(STAFF_API, "Employee/list.api",
                ApiHelper.buildParametersString(
                        "Status", "all",
                        "Detailed", String.valueOf(detailed),
                        "TimeUpdated", firstrequest == true ? getTimeUpdated("Employee/list") : new Date(0).toGMTString()));
    }

    /**
     * Employee card by id, with employee as the key given to doGetObject.
     */
    public Employee getEmployeeCard(int employeeId) throws ApiException {
        checkAuthorized();

        String uri = buildUri(STAFF_API, "Employee/card.api",
                ApiHelper.buildParametersString("Id", String.valueOf(employeeId)));
        return doGetObject(uri, "employee", Employee.class);
    }

    /**
     * The attach URIs go with the post, and the pattern with a %d placeholder is passed along to
     * name each attachment's content field. The new comment's id is read with the key comment.
     */
    public int createComment(Comment comment) throws ApiException {
        checkAuthorized();
        String uri = buildUri(COMMON_API, "Comment/create.api");
        JsonNode json = doPostJson(uri, comment.toPostParamsList(false),
                comment.getAttachUris(), "Model[Attaches][%d][Content]");
        return getId(json, "comment");
    }

    /**
     * Generic task action by name; deleteTask uses it with act_delete.
     */
    public void taskAction(int taskId, String action) throws ApiException {
        checkAuthorized();
        String uri = buildUri(TASK_API, "Task/action.api");
        doPostJson(uri, ApiHelper.buildParamsList(
                "Id", String.valueOf(taskId),
                "Action", action));
    }

    /**
     * Project counterpart of taskAction; deleteProject uses it with act_delete.
     */
    public void projectAction(int projectId, String action) throws ApiException {
        checkAuthorized();
        String uri = buildUri(PROJECT_API, "Project/action.api");
        doPostJson(uri, ApiHelper.buildParamsList(
                "Id", String.valueOf(projectId),
                "Action", action));
    }

    /**
     * Returns the Id found in the project node of the reply, that is, the project the task was
     * turned into.
     */
    public int convertTaskToProject(int taskId) throws ApiException {
        checkAuthorized();

        String uri = buildUri(TASK_API, "Task/convert.api");
        JsonNode json = doPostJson(uri, ApiHelper.buildParamsList("Id", String.valueOf(taskId)));
        JsonNode projectNode = json.get("project");
        return BaseModel.getInt(projectNode, "Id");
    }

    /**
     * The Id comes from the task node of the reply, that is, the task made from the project.
     */
    public int convertProjectToTask(int projectId) throws ApiException {
        checkAuthorized();

        String uri = buildUri(PROJECT_API, "Project/convert.api");
        JsonNode json = doPostJson(uri, ApiHelper.buildParamsList("Id", String.valueOf(projectId)));
        JsonNode projectNode = json.get("task");
        return BaseModel.getInt(projectNode, "Id");
    }

    /**
     * Task card by id, with task as the key given to doGetObject.
     */
    public Task getTaskCard(int taskId) throws ApiException {
        checkAuthorized();

        String uri = buildUri(TASK_API, "Task/card.api",
                ApiHelper.buildParametersString("Id", String.valueOf(taskId)));
        return doGetObject(uri, "task", Task.class);
    }

    /**
     * Project card by id, with project as the key given to doGetObject.
     */
    public Project getProjectCard(int projectId) throws ApiException {
        checkAuthorized();

        String uri = buildUri(PROJECT_API, "Project/card.api",
                ApiHelper.buildParametersString("Id", String.valueOf(projectId)));
        return doGetObject(uri, "project", Project.class);
    }

    /**
     * Deletion is the act_delete action rather than a separate endpoint.
     */
    public void deleteTask(int taskId) throws ApiException {
        taskAction(taskId, "act_delete");
    }

    public void deleteProject(int projectId) throws ApiException {
        projectAction(projectId, "act_delete");
    }

    public int createEmployee(Employee employee) throws ApiException {
        return createOrUpdateEmployee(employee, true);
    }

    public void updateEmployee(Employee employee) throws ApiException {
        createOrUpdateEmployee(employee, false);
    }

    /**
     * create picks create.api or edit.api, and toPostParamsList gets !create, so edits pass true.
     * Only creation reads an id, from the employee node; edits return 0, which updateEmployee
     * discards.
     */
    private int createOrUpdateEmployee(Employee employee, boolean create) throws ApiException {
        checkAuthorized();
        String uri = buildUri(STAFF_API, "Employee/" + (create ? "create.api" : "edit.api"));
        JsonNode json = doPostJson(uri, employee.toPostParamsList(!create));
        return create ? getId(json, "employee") : 0;
    }

    public int createTask(Task task) throws ApiException {
        return createOrUpdateTask(task, true);
    }

    public void updateTask(Task task) throws ApiException {
        createOrUpdateTask(task, false);
    }

    /**
     * Same create-or-edit pattern as for employees, reading the id with the key task.
     */
    private int createOrUpdateTask(Task task, boolean create) throws ApiException {
        checkAuthorized();
        String uri = buildUri(TASK_API, "Task/" + (create ? "create.api" : "edit.api"));
        JsonNode json = doPostJson(uri, task.toPostParamsList(!create));
        return create ? getId(json, "task") : 0;
    }

    public int createProject(Project project) throws ApiException {
        return createOrUpdateProject(project, true);
    }

    public void updateProject(Project project) throws ApiException {
        createOrUpdateProject(project, false);
    }

    /**
     * Same create-or-edit pattern, reading the id with the key project.
     */
    private int createOrUpdateProject(Project project, boolean create) throws ApiException {
        checkAuthorized();
        String uri = buildUri(PROJECT_API, "Project/" + (create ? "create.api" : "edit.api"));
        JsonNode json = doPostJson(uri, project.toPostParamsList(!create));
        return create ? getId(json, "project") : 0;
    }

    /**
     * Parses the datetime field as an RFC 2822 date. Wrapping ParseException in ApiException lets
     * callers handle a single exception type.
     */
    private Date getServerTime() throws ApiException {
        checkAuthorized();
        String uri = buildUri(COMMON_API, "System/datetime.api");
        JsonNode node = doGetJson(uri);
        try {
            return ApiHelper.parseRfc2822(BaseModel.getString(node, "datetime"));
        } catch (ParseException e) {
            throw new ApiException(e);
        }
    }

    /**
     * Notifications with no TimeUpdated parameter and no stamp handling.
     */
    public String getNotifications(String timestamp, OnCacheMissListener cacheListener,
                                   Callback<Notification> callback) throws ApiException {
        checkAuthorized();
        String uri = buildUri(COMMON_API, "Informer/notifications.api");
        return doGetList(uri, "notifications", Notification.class, timestamp, cacheListener, callback);
    }

    /**
     * When firstrequest is true, this list's stamp advances once the fetch succeeds (see getTimeUpdated).
     */
    public String getNotifications(String timestamp, OnCacheMissListener cacheListener,
                                   Callback<Notification> callback, boolean firstrequest) throws ApiException {
        checkAuthorized();
        // Uses stamp key Informer/notifications, the same key passed to saveTimeUpdated below.
        String uri = buildUri(COMMON_API, "Informer/notifications.api",
                ApiHelper.buildParametersString(
                        "TimeUpdated", firstrequest == true ? getTimeUpdated("Informer/notifications") : new Date(0).toGMTString()));
        String etag = doGetList(uri, "notifications", Notification.class, timestamp, cacheListener, callback);
        saveTimeUpdated("Informer/notifications");
        return etag;
    }

    /**
     * Parses the reply itself instead of going through doGetList. RequestParams is built from the
     * caller's timestamp, and the stream from doGet becomes a JSON tree. Approval.parseJsonList
     * fills the caller's list, and the return value is whatever params.etag holds after the
     * request.
     */
    public String getApprovals(String timestamp, List<Approval> list) throws ApiException {
        checkAuthorized();
        String uri = buildUri(COMMON_API, "Informer/approvals.api");
        RequestParams params = new RequestParams(timestamp);
        InputStream stream = doGet(uri, params);
        JsonNode json = JsonHelper.parseToJsonNode(stream);
        Approval.parseJsonList(json, list);
        return params.etag;
    }

    public void deactivateNotifications(List<Integer> ids) throws ApiException {
        checkAuthorized();
        String uri = buildUri(COMMON_API, "Informer/deactivateNotification.api");

        // The ids are packed under the name Ids by buildParamsListWithIds.
        ParamsList paramsList = ApiHelper.buildParamsListWithIds(ids, "Ids");
        doPostJson(uri, paramsList);
    }

    /**
     * All checklist items, with items as the list key and no stamp.
     */
    public String getChecklists(String timestamp, OnCacheMissListener cacheListener, Callback<ChecklistItem> callback) throws ApiException {
        checkAuthorized();
        String uri = buildUri(COMMON_API, "Checklist/all.api");
        return doGetList(uri, "items", ChecklistItem.class, timestamp, cacheListener, callback);
    }

    /**
     * When firstrequest is true, this list's stamp advances once the fetch succeeds (see getTimeUpdated).
     */
    public String getChecklists(String timestamp, OnCacheMissListener cacheListener, Callback<ChecklistItem> callback,
                                boolean firstrequest) throws ApiException {
        checkAuthorized();
        // Uses stamp key Checklist/all, the same key passed to saveTimeUpdated below.
        String uri = buildUri(COMMON_API, "Checklist/all.api",
                ApiHelper.buildParametersString(
                        "TimeUpdated", firstrequest == true ? getTimeUpdated("Checklist/all") : new Date(0).toGMTString()));
        String etag = doGetList(uri, "items", ChecklistItem.class, timestamp, cacheListener, callback);
        saveTimeUpdated("Checklist/all");
        return etag;
    }

    /**
     * Checklist items of one subject. Each item is tagged with that subject type and id after
     * parsing.
     */
    public List<ChecklistItem> getChecklists(String subjectType, int subjectId) throws ApiException {
        checkAuthorized();
        String uri = buildUri(COMMON_API, "Checklist/list.api",
                ApiHelper.buildParametersString(
                        "SubjectType", subjectType,
                        "SubjectId", String.valueOf(subjectId)));
        List<ChecklistItem> checklistItems = doGetList(uri, "items", ChecklistItem.class, null);
        for (ChecklistItem item : checklistItems) {
            item.setSubject(subjectType, subjectId);
        }
        return checklistItems;
    }

    /**
     * Uses the same parameters as addToFavorite, sent to the remove endpoint.
     */
    public void removeFromFavorite(int id, String subjectType) throws ApiException {
        checkAuthorized();
        String uri = buildUri(COMMON_API, "Favorite/remove.api");
        doPostJson(uri, getFavoriteParameters(id, subjectType));
    }

    public void addToFavorite(int id, String subjectType) throws ApiException {
        checkAuthorized();
        String uri = buildUri(COMMON_API, "Favorite/add.api");
        doPostJson(uri, getFavoriteParameters(id, subjectType));
    }

    /**
     * SubjectId and SubjectType, shared by both favorite calls.
     */
    private ParamsList getFavoriteParameters(int id, String subjectType) {
        ParamsList params = ApiHelper.buildParamsList(
                "SubjectId", String.valueOf(id),
                "SubjectType", subjectType);
        return params;
    }

    /**
     * Posts the comment id to Comment/markAsRead.api. The reply is not read.
     */
    public void markCommentAsRead(int id) throws ApiException {
        checkAuthorized();
        String uri = buildUri(COMMON_API, "Comment/markAsRead.api");
        doPostJson(uri, ApiHelper.buildParamsList("Id", String.valueOf(id)));
    }

    /**
     * Returns the CanCreate flag from the reply.
     */
    public boolean canCreateProject() throws ApiException {
        checkAuthorized();
        String uri = buildUri(PROJECT_API, "Project/canCreate.api");
        return BaseModel.getBool(doGetJson(uri), "CanCreate");
    }

    public boolean canCreateEmployee() throws ApiException {
        checkAuthorized();
        String uri = buildUri(STAFF_API, "Employee/canCreate.api");
        return BaseModel.getBool(doGetJson(uri), "CanCreate");
    }

    /**
     * Posts the task id and the new responsible employee's id.
     */
    public void delegateTask(int taskId, int responsibleEmployeeId) throws ApiException {
        checkAuthorized();
        String uri = buildUri(TASK_API, "Task/delegate.api");
        ParamsList params = ApiHelper.buildParamsList("Id", String.valueOf(taskId),
                "ResponsibleId", String.valueOf(responsibleEmployeeId));
        doPostJson(uri, params);
    }

    /**
     * Ids of employees the task can be delegated to, with employees as the key.
     */
    public List<Integer> getEmployeesToDelegate(int taskId) throws ApiException {
        String uri = buildUri(TASK_API, "Task/employeesToDelegate.api",
                ApiHelper.buildParametersString("Id", String.valueOf(taskId)));
        return doGetIdsList(uri, "employees");
    }

    /**
     * When onlyProjects is false, the same URI is fetched twice: project ids come first and task
     * ids are appended to that list. With onlyProjects true, only project ids are returned.
     */
    public List<Integer> getPossibleSuperTasks(boolean onlyProjects) throws ApiException {
        String uri = buildUri(TASK_API, "Task/superTasks.api");
        List<Integer> ids = doGetIdsList(uri, "projects");
        if (!onlyProjects) {
            List<Integer> taskIds = doGetIdsList(uri, "tasks");
            ids.addAll(taskIds);
        }
        return ids;
    }

    /**
     * Joins ids into a bracketed list; for example, ids 4 and 7 become "[4, 7]".
     */
    private String idsArrayToString(List<Integer> ids) {
        return "[" +
                CollectionUtils.mapAndJoin(ids, ", ", new ISelector<Integer, String>() {
                    @Override
                    public String get(Integer item) {
                        return String.valueOf(item);
                    }
                }) +
                "]";
    }

    /**
     * Many ids are packed into the URI in one request, and one actions entry is parsed per item in
     * the reply.
     */
    public List<TaskProjectActions> getTaskActions(List<Integer> ids) throws ApiException {
        String uri = buildUri(TASK_API, "Task/availableActionsForList.api",
                ApiHelper.buildParametersString(
                        ApiHelper.buildParamsListWithIds(ids, "Ids")));
        return doGetList(uri, "actions", TaskProjectActions.class, null);
    }

    public TaskProjectActions getTaskActions(int id) throws ApiException {
        // Wraps the id in a one-element list and takes the first result. An empty result makes
        // get(0) throw IndexOutOfBoundsException.
        return getTaskActions(Arrays.asList(id)).get(0);
    }

    /**
     * Project counterpart of getTaskActions, using the same Ids packing and actions key.
     */
    public List<TaskProjectActions> getProjectActions(List<Integer> ids) throws ApiException {
        String uri = buildUri(PROJECT_API, "Project/availableActionsForList.api",
                ApiHelper.buildParametersString(
                        ApiHelper.buildParamsListWithIds(ids, "Ids")));
        return doGetList(uri, "actions", TaskProjectActions.class, null);
    }

    public TaskProjectActions getProjectActions(int id) throws ApiException {
        // Same single-id wrapping as for tasks, so an empty result throws from get(0).
        return getProjectActions(Arrays.asList(id)).get(0);
    }

    /**
     * SubjectType is project or task, chosen by the flag. Each returned item is then tagged with
     * the same subject id and flag.
     */
    public List<HistoryItem> getHistoryItems(int subjectId, boolean isSubjectProject) throws ApiException {
        checkAuthorized();

        String uri = buildUri(COMMON_API, "History/list.api",
                ApiHelper.buildParametersString(
                        "SubjectType", isSubjectProject ? "project" : "task",
                        "SubjectId", String.valueOf(subjectId)));
        List<HistoryItem> historyItems = doGetList(uri, "changes", HistoryItem.class, null);
        for (HistoryItem item : historyItems) {
            item.setSubject(subjectId, isSubjectProject);
        }
        return historyItems;
    }

    /**
     * The flag, listener and callback are final so the anonymous wrapper below can use them.
     */
    public String getHistoryItems(String timestamp, final boolean isSubjectProject, final OnCacheMissListener cacheListener,
                                  final Callback<HistoryItem> callback) throws ApiException {
        checkAuthorized();

        String parameters = ApiHelper.buildParametersString(
                "SubjectType", isSubjectProject ? "project" : "task");
        String uri = buildUri(COMMON_API, "History/all.api", parameters);

        // Each streamed item is tagged with its own subject id and the caller's project flag
        // before it reaches the caller's callback.
        return doGetList(uri, "changes", HistoryItem.class, timestamp, cacheListener, new Callback<HistoryItem>() {
            @Override
            public void run(HistoryItem item) throws ApiException {
                item.setSubject(item.getSubjectId(), isSubjectProject);
                callback.run(item);
            }
        });
    }
}
