// Part of the API server stand-in (see ApiServer): the company's data and what each endpoint
// does with it. The data file holds employees (with login and password), projects, tasks,
// comments, severities, filters, notifications and checklists; README's example is
// stubs/server/example.json.
package stubserver;

import java.io.File;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

public class Company {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    private static final List<String> NOT_ACTUAL = Arrays.asList("rejected", "cancelled", "completed", "expired");
    private static final Map<String, String> ACTIONS = new HashMap<String, String>();
    private static final Map<String, String> PHONE_TYPES = new HashMap<String, String>();
    static {
        String[] moves = {"act_accept_task", "accepted", "act_reject_task", "rejected", "act_accept_work", "completed",
                "act_reject_work", "accepted", "act_done", "done", "act_pause", "delayed", "act_resume", "accepted",
                "act_cancel", "cancelled", "act_expire", "expired", "act_renew", "assigned"};
        for (int i = 0; i < moves.length; i += 2) ACTIONS.put(moves[i], moves[i + 1]);
        String[] phones = {"ph_m", "mobile", "ph_a", "additional", "ph_w", "work", "ph_h", "home", "ph_f", "fax", "ph_o", "other"};
        for (int i = 0; i < phones.length; i += 2) PHONE_TYPES.put(phones[i], phones[i + 1]);
    }

    /** A card of a task, project or employee that doesn't exist: answered with HTTP 404. */
    static class NotFound extends RuntimeException {
    }

    /** A logged-in client: the keys authorize issued and whose they are. */
    public static class Session {
        final String accessId, secretKey;
        final int employeeId;

        Session(String accessId, String secretKey, int employeeId) {
            this.accessId = accessId;
            this.secretKey = secretKey;
            this.employeeId = employeeId;
        }
    }

    /** Request parameters, from the query and the form, with the Host the request came to. */
    public static class Params {
        final Map<String, List<String>> values;

        Params(Map<String, List<String>> values) {
            this.values = values;
        }

        String get(String key) {
            return values.containsKey(key) ? values.get(key).get(0) : null;
        }

        int getInt(String key) {
            String value = get(key);
            return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
        }

        /** Key[0], Key[1], ... in order; absent or blank entries end the list. */
        List<String> list(String key) {
            List<String> result = new ArrayList<String>();
            for (int i = 0; get(key + "[" + i + "]") != null; i++) result.add(get(key + "[" + i + "]"));
            return result;
        }
    }

    private final ObjectNode data;
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final Map<Integer, Set<String>> favorites = new HashMap<Integer, Set<String>>();
    private final Map<String, Integer> calls = new HashMap<String, Integer>();
    private final SecureRandom random = new SecureRandom();
    private String host = "127.0.0.1:8080";
    private int nextId = 1000;

    public Company(ObjectNode data) {
        this.data = data;
        for (String key : Arrays.asList("employees", "projects", "tasks", "comments", "severities", "filters",
                "notifications", "checklists", "history")) {
            if (!data.has(key)) data.putArray(key);
        }
        String now = format(new Date());
        for (String key : Arrays.asList("employees", "projects", "tasks")) {
            for (JsonNode node : data.get(key)) {
                ObjectNode item = (ObjectNode) node;
                if (!item.has("TimeCreated")) item.put("TimeCreated", now);
                if (!item.has("TimeUpdated")) item.put("TimeUpdated", item.get("TimeCreated").getTextValue());
                if (!key.equals("employees") && !item.has("Activity")) item.put("Activity", item.get("TimeUpdated").getTextValue());
            }
        }
        for (String key : Arrays.asList("employees", "projects", "tasks", "comments", "notifications", "history")) {
            for (JsonNode node : data.get(key)) nextId = Math.max(nextId, node.get("Id").getIntValue() + 1);
        }
    }

    public static Company load(File file) throws Exception {
        return new Company((ObjectNode) JSON.readTree(file));
    }

    static ObjectNode error(String message) {
        ObjectNode response = NODES.objectNode();
        ObjectNode status = response.putObject("status");
        status.put("code", "error");
        status.put("message", message);
        return response;
    }

    private static ObjectNode ok() {
        ObjectNode response = NODES.objectNode();
        ObjectNode status = response.putObject("status");
        status.put("code", "ok");
        status.put("message", "");
        return response;
    }

