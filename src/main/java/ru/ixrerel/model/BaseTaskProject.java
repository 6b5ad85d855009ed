/*
 * Abstract ORMLite-persisted model shared by tasks and projects. It holds their common columns and
 * the child collections, and the status, folder and group codes. parseJson fills the fields from a
 * server JSON node, and toPostParamsList turns them back into post parameters. getIsOverdue
 * recomputes and caches the overdue flag, and getGroup uses it to place the item in a list bucket.
 * Subclasses say through isProject which kind they are, and they use the protected helpers to
 * build tag and employee link objects by reflection.
 */
package ru.ixrerel.model;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonNode;

import ru.ixrerel.R;
import ru.ixrerel.helpers.Format;
import ru.ixrerel.helpers.ReflectionHelper;

public abstract class BaseTaskProject extends BaseIdNameModel
{
    /**
     * Status codes as they appear in the JSON "Status" field and as getStatusText matches them;
     * STATUS_FAILED carries the value "expired" and STATUS_IN_PROGRESS carries "inprocess".
     */
    public final static String STATUS_IN_PROGRESS = "inprocess";
    public final static String STATUS_COMPLETED = "completed";
    public final static String STATUS_ACCEPTED = "accepted";
    public final static String STATUS_OVERDUE = "overdue";
    public final static String STATUS_DONE = "done";
    public final static String STATUS_DELAYED = "delayed";
    public final static String STATUS_FAILED = "expired";
    public final static String STATUS_CANCELLED = "cancelled";
    public final static String STATUS_ASSIGNED = "assigned";
    public final static String STATUS_REJECTED = "rejected";
    public final static String STATUS_ANY = "any";

    /**
     * Folder codes matched against the "Folders" JSON array in parseJson, which acts only on
     * auditor, incoming and owner.
     */
    public final static String FOLDER_INCOMING = "incoming";
    public final static String FOLDER_OUTGOING = "owner";
    public final static String FOLDER_ALL = "all";
    public final static String FOLDER_AUDITING = "auditor";

    /**
     * Bucket codes that getGroup returns.
     */
    public final static int GROUP_LASTACT_TODAY = 0;
    public final static int GROUP_DEADLINE_TODAY = 1;
    public final static int GROUP_LASTACT_YESTERDAY = 2;
    public final static int GROUP_DEADLINE_OVERDUE = 3;
    public final static int GROUP_OTHER = 4;


    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_UNSAVED = "unsaved";
    public static final String COLUMN_OPENED = "opened";
    public static final String COLUMN_SEVERITY_NAME_DOWNCASE = "severityNameDowncase";
    public static final String COLUMN_INCOMING = "incoming";
    public static final String COLUMN_OUTGOING = "outgoing";
    public static final String COLUMN_AUDITING = "auditing";
    public static final String COLUMN_LASTACTIVITY = "last_activity";
    public static final String COLUMN_PARENT_DEADLINE = "parentDeadline";
    public static final String COLUMN_DEADLINE = "deadline";
    public static final String COLUMN_RESPONSIBLE_ID = "responsibleId";
    public static final String COLUMN_COMMENTS_LOADED = "commentsLoaded";
    public static final String COLUMN_RIGHTS_LOADED = "rightsLoaded";
    public static final String COLUMN_IS_OVERDUE = "isOverdue";
    public static final String COLUMN_STATEMENT = "statement";
    public static final String COLUMN_OWNER_ID = "ownerId";


    /**
     * Read from "DeadlineType" in parseJson and sent back as is by toPostParamsList.
     */
    @DatabaseField
    private String deadlineType;
    /**
     * ORMLite foreign collections of child rows; parseJson replaces attaches with freshly parsed
     * ones and leaves the other three untouched.
     */
    @ForeignCollectionField
    private Collection<Attach> attaches;
    @ForeignCollectionField
    private Collection<Comment> comments;
    @ForeignCollectionField
    private Collection<HistoryItem> historyItems;
    /**
     * Scanned by hasRight; a null collection counts as having no rights.
     */
    @ForeignCollectionField
    private Collection<TaskProjectRight> rights;

    public Collection<HistoryItem> getHistoryItems() {
        return historyItems;
    }

    public void setHistoryItems(Collection<HistoryItem> historyItems) {
        this.historyItems = historyItems;
    }


    /**
     * Local-only flag: parseJson never touches it, so it keeps its value across server refreshes
     * of the same object.
     */
    @DatabaseField(columnName = COLUMN_OPENED)
    private boolean opened = false;

