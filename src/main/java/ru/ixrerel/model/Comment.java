/*
 * Holds one comment row stored through ORMLite and exchanged with the server as JSON and POST
 * parameters. parseJson fills the fields from a JSON node. It points the comment at a Task or a
 * Project stub through setSubject, builds Attach children that refer back to this comment and its
 * subject, and finally derives a lower-cased searchableText. toPostParamsList goes the other way:
 * it adds the subject, the text and work fields, and one name parameter per attachment URI.
 * Attachment URIs live in one string joined with DIVIDER, so getAttachUris and setAttachUris must
 * agree on that separator.
 */
package ru.ixrerel.model;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonNode;

import ru.ixrerel.api.utils.ISelector;
import ru.ixrerel.helpers.CollectionUtils;

public class Comment extends BaseIdModel {

    public static final String COLUMN_TASK_ID = "task_id";
    public static final String COLUMN_UNREAD = "unread";
    public static final String COLUMN_PROJECT_ID = "project_id";
    public static final String COLUMN_UNSAVED = "unsaved";

    @DatabaseField
    private String text;

    @DatabaseField
    private int work;

    @DatabaseField
    private Date workDate;

    @DatabaseField
    private Date timeCreated;

    @DatabaseField
    private String authorName;

    @DatabaseField
    private String avatar;

    @DatabaseField
    private String subjectType;

    @DatabaseField
    private int subjectId;

    /**
     * ORMLite fills this foreign collection on read, while parseJson replaces it with a plain list
     * built by parseAttaches.
     */
    @ForeignCollectionField
    private Collection<Attach> attaches;

    @DatabaseField(columnName = COLUMN_UNREAD)
    private boolean unread;

    @DatabaseField(columnName = COLUMN_UNSAVED)
    private boolean unsaved;

    @DatabaseField
    private int authorId;

    /**
     * All attachment URIs are kept in this single column, joined with DIVIDER, and they round-trip
     * only if no URI's text contains that divider.
     */
    @DatabaseField
    private String attachUris;

    @DatabaseField(columnName = "favorite")
    private boolean favorite;

    /**
     * Only one of task and project is assigned by setSubject, and the other keeps whatever it held
     * before.
     */
    @DatabaseField(columnName = COLUMN_TASK_ID, foreign = true)
    private Task task;

    @DatabaseField(columnName = COLUMN_PROJECT_ID, foreign = true)
    private Project project;

    private static final String DIVIDER = "__@@__";

    /**
     * parseJson sets this to a lower-cased copy of text, so lower-cased search input can match it
     * without regard to case.
     */
    @DatabaseField(columnName = "searchableText")
    private String searchableText;


    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getWork() {
        return work;
    }

    public void setWork(int work) {
        this.work = work;
    }

    public Date getWorkDate() {
        return workDate;
    }

    public void setWorkDate(Date workDate) {
        this.workDate = workDate;
    }

    public Date getTimeCreated() {
        return timeCreated;
    }

    public void setTimeCreated(Date timeCreated) {
        this.timeCreated = timeCreated;
    }

    public int getAuthorId() {
        return authorId;
    }