    // ---- what tests and the start look at or change directly

    /** How many signed calls of this action have come in. */
    public synchronized int calls(String action) {
        return calls.containsKey(action) ? calls.get(action) : 0;
    }

    public synchronized ObjectNode find(String kind, int id) {
        for (JsonNode node : data.get(kind)) if (node.get("Id").getIntValue() == id) return (ObjectNode) node;
        return null;
    }

    public synchronized ObjectNode add(String kind, ObjectNode item) {
        if (!item.has("Id")) item.put("Id", nextId++);
        String now = format(new Date());
        if (!item.has("TimeCreated")) item.put("TimeCreated", now);
        item.put("TimeUpdated", now);
        if (kind.equals("tasks") || kind.equals("projects")) item.put("Activity", now);
        ((ArrayNode) data.get(kind)).add(item);
        return item;
    }

    public synchronized List<JsonNode> getAll(String kind) {
        return copyList(data.get(kind));
    }

    public synchronized String getRegId(int employeeId) {
        JsonNode regId = find("employees", employeeId).get("RegId");
        return regId == null ? null : regId.getTextValue();
    }

    public synchronized Set<String> getFavorites(int employeeId) {
        return new HashSet<String>(favoritesOf(employeeId));
    }

    /** The stored file at an attachment's or photo's URL path. */
    public byte[] fileAt(String path) {
        return files.get(path);
    }

    /** Adds a file to a comment, as an attachment sent with it would be. */
    public synchronized void attach(int commentId, String name, byte[] content) throws Exception {
        addAttach(ids(find("comments", commentId), "Attaches"), name, content, format(new Date()));
    }

    /** Stores the file at its own URL path and lists it among the attaches. */
    private void addAttach(ArrayNode attaches, String name, byte[] content, String now) throws Exception {
        int attachId = nextId++;
        String path = "/attachments/" + attachId + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        files.put(path, content);
        ObjectNode attach = attaches.addObject();
        attach.put("Id", attachId);
        attach.put("Name", name);
        attach.put("Url", path);
        attach.put("TimeCreated", now);
    }

    byte[] file(String path) {
        return files.get(path);
    }

    Session session(String accessId) {
        return sessions.get(accessId);
    }

    // ---- authorization

    synchronized ObjectNode authorize(String login, String passwordMd5, String oneTimeKey) throws Exception {
        ObjectNode employee = null;
        for (JsonNode node : data.get("employees")) {
            boolean byKey = oneTimeKey != null && oneTimeKey.equals(text(node, "OneTimeKey"));
            if (byKey || (oneTimeKey == null && login != null && login.equals(text(node, "Login")))) employee = (ObjectNode) node;
        }
        if (employee == null) return error(oneTimeKey != null ? "One-time key is not valid" : "No user with such login");
        if (oneTimeKey != null) {
            employee.remove("OneTimeKey");
        } else if (!md5(text(employee, "Password")).equals(passwordMd5)) {
            return error("Password is not correct");
        }
        Session session = new Session(token(), token(), employee.get("Id").getIntValue());
        sessions.put(session.accessId, session);
        ObjectNode response = ok();
        ObjectNode result = response.putObject("data");
        result.put("AccessId", session.accessId);
        result.put("SecretKey", session.secretKey);
        return response;
    }

    // ---- the signed calls