    public boolean isOpened()
    {
        return opened;
    }

    public void setOpened(boolean opened)
    {
        this.opened = opened;
    }


    @DatabaseField
    private int customerId;

    @DatabaseField
    private String customerName;

    @DatabaseField
    private boolean favorite;

    @DatabaseField
    private Date timeCreated;

    @DatabaseField
    private int severityId;

    /**
     * Lowercase copy of severityName in its own column, kept in step by setSeverityName.
     */
    @DatabaseField(columnName = COLUMN_SEVERITY_NAME_DOWNCASE)
    private String severityNameDowncase;


    @DatabaseField
    private String severityName;




    /**
     * Folder membership flags; parseJson only ever sets them to true, so on a new object they
     * start false and become true only for folders the JSON lists.
     */
    @DatabaseField(columnName = COLUMN_INCOMING)
    private boolean incoming;
    @DatabaseField(columnName = COLUMN_OUTGOING)
    private boolean outgoing;
    @DatabaseField(columnName = COLUMN_AUDITING)
    private boolean auditing;


    @DatabaseField
    private Date timeUpdated;

    public void setTimeUpdated(Date timeUpdated)
    {
        this.timeUpdated = timeUpdated;
    }

    public Date getTimeUpdated()
    {
        return timeUpdated;
    }


    /**
     * Filled from the JSON key "Activity"; getGroup compares its calendar day with the current
     * day.
     */
    @DatabaseField(columnName = COLUMN_LASTACTIVITY)
    private Date lastActivity;

    public Date getLastActivity()
    {
        return lastActivity;
    }

    public void setLastActivity(Date lastActivity) {
        this.lastActivity = lastActivity;
    }

    /**
     * Not read from JSON here; used as the fallback deadline and in the completed-status case of
     * getIsOverdue.
     */
    @DatabaseField(columnName = COLUMN_PARENT_DEADLINE)
    private Date parentDeadline;

    public Date getParentDeadline() {
        return parentDeadline;
    }

    public void setParentDeadline(Date parentDeadline) {
        this.parentDeadline = parentDeadline;
    }

    public Collection<TaskProjectRight> getRights() {
        return rights;
    }

    public void setRights(Collection<TaskProjectRight> rights) {
        this.rights = rights;
    }


    @DatabaseField(columnName = COLUMN_DEADLINE)
    private Date deadline;

    @DatabaseField(columnName = COLUMN_OWNER_ID)
    private int ownerId;

    @DatabaseField
    private String ownerName;

    @DatabaseField(columnName = COLUMN_RESPONSIBLE_ID)
    private int responsibleId;

    @DatabaseField
    private String responsibleName;


    /**
     * Set at the end of parseJson to the lowercased name.
     */
    @DatabaseField
    private String searchableText;
    public String getSearchableText() { return searchableText; }
    public void setSearchableText(String searchableText) { this.searchableText = searchableText; }


    @DatabaseField
    private boolean commentsLoaded = false;
    public boolean isCommentsLoaded() {
        return commentsLoaded;
    }
    public void setCommentsLoaded(boolean commentsLoaded) {
        this.commentsLoaded = commentsLoaded;
    }


    @DatabaseField(columnName = COLUMN_RIGHTS_LOADED)
    private boolean rightsLoaded = false;
    public boolean isRightsLoaded() {
        return rightsLoaded;
    }
    public void setRightsLoaded(boolean rightsLoaded) {
        this.rightsLoaded = rightsLoaded;
    }


    /**
     * isSaved returns the negation, while getUnsaved returns the stored value.
     */
    @DatabaseField(columnName = COLUMN_UNSAVED)
    private boolean unsaved = false;
    public boolean isSaved() {
        return !unsaved;
    }
    public void setUnsaved(boolean unsaved)
    {
        this.unsaved = unsaved;
    }
    public boolean getUnsaved() {
        return unsaved;
    }


    /**
     * Cached overdue state: parseJson stores the server's "IsOverdue" value, and getIsOverdue
     * overwrites it whenever a deadline is set.
     */
    @DatabaseField(columnName = COLUMN_IS_OVERDUE)
    private boolean isOverdue = false;

    public void setIsOverdue(boolean overdue)
    {
        isOverdue = overdue;
    }

    @DatabaseField(columnName = COLUMN_STATUS)
    private String status;

    @DatabaseField(columnName = COLUMN_STATEMENT)
    private String statement;