    public void setAuthorId(int authorId) {
        this.authorId = authorId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public String getSubjectType() {
        return subjectType;
    }

    public void setSubjectType(String subjectType) {
        this.subjectType = subjectType;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public Collection<Attach> getAttaches() {
        return attaches;
    }

    public void setAttaches(Collection<Attach> attaches) {
        this.attaches = attaches;
    }

    /**
     * This compares with the literal "task", so a null or unknown subject type gives false here
     * and in isSubjectProject.
     */
    public boolean isSubjectTask() {
        return "task".equals(getSubjectType());
    }

    public boolean isSubjectProject() {
        return "project".equals(getSubjectType());
    }

    public List<Uri> getAttachUris() {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (attachUris != null && attachUris.trim().length() > 0) {
            String[] parts = attachUris.split(DIVIDER);
            for (String part : parts) {
                uris.add(Uri.parse(part));
            }
        }
        return uris;
    }

    /**
     * Each URI is turned into text with toString and joined with DIVIDER, matching the split done
     * in getAttachUris.
     */
    public void setAttachUris(List<Uri> attachUris) {
        this.attachUris = CollectionUtils.mapAndJoin(attachUris, DIVIDER, new ISelector<Uri, String>() {
            @Override
            public String get(Uri uri) {
                return uri.toString();
            }
        });
    }

    /**
     * Any type other than "task", including null, gets a Project stub. A stub carries only the id,
     * which is all ORMLite needs to write the foreign key column.
     */
    public void setSubject(String subjectType, int subjectId) {
        setSubjectType(subjectType);
        setSubjectId(subjectId);
        // setSubjectType must run first, because isSubjectTask reads the type just set.
        if (isSubjectTask()) {
            setTask(new Task(subjectId));
        } else {
            setProject(new Project(subjectId));
        }
    }

    public String getSearchableText() {
        return searchableText;
    }

    public void setSearchableText(String searchableText) {
        this.searchableText = searchableText;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    @Override
    public ParamsList toPostParamsList(boolean includeId) {
        ParamsList params = super.toPostParamsList(includeId);
        params.add("SubjectId", String.valueOf(getSubjectId()));
        params.add("SubjectType", getSubjectType());
        addModelValue(params, "Text", getText());
        addModelValue(params, "Work", getWork());
        addModelValue(params, "WorkDate", getWorkDate());
        if (getAttachUris() != null) {
            int i = 0;
            for (Uri uri : getAttachUris()) {
                String name = getNameFromUri(uri);
                params.add(String.format("Model[Attaches][%d][Name]", i++), name);
            }
        }
        return params;
    }

    /**
     * The name is the last segment of the URI path taken through File.getName, so a path of
     * /dir/photo.jpg yields photo.jpg.
     */
    public static String getNameFromUri(Uri uri) {
        return new File(uri.getPath()).getName();
    }

    @Override
    public void parseJson(JsonNode node) throws ParseException {
        super.parseJson(node);
        setText(getString(node, "Text"));
        setWork(getInt(node, "Work"));
        setWorkDate(getDate(node, "WorkDate"));
        setTimeCreated(getDate(node, "TimeCreated"));
        BaseIdNameModel author = getBaseIdNameModel(node, "Author");
        setAuthorId(getModelId(author));
        setAuthorName(getModelName(author));
        setAvatar(getString(node, "Avatar"));
        setSubject(getString(node, "SubjectType"), getInt(node, "SubjectId"));
        // IsFavorite is applied only when the key exists, so a missing key keeps the current
        // value, whereas IsUnread is always assigned.
        if (hasKey(node, "IsFavorite")) {
            setFavorite(getBool(node, "IsFavorite"));
        }
        setAttaches(parseAttaches(node, this, getTask(), getProject()));
        setUnread(getBool(node, "IsUnread"));
        setSearchableText(getText().toLowerCase());
    }

    /**
     * The result is never null and is empty when the Attaches key is missing. Each item is parsed
     * and then linked to the given comment, task and project. A ParseException from any item stops
     * the loop and propagates, so no partial list is returned.
     */
    public static List<Attach> parseAttaches(JsonNode node, Comment comment, Task task, Project project)
            throws ParseException {
        List<Attach> list;
        if (hasKey(node, "Attaches")) {
            JsonNode node_ = node.get("Attaches");
            Attach attach;
            list = new ArrayList<Attach>();
            for (int i = 0; i < node_.size(); i++) {
                attach = new Attach();
                attach.parseJson(node_.get(i));
                attach.setComment(comment);
                attach.setTask(task);
                attach.setProject(project);
                list.add(attach);
            }
        } else {
            list = new ArrayList<Attach>();
        }
        return list;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }
}