    synchronized ObjectNode call(Session session, String action, Params p) throws Exception {
        int me = session.employeeId;
        calls.merge(action, 1, Integer::sum);
        ObjectNode response = ok();
        ObjectNode out = NODES.objectNode();
        String now = format(new Date());
        switch (action) {
            case "System/datetime":
                out.put("datetime", ApiServer.rfc2822(new Date()));
                break;
            case "Push/changeRegId":
                find("employees", me).put("RegId", p.get("regId"));
                break;
            case "Filter/list": {
                ArrayNode filters = out.putArray("filters");
                for (JsonNode node : data.get("filters")) {
                    ObjectNode filter = copy(node);
                    filter.put("Count", filter.get("ModelIds").size());
                    filters.add(filter);
                }
                break;
            }
            case "Comment/list":
            case "Comment/all": {
                Date since = since(p);
                ArrayNode comments = out.putArray("comments");
                for (JsonNode c : data.get("comments")) {
                    boolean ofSubject = p.get("SubjectId") == null || (p.getInt("SubjectId") == c.get("SubjectId").getIntValue()
                            && p.get("SubjectType").equals(text(c, "SubjectType")));
                    if (ofSubject && !parse(text(c, "TimeCreated")).before(since)) comments.add(renderComment(c, me));
                }
                break;
            }
            case "Comment/commentById": {
                ObjectNode comment = find("comments", p.getInt("Id"));
                if (comment == null) return error("Comment not found");
                out.put("comment", renderComment(comment, me));
                break;
            }
            case "Comment/create": {
                ObjectNode subject = find(p.get("SubjectType").equals("task") ? "tasks" : "projects", p.getInt("SubjectId"));
                if (subject == null) return error("Subject not found");
                ObjectNode comment = NODES.objectNode();
                comment.put("Id", nextId++);
                comment.put("Text", p.get("Model[Text]"));
                comment.put("Work", p.getInt("Model[Work]"));
                if (p.get("Model[WorkDate]") != null) comment.put("WorkDate", p.get("Model[WorkDate]"));
                comment.put("Author", me);
                comment.put("SubjectType", p.get("SubjectType"));
                comment.put("SubjectId", p.getInt("SubjectId"));
                comment.put("TimeCreated", now);
                comment.putArray("ReadBy").add(me);
                ArrayNode attaches = comment.putArray("Attaches");
                for (int i = 0; p.get("Model[Attaches][" + i + "][Name]") != null; i++) {
                    String content = p.get("Model[Attaches][" + i + "][Content]");
                    addAttach(attaches, p.get("Model[Attaches][" + i + "][Name]"),
                            Base64.getDecoder().decode(content == null ? "" : content), now);
                }
                ((ArrayNode) data.get("comments")).add(comment);
                touch(subject, now);
                history(p.get("SubjectType"), p.getInt("SubjectId"), "Добавлен комментарий", now);
                out.putObject("comment").put("Id", comment.get("Id").getIntValue());
                break;
            }
            case "Comment/markAsRead": {
                ObjectNode comment = find("comments", p.getInt("Id"));
                if (comment == null) return error("Comment not found");
                ids(comment, "ReadBy").add(me);
                break;
            }
            case "Informer/notifications": {
                Date since = since(p);
                ArrayNode notifications = out.putArray("notifications");
                for (JsonNode n : data.get("notifications")) {
                    // A comment's notification goes once the comment is read.
                    JsonNode comment = "comment".equals(n.path("Subject").path("Type").getTextValue())
                            ? find("comments", n.path("Subject").path("Id").getIntValue()) : null;
                    boolean read = comment != null && contains(comment.get("ReadBy"), me);
                    if (!read && (!n.has("EmployeeId") || n.get("EmployeeId").getIntValue() == me) && !parse(text(n, "TimeCreated")).before(since)) {
                        ObjectNode copy = copy(n);
                        copy.remove("EmployeeId");
                        notifications.add(copy);
                    }
                }
                break;
            }
            case "Informer/approvals": {
                ArrayNode tasks = out.putArray("Tasks"), projects = out.putArray("Projects");
                for (String kind : Arrays.asList("tasks", "projects")) {
                    for (JsonNode item : data.get(kind)) {
                        String message = null;
                        if ("done".equals(text(item, "Status")) && ref(item, "Owner") == me) message = "Требуется принять работу";
                        if ("assigned".equals(text(item, "Status")) && ref(item, "Responsible") == me) message = "Требуется принять задачу";
                        if (message != null) {
                            ObjectNode approval = (kind.equals("tasks") ? tasks : projects).addObject();
                            approval.put("Id", item.get("Id").getIntValue());
                            approval.put("TimeCreated", text(item, "TimeUpdated"));
                            approval.put("Message", message);
                        }
                    }
                }
                break;
            }
            case "Informer/deactivateNotification": {
                Set<String> gone = new HashSet<String>(p.list("Ids"));
                for (Iterator<JsonNode> it = data.get("notifications").iterator(); it.hasNext(); ) {
                    if (gone.contains(String.valueOf(it.next().get("Id").getIntValue()))) it.remove();
                }
                break;
            }
            case "Checklist/all":
            case "Checklist/list": {
                ArrayNode items = out.putArray("items");
                for (JsonNode item : data.get("checklists")) {
                    if (p.get("SubjectId") == null || (p.getInt("SubjectId") == item.get("SubjectId").getIntValue()
                            && p.get("SubjectType").equals(text(item, "SubjectType")))) items.add(item);
                }
                break;
            }
            case "Favorite/add":
                favoritesOf(me).add(p.get("SubjectType") + ":" + p.getInt("SubjectId"));
                break;
            case "Favorite/remove":
                favoritesOf(me).remove(p.get("SubjectType") + ":" + p.getInt("SubjectId"));
                break;
            case "History/list":
            case "History/all": {
                ArrayNode changes = out.putArray("changes");
                for (JsonNode change : data.get("history")) {
                    if (text(change, "SubjectType").equals(p.get("SubjectType"))
                            && (p.get("SubjectId") == null || p.getInt("SubjectId") == change.get("SubjectId").getIntValue())) {
                        ObjectNode copy = copy(change);
                        copy.remove("SubjectType");
                        changes.add(copy);
                    }
                }
                break;
            }
            case "Task/list":
            case "Project/list":
                return list(action.startsWith("Task") ? "tasks" : "projects", p, me);
            case "Severity/list":
                out.put("severity", data.get("severities"));
                break;
            case "Task/action":
            case "Project/action": {
                String kind = action.startsWith("Task") ? "tasks" : "projects";
                ObjectNode item = find(kind, p.getInt("Id"));
                String act = p.get("Action");
                if (item == null) return error("Not found");
                if (!actions(item, me).contains(act)) return error("403 Action " + act + " is not allowed");
                if (act.equals("act_delete")) {
                    removeTree(kind, item);
                } else {
                    item.put("Status", ACTIONS.get(act));
                    touch(item, now);
                    history(single(kind), p.getInt("Id"), "Статус: " + ACTIONS.get(act), now);
                }
                break;
            }
            case "Task/convert":
            case "Project/convert": {
                boolean fromTask = action.startsWith("Task");
                ObjectNode item = find(fromTask ? "tasks" : "projects", p.getInt("Id"));
                if (item == null) return error("Not found");
                remove(fromTask ? "tasks" : "projects", item);
                ObjectNode converted = copy(item);
                converted.put("Id", nextId++);
                converted.remove(fromTask ? Arrays.asList("Urgent", "Project", "SuperTask") : Arrays.asList("Severity", "SuperProject", "Start"));
                add(fromTask ? "projects" : "tasks", converted);
                out.putObject(fromTask ? "project" : "task").put("Id", converted.get("Id").getIntValue());
                break;
            }
            case "Task/card":
            case "Project/card": {
                String kind = action.startsWith("Task") ? "tasks" : "projects";
                ObjectNode item = find(kind, p.getInt("Id"));
                if (item == null) throw new NotFound();
                out.put(single(kind), render(kind, item, me));
                break;
            }
            case "Task/create":
            case "Task/edit":
            case "Project/create":
            case "Project/edit": {
                String kind = action.startsWith("Task") ? "tasks" : "projects";
                boolean create = action.endsWith("create");
                ObjectNode item = create ? NODES.objectNode() : find(kind, p.getInt("Id"));
                if (item == null) return error("Not found");
                if (create) {
                    item.put("Status", "assigned");
                    item.put("Owner", me);
                }
                store(kind, item, p);
                if (create) add(kind, item); else touch(item, now);
                history(single(kind), item.get("Id").getIntValue(), create ? "Создано" : "Изменено", now);
                if (create) out.putObject(single(kind)).put("Id", item.get("Id").getIntValue());
                break;
            }
            case "Task/delegate": {
                ObjectNode task = find("tasks", p.getInt("Id"));
                if (task == null) return error("Not found");
                task.put("Responsible", p.getInt("ResponsibleId"));
                task.put("Status", "assigned");
                touch(task, now);
                history("task", p.getInt("Id"), "Задача передана", now);
                break;
            }
            case "Task/employeesToDelegate": {
                ArrayNode employees = out.putArray("employees");
                for (JsonNode e : data.get("employees")) if (!e.has("FireDay")) employees.addObject().put("Id", e.get("Id").getIntValue());
                break;
            }
            case "Task/superTasks": {
                for (String kind : Arrays.asList("projects", "tasks")) {
                    ArrayNode ids = out.putArray(kind);
                    for (JsonNode item : data.get(kind)) if (!folders(item, me).isEmpty()) ids.addObject().put("Id", item.get("Id").getIntValue());
                }
                break;
            }
            case "Task/availableActionsForList":
            case "Project/availableActionsForList": {
                String kind = action.startsWith("Task") ? "tasks" : "projects";
                ArrayNode list = out.putArray("actions");
                for (String id : p.list("Ids")) {
                    ObjectNode item = find(kind, Integer.parseInt(id));
                    ObjectNode entry = list.addObject();
                    entry.put("Id", Integer.parseInt(id));
                    ArrayNode acts = entry.putArray("Actions");
                    if (item != null) for (String act : actions(item, me)) acts.add(act);
                }
                break;
            }
            case "Project/canCreate":
            case "Employee/canCreate":
                out.put("CanCreate", find("employees", me).path("Admin").getBooleanValue());
                break;
            case "Employee/phoneTypes": {
                ArrayNode types = out.putArray("types");
                for (String type : PHONE_TYPES.values()) types.add(type);
                break;
            }
            case "Employee/employeesOnline": {
                ArrayNode ids = out.putArray("Ids");
                Set<Integer> online = new HashSet<Integer>();
                for (Session s : sessions.values()) online.add(s.employeeId);
                for (Integer id : online) ids.add(id);
                break;
            }
            case "Employee/list": {
                Date since = since(p);
                ArrayNode employees = out.putArray("employees");
                for (JsonNode e : data.get("employees")) {
                    if (!parse(text(e, "TimeUpdated")).before(since)) employees.add(renderEmployee(e));
                }
                break;
            }
            case "Employee/card": {
                ObjectNode employee = find("employees", p.getInt("Id"));
                if (employee == null) throw new NotFound();
                out.put("employee", renderEmployee(employee));
                break;
            }
            case "Employee/create":
            case "Employee/edit": {
                boolean create = action.endsWith("create");
                if (!find("employees", me).path("Admin").getBooleanValue() && (create || p.getInt("Id") != me)) {
                    return error("403 Not allowed");
                }
                ObjectNode employee = create ? NODES.objectNode() : find("employees", p.getInt("Id"));
                if (employee == null) return error("Employee not found");
                if (create) employee.put("Id", nextId++);
                storeEmployee(employee, p);
                if (create) add("employees", employee); else employee.put("TimeUpdated", now);
                if (create) out.putObject("employee").put("Id", employee.get("Id").getIntValue());
                break;
            }
            default:
                return error("Unknown method " + action);
        }
        response.put("data", out);
        return response;
    }