    public String getStatement() {
        return statement;
    }

    public void setStatement(String statement) {
        this.statement = statement;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }


    public Date getDeadline() {
        return deadline;
    }

    /**
     * Prefers the item's own deadline and falls back to parentDeadline; returns null when both are
     * null.
     */
    public Date getDeadlineOrParentDeadline()
    {
        if(deadline != null)
        {
            return deadline;
        }
        else
        {
            return parentDeadline;
        }
    }

    public void setDeadline(Date deadline) {
        this.deadline = deadline;
    }

    public String getDeadlineType()
    {
        return deadlineType;
    }

    public void setDeadlineType(String deadlineType)
    {
        this.deadlineType = deadlineType;
    }

    public int getOwnerId()
    {
        return ownerId;
    }

    public void setOwnerId(int ownerId)
    {
        this.ownerId = ownerId;
    }

    public String getOwnerName()
    {
        return ownerName;
    }

    public void setOwnerName(String ownerName)
    {
        this.ownerName = ownerName;
    }

    public int getResponsibleId()
    {
        return responsibleId;
    }

    public void setResponsibleId(int responsibleId)
    {
        this.responsibleId = responsibleId;
    }

    public String getResponsibleName()
    {
        return responsibleName;
    }

    public void setResponsibleName(String responsibleName)
    {
        this.responsibleName = responsibleName;
    }

    public int getCustomerId()
    {
        return customerId;
    }

    public void setCustomerId(int customerId)
    {
        this.customerId = customerId;
    }

    public String getCustomerName()
    {
        return customerName;
    }

    public void setCustomerName(String customerName)
    {
        this.customerName = customerName;
    }

    public boolean isFavorite()
    {
        return favorite;
    }

    public void setFavorite(boolean favorite)
    {
        this.favorite = favorite;
    }

    public Date getTimeCreated() {
        return timeCreated;
    }

    public void setTimeCreated(Date timeCreated) {
        this.timeCreated = timeCreated;
    }

    public int getSeverityId()
    {
        return severityId;
    }

    public void setSeverityId(int severityId)
    {
        this.severityId = severityId;
    }

    public String getSeverityName()
    {
        return severityName;
    }

    /**
     * Also refreshes the lowercase column, storing an empty string when the name is null.
     */
    public void setSeverityName(String severityName)
    {
        this.severityName = severityName;
        setSeverityNameDowncase(severityName == null ? "" : severityName.toLowerCase());
    }

    public void setSeverityNameDowncase(String severityNameDowncase) {
        this.severityNameDowncase = severityNameDowncase;
    }

    /**
     * Case-insensitive match of the severity name against the localized deadline_fire string;
     * severityName must be non-null or this throws.
     */
    public boolean isUrgent(Context context)
    {
        return getSeverityName().equalsIgnoreCase(context.getString(R.string.deadline_fire));
    }

    /**
     * Selects the cast in parseJson that passes this object to Comment.parseAttaches as either a
     * Task or a Project.
     */
    public abstract boolean isProject();


    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public boolean isAuditing() {
        return auditing;
    }

    public void setAuditing(boolean auditing) {
        this.auditing = auditing;
    }


    public Collection<Comment> getComments() {
        return comments;
    }

    public void setComments(Collection<Comment> comments) {
        this.comments = comments;
    }

    public Collection<Attach> getAttaches()
    {
        return attaches;
    }

    public void setAttaches(Collection<Attach> attaches)
    {
        this.attaches = attaches;
    }