    // ---- task and project lists

    private ObjectNode list(String kind, Params p, int me) throws ParseException {
        Date since = since(p);
        String folder = p.get("Folder") == null ? "all" : p.get("Folder");
        String status = p.get("Status") == null ? "any" : p.get("Status");
        Set<Integer> inFilter = null;
        if (p.get("FilterId") != null && !p.get("FilterId").isEmpty()) {
            inFilter = new HashSet<Integer>();
            for (JsonNode f : data.get("filters")) {
                if (p.get("FilterId").equals(text(f, "Id"))) for (JsonNode id : f.get("ModelIds")) inFilter.add(id.asInt());
            }
        }
        List<JsonNode> found = new ArrayList<JsonNode>();
        for (JsonNode item : data.get(kind)) {
            List<String> folders = folders(item, me);
            if (folders.isEmpty() || (!folder.equals("all") && !folders.contains(folder))) continue;
            // "completed" asks for every finished status.
            if (status.equals("completed") ? !NOT_ACTUAL.contains(text(item, "Status"))
                    : !status.equals("any") && !status.equals(text(item, "Status"))) continue;
            if ("true".equals(p.get("OnlyActual")) && NOT_ACTUAL.contains(text(item, "Status"))) continue;
            if (inFilter != null && !inFilter.contains(item.get("Id").getIntValue())) continue;
            if (parse(text(item, "TimeUpdated")).before(since)) continue;
            found.add(item);
        }
        Collections.sort(found, (a, b) -> text(b, "Activity").compareTo(text(a, "Activity")));
        int offset = Math.min(p.getInt("Offset"), found.size());
        int limit = p.getInt("Limit") > 0 ? p.getInt("Limit") : found.size();
        found = found.subList(offset, Math.min(found.size(), offset + limit));
        ObjectNode response = ok();
        if ("true".equals(p.get("Count"))) response.putObject("params").put("Total", found.size());
        ArrayNode items = response.putObject("data").putArray(kind);
        for (JsonNode item : found) items.add(render(kind, item, me));
        return response;
    }

    /** incoming, owner, auditor: how the employee takes part in the task or project. */
    private List<String> folders(JsonNode item, int me) {
        List<String> folders = new ArrayList<String>();
        if (ref(item, "Responsible") == me || contains(item.get("Executors"), me)) folders.add("incoming");
        if (ref(item, "Owner") == me) folders.add("owner");
        if (contains(item.get("Auditors"), me)) folders.add("auditor");
        return folders;
    }

    /** The actions that the status and the employee's role allow. */
    private List<String> actions(JsonNode item, int me) {
        boolean owner = ref(item, "Owner") == me, responsible = ref(item, "Responsible") == me;
        List<String> acts = new ArrayList<String>();
        if (owner) acts.addAll(Arrays.asList("act_edit", "act_delete", "act_convert"));
        if (owner || responsible) acts.addAll(Arrays.asList("act_subtask", "act_create_task"));
        switch (text(item, "Status")) {
            case "assigned":
                if (responsible) acts.addAll(Arrays.asList("act_accept_task", "act_reject_task"));
                if (owner) acts.addAll(Arrays.asList("act_cancel", "act_delegate"));
                break;
            case "accepted":
            case "inprocess":
                if (responsible) acts.addAll(Arrays.asList("act_done", "act_pause", "act_delegate"));
                if (owner) acts.addAll(Arrays.asList("act_cancel", "act_expire"));
                break;
            case "delayed":
                if (responsible) acts.add("act_resume");
                if (owner) acts.add("act_cancel");
                break;
            case "done":
                if (owner) acts.addAll(Arrays.asList("act_accept_work", "act_reject_work"));
                break;
            case "rejected":
                if (owner) acts.add("act_cancel");
                break;
            default:
                if (owner) acts.add("act_renew");
        }
        return acts;
    }