    /**
     * Linear scan that returns true on the first right whose action equals the argument.
     */
    public boolean hasRight(String action) {
        if (getRights() != null) {
            for (TaskProjectRight right : getRights()) {
                if (right.getAction().equals(action)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps a status code to its localized label: unknown codes give an empty string, and status
     * must be non-null. For example, "completed" gives status_completed plus female_ending for a
     * task, status_completed alone for a project, and "inprocess" never takes the ending.
     */
    public static String getStatusText(Context context, String status, boolean isProject) {
        int text = 0;
        // tasks take the feminine ending, projects don't
        boolean femaleEnding = !isProject;
        if (status.equals(STATUS_COMPLETED)) {
            text = R.string.status_completed;
        } else if (status.equals(STATUS_IN_PROGRESS)) {
            text = R.string.status_in_progress;
            femaleEnding = false;
        }
        else if (status.equals(STATUS_ACCEPTED)) {
            text = R.string.status_accepted;
        }
        else if (status.equals(STATUS_OVERDUE)) {
            text = R.string.status_overdue;
        }
        else if (status.equals(STATUS_DONE)) {
            text = R.string.status_done;
        }
        else if (status.equals(STATUS_DELAYED)) {
            text = R.string.status_delayed;
        }
        else if (status.equals(STATUS_FAILED)) {
            text = R.string.status_failed;
        }
        else if (status.equals(STATUS_CANCELLED)) {
            text = R.string.status_cancelled;
        }
        else if (status.equals(STATUS_ASSIGNED)) {
            text = R.string.status_assigned;
        }
        else if (status.equals(STATUS_REJECTED)) {
            text = R.string.status_rejected;
        }

        // Zero is the marker for an unmatched status.
        return text == 0 ? "" : context.getString(text) + (femaleEnding ? context.getString(R.string.female_ending) : "");
    }

    /**
     * With no deadline this returns the cached flag, set from JSON or by setIsOverdue. Otherwise
     * it recomputes and stores the flag: overdue if the deadline has passed, or if the status is
     * "completed" and parentDeadline has passed (&& binds before ||). Example: deadline tomorrow,
     * status completed, parent deadline yesterday gives true.
     */
    public boolean getIsOverdue() {
        if(getDeadline() != null) {
            Date current = new Date(System.currentTimeMillis());
            isOverdue = getDeadline().before(current) || STATUS_COMPLETED.equals(getStatus()) && parentDeadline != null && parentDeadline.before(current);
        }
        return isOverdue;
    }

    /**
     * Overdue items go first to GROUP_DEADLINE_OVERDUE. Otherwise the day of last activity is
     * compared with current: the same day gives GROUP_LASTACT_TODAY, one day earlier gives
     * GROUP_LASTACT_YESTERDAY, and anything else gives GROUP_OTHER. Example: current at 15:00 on
     * day D and last activity at 08:00 on day D-1 both reduce to whole days, so the match with
     * subtractDay gives GROUP_LASTACT_YESTERDAY.
     */
    public int getGroup(Date current)
    {
        int group;
        // Reduced to the day so the equals checks below compare calendar days rather than
        // instants.
        current = Format.getDateOnly(current);

        if(getIsOverdue())
        {
            group = GROUP_DEADLINE_OVERDUE;
        }
        else
        {
            Date lastActivity = Format.getDateOnly(getLastActivity());
            // A null result from getDateOnly lands in GROUP_OTHER.
            if(lastActivity != null && lastActivity.equals(current))
            {
                group = GROUP_LASTACT_TODAY;
            }
            else
            if (lastActivity != null && lastActivity.equals(Format.subtractDay(current)))
            {
                group = GROUP_LASTACT_YESTERDAY;
            }
            else
            {
                group = GROUP_OTHER;
            }
        }

        return group;
    }

    /**
     * Runs super.parseJson first, which fills the id and name that getName relies on at the end.
     */
    @Override
    public void parseJson(JsonNode node) throws ParseException {
        super.parseJson(node);

        setStatement(getString(node, "Statement"));
        setStatus(getString(node, "Status"));
        setDeadline(getDate(node, "Deadline"));
        setDeadlineType(getString(node, "DeadlineType"));

        // Stores the server's value; getIsOverdue recomputes it later when a deadline is present.
        setIsOverdue(getBool(node, "IsOverdue"));

        // Owner, responsible and customer each arrive as nested id/name objects and are flattened
        // into separate id and name columns.
        BaseIdNameModel owner = getBaseIdNameModel(node, "Owner");
        setOwnerId(getModelId(owner));
        setOwnerName(getModelName(owner));

        BaseIdNameModel responsible = getBaseIdNameModel(node, "Responsible");
        setResponsibleId(getModelId(responsible));
        setResponsibleName(getModelName(responsible));

        BaseIdNameModel customer = getBaseIdNameModel(node, "Customer");
        setCustomerId(getModelId(customer));
        setCustomerName(getModelName(customer));

        setFavorite(getBool(node, "Favorite"));
        setTimeCreated(getDate(node, "TimeCreated"));
        setTimeUpdated(getDate(node, "TimeUpdated"));
        setLastActivity(getDate(node, "Activity"));

        // Each element of the Folders array is checked as text; values other than the three folder
        // codes are ignored.
        JsonNode folders = node.get("Folders");
        if(folders != null)
        {
            for(int i = 0; i < folders.size(); i++)
            {
                // Jackson's getTextValue gives null for non-text elements, and the equals checks
                // below then all fail.
                String folder = (folders.get(i).getTextValue());
                if(FOLDER_AUDITING.equals(folder))
                    setAuditing(true);
                else
                if(FOLDER_INCOMING.equals(folder))
                    setIncoming(true);
                else
                if(FOLDER_OUTGOING.equals(folder))
                    setOutgoing(true);
            }
        }



        // attaches
        setAttaches(Comment.parseAttaches(node, null, isProject() ? null : (Task)this, isProject() ? (Project)this : null));


        // getName must be non-null here.
        setSearchableText(getName().toLowerCase());
    }


    /**
     * The deadline goes out as a full date-time under "Deadline" when Format.isTimeSet reports a
     * time of day, or as a date only under "DeadlineDate" otherwise; nothing is sent for it when
     * it is null. Example: a deadline at 14:30 gives "Deadline" as "yyyy-MM-dd 14:30:00".
     */
    @Override
    public ParamsList toPostParamsList(boolean forEdit) {
        ParamsList list = super.toPostParamsList(forEdit);

        if(getDeadline() != null) {
            if (Format.isTimeSet(getDeadline())) {
                addModelValue(list, "Deadline", Format.formatDateTime(getDeadline(), "yyyy-MM-dd HH:mm:ss"));
            } else {
                addModelValue(list, "DeadlineDate", Format.formatDateTime(getDeadline(), "yyyy-MM-dd"));
            }
        }
        addModelValue(list, "DeadlineType", getDeadlineType());
        addModelValue(list, "Responsible", getResponsibleId());
        addModelValue(list, "Customer", getCustomerId());
        addModelValue(list, "Statement", getStatement());

        return list;
    }

    /**
     * Parses one Tag per array element and wraps it in a new link object of tagLinkClass, pointing
     * at this item's id. getId must already be set, so call this after super.parseJson; the array
     * must be non-null.
     */
    protected<T extends BaseTagLink> Collection<T> getLinkedTags(JsonNode linkedTagsArray, Class<T> tagLinkClass) throws ParseException
    {
        Collection<T> tagLinks = new ArrayList<T>();
        for (int i = 0; i < linkedTagsArray.size(); i++) {
            Tag tag = new Tag();
            tag.parseJson(linkedTagsArray.get(i));

            // tagLinkClass must be a concrete subclass that ReflectionHelper can instantiate.
            T tagLink = ReflectionHelper.create(tagLinkClass);
            tagLink.setLinkedTaskOrProjectId(getId());
            tagLink.setTag(tag);

            tagLinks.add(tagLink);
        }
        return tagLinks;
    }

    /**
     * Each element is parsed as a bare BaseIdModel only to read its id, and the Employee in each
     * link carries just that id. The link's parent id comes from getId, so the id must be set
     * first.
     */
    protected<T extends BaseEmployeeLink> List<T> getLinkedEmployees(JsonNode node, Class<T> taskEmployeeLinkClass) throws ParseException {
        List<T> employees = new ArrayList<T>();
        for (Iterator<JsonNode> iterator = node.getElements(); iterator.hasNext(); ) {
            JsonNode nodeEmployee = iterator.next();
            BaseIdModel baseIdModel = new BaseIdModel();
            baseIdModel.parseJson(nodeEmployee);

            T taskEmployee = ReflectionHelper.create(taskEmployeeLinkClass);
            taskEmployee.setLinkedTaskOrProjectId(getId());
            taskEmployee.setEmployee(new Employee(baseIdModel.getId()));

            employees.add(taskEmployee);
        }
        return employees;
    }

    /**
     * Writes one indexed parameter per employee id, for example fieldName "X" with ids 5 and 9
     * gives X[0]=5 and X[1]=9. A null or empty collection sends the bare field name with an empty
     * value.
     */
    protected <T extends BaseEmployeeLink> void addLinkedEmployees(ParamsList list, String fieldName, Collection<T> linkedEmployees) {
        if (linkedEmployees != null && linkedEmployees.size() > 0) {
            int i = 0;
            String employeeName = fieldName + "[%d]";
            for (T taskEmployee : linkedEmployees) {
                // Each link's employee must be non-null.
                list.add(String.format(employeeName, i++), String.valueOf(taskEmployee.getEmployee().getId()));
            }
        } else {
            list.add(fieldName, "");
        }
    }
}