    private ObjectNode render(String kind, JsonNode item, int me) throws ParseException {
        ObjectNode out = NODES.objectNode();
        boolean task = kind.equals("tasks");
        for (String key : Arrays.asList("Id", "Name", "Statement", "Status", "Deadline", "DeadlineType", "TimeCreated", "TimeUpdated", "Activity", "Start")) {
            if (item.has(key)) out.put(key, item.get(key));
        }
        Date deadline = item.has("Deadline") ? parse(text(item, "Deadline")) : null;
        out.put("IsOverdue", deadline != null && deadline.before(new Date()) && !NOT_ACTUAL.contains(text(item, "Status")));
        for (String key : Arrays.asList("Owner", "Responsible", "Customer")) {
            if (ref(item, key) > 0) out.put(key, employeeRef(ref(item, key)));
        }
        out.put("Favorite", favoritesOf(me).contains(single(kind) + ":" + item.get("Id").getIntValue()));
        ArrayNode folders = out.putArray("Folders");
        for (String folder : folders(item, me)) folders.add(folder);
        for (String key : Arrays.asList("Executors", "Auditors")) {
            ArrayNode people = out.putArray(key);
            if (item.has(key)) for (JsonNode id : item.get(key)) people.addObject().put("Id", id.getIntValue());
        }
        out.put("Tags", item.has("Tags") ? item.get("Tags") : NODES.arrayNode());
        out.put("Attaches", item.has("Attaches") ? item.get("Attaches") : NODES.arrayNode());
        if (task) {
            out.put("Severity", item.path("Urgent").getBooleanValue() ? "Срочная" : "");
            if (ref(item, "SuperTask") > 0) out.put("SuperTask", ref("tasks", ref(item, "SuperTask"), ""));
            else if (ref(item, "Project") > 0) out.put("SuperTask", ref("projects", ref(item, "Project"), "p"));
            if (ref(item, "Project") > 0) out.put("Project", ref("projects", ref(item, "Project"), ""));
        } else {
            for (JsonNode severity : data.get("severities")) {
                if (severity.get("Id").getIntValue() == ref(item, "Severity")) out.put("Severity", severity);
            }
            if (ref(item, "SuperProject") > 0) out.put("SuperProject", ref("projects", ref(item, "SuperProject"), ""));
        }
        return out;
    }

    private ObjectNode ref(String kind, int id, String idPrefix) {
        ObjectNode ref = NODES.objectNode();
        if (idPrefix.isEmpty()) ref.put("Id", id); else ref.put("Id", idPrefix + id);
        JsonNode item = find(kind, id);
        ref.put("Name", item == null ? "" : text(item, "Name"));
        return ref;
    }

    private ObjectNode employeeRef(int id) {
        ObjectNode ref = NODES.objectNode();
        ref.put("Id", id);
        JsonNode employee = find("employees", id);
        ref.put("Name", employee == null ? "" : text(employee, "Name"));
        return ref;
    }

    private ObjectNode renderComment(JsonNode comment, int me) {
        ObjectNode out = copy(comment);
        int author = comment.get("Author").getIntValue();
        out.remove(Arrays.asList("ReadBy", "Author"));
        out.put("Author", employeeRef(author));
        JsonNode employee = find("employees", author);
        if (employee != null && employee.has("Avatar")) out.put("Avatar", "https://" + host + "/" + text(employee, "Avatar"));
        out.put("IsUnread", author != me && !contains(comment.get("ReadBy"), me));
        out.put("IsFavorite", favoritesOf(me).contains("comment:" + comment.get("Id").getIntValue()));
        return out;
    }

    private ObjectNode renderEmployee(JsonNode employee) {
        ObjectNode out = copy(employee);
        out.remove(Arrays.asList("Password", "OneTimeKey", "Admin", "RegId", "TimeUpdated"));
        return out;
    }

    // ---- storing what is posted

    private void store(String kind, ObjectNode item, Params p) {
        item.put("Name", p.get("Model[Name]"));
        item.put("Statement", p.get("Model[Statement]") == null ? "" : p.get("Model[Statement]"));
        if (p.get("Model[Deadline]") != null) item.put("Deadline", p.get("Model[Deadline]"));
        else if (p.get("Model[DeadlineDate]") != null) item.put("Deadline", p.get("Model[DeadlineDate]"));
        else item.remove("Deadline");
        if (p.get("Model[DeadlineType]") != null) item.put("DeadlineType", p.get("Model[DeadlineType]"));
        item.put("Responsible", p.getInt("Model[Responsible]"));
        item.put("Customer", p.getInt("Model[Customer]"));
        for (String key : Arrays.asList("Executors", "Auditors")) {
            ArrayNode ids = item.putArray(key);
            for (String id : p.list("Model[" + key + "]")) if (!id.isEmpty()) ids.add(Integer.parseInt(id));
        }
        if (kind.equals("tasks")) {
            item.put("Urgent", "1".equals(p.get("Model[Severity]")));
            String superTask = p.get("Model[SuperTask]");
            item.put("SuperTask", superTask != null && !superTask.startsWith("p") ? Integer.parseInt(superTask) : 0);
            if (superTask != null && superTask.startsWith("p")) item.put("Project", Integer.parseInt(superTask.substring(1)));
        } else {
            item.put("Severity", p.getInt("Model[Severity]"));
            item.put("SuperProject", p.getInt("Model[SuperProject]"));
            if (p.get("Model[Start]") != null && !p.get("Model[Start]").isEmpty()) item.put("Start", p.get("Model[Start]"));
        }
    }

    private void storeEmployee(ObjectNode employee, Params p) {
        for (String key : Arrays.asList("Login", "FirstName", "MiddleName", "LastName", "Position", "Email", "Icq", "Skype",
                "Jabber", "Gender", "Birthday", "AboutMe", "Behaviour", "Inn", "PassportData", "AppearanceDay", "City", "Street", "House")) {
            String value = p.get("Model[" + key + "]");
            // An empty Login keeps the stored one, as an empty Password does.
            if (value != null && !value.isEmpty()) employee.put(key, value); else if (!key.equals("Login")) employee.remove(key);
        }
        if (p.get("Model[Password]") != null && !p.get("Model[Password]").isEmpty()) employee.put("Password", p.get("Model[Password]"));
        employee.put("HideMyBirthday", "1".equals(p.get("Model[HideMyBirthday]")));
        employee.put("Name", (text(employee, "LastName") + " " + text(employee, "FirstName")).trim());
        String status = p.get("Model[Status]");
        employee.put("Status", "out-of-office".equals(status) ? "Вне офиса" : "В офисе");
        // A Department of 0 keeps the stored one.
        int department = p.getInt("Model[Department]");
        for (JsonNode other : data.get("employees")) {
            if (other.path("Department").path("Id").getIntValue() == department && department > 0) employee.put("Department", other.get("Department"));
        }
        ArrayNode phones = employee.putArray("Phones");
        for (int i = 0; p.get("Model[Phones][" + i + "][Type]") != null; i++) {
            ObjectNode phone = phones.addObject();
            phone.put("Type", PHONE_TYPES.get(p.get("Model[Phones][" + i + "][Type]")));
            phone.put("Number", p.get("Model[Phones][" + i + "][Number]"));
        }
        if (p.get("Model[Photo]") != null) {
            String path = "photos/" + employee.get("Id").getIntValue() + "-" + nextId++ + ".jpg";
            files.put("/" + path, Base64.getDecoder().decode(p.get("Model[Photo]")));
            employee.put("Avatar", path);
            employee.put("Photo", "https://" + host + "/" + path);
        }
    }

    // ---- helpers

    private void touch(ObjectNode item, String now) {
        item.put("TimeUpdated", now);
        item.put("Activity", now);
    }

    /** Removes the task or project with all the subtasks or subprojects under it. */
    private void removeTree(String kind, JsonNode item) {
        remove(kind, item);
        for (JsonNode sub : copyList(data.get(kind))) {
            if (ref(sub, kind.equals("tasks") ? "SuperTask" : "SuperProject") == item.get("Id").getIntValue()) removeTree(kind, sub);
        }
    }

    public synchronized void remove(String kind, JsonNode item) {
        for (Iterator<JsonNode> it = data.get(kind).iterator(); it.hasNext(); ) if (it.next() == item) it.remove();
    }

    private void history(String subjectType, int subjectId, String description, String now) {
        ObjectNode change = ((ArrayNode) data.get("history")).addObject();
        change.put("Id", nextId++);
        change.put("TimeCreated", now);
        change.put("Description", description);
        change.put("SubjectId", subjectId);
        change.put("SubjectType", subjectType);
    }

    private Set<String> favoritesOf(int employeeId) {
        if (!favorites.containsKey(employeeId)) favorites.put(employeeId, new HashSet<String>());
        return favorites.get(employeeId);
    }

    /** A copy of the top-level fields, to change without touching the stored object. */
    private static ObjectNode copy(JsonNode node) {
        ObjectNode copy = NODES.objectNode();
        copy.putAll((ObjectNode) node);
        return copy;
    }

    private static List<JsonNode> copyList(JsonNode array) {
        List<JsonNode> list = new ArrayList<JsonNode>();
        for (JsonNode node : array) list.add(node);
        return list;
    }

    private static ArrayNode ids(ObjectNode node, String key) {
        return node.has(key) ? (ArrayNode) node.get(key) : node.putArray(key);
    }

    private static boolean contains(JsonNode ids, int id) {
        if (ids != null) for (JsonNode node : ids) if (node.getIntValue() == id) return true;
        return false;
    }

    private static int ref(JsonNode item, String key) {
        return item.path(key).getIntValue();
    }

    private static String text(JsonNode node, String key) {
        JsonNode value = node.get(key);
        return value == null || value.isNull() ? "" : value.asText();
    }

    private static String single(String kind) {
        return kind.substring(0, kind.length() - 1);
    }

    /** TimeUpdated comes as Date.toGMTString(), e.g. "1 Jan 1970 00:00:00 GMT"; absent means all. */
    private static Date since(Params p) throws ParseException {
        String since = p.get("TimeUpdated");
        return since == null ? new Date(0) : new SimpleDateFormat("d MMM yyyy HH:mm:ss z", Locale.US).parse(since);
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    private static Date parse(String date) throws ParseException {
        return date.isEmpty() ? new Date(0)
                : new SimpleDateFormat(date.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(date);
    }

    private static String md5(String text) throws Exception {
        return ApiServer.hex(MessageDigest.getInstance("MD5").digest(text.getBytes("US-ASCII")));
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return ApiServer.hex(bytes);
    }
}
