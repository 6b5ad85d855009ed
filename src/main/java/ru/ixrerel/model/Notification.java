/*
 * Holds a notification parsed from server JSON: a subject with id, name and type, an optional
 * content block with its own subject, text and author, and a creation time. parseJson first resets
 * the string fields to "", so absent parts read as empty strings instead of leftovers from an
 * earlier parse. The private Subject helper turns a nested Id/Name/Type object into a small
 * holder, or null when the object is missing. counter has no DatabaseField, so it lives only in
 * memory.
 */
package ru.ixrerel.model;

import com.j256.ormlite.field.DatabaseField;

import java.text.ParseException;
import java.util.Date;

import org.codehaus.jackson.JsonNode;

public class Notification extends BaseIdModel {

    @DatabaseField
    private int subjectId;
    @DatabaseField
    private String subjectName;
    @DatabaseField(columnName = COLUMN_SUBJECT_TYPE)
    private String subjectType;

    @DatabaseField
    private String contentText;
    @DatabaseField
    private int contentSubjectId;
    @DatabaseField
    private String contentSubjectName;
    @DatabaseField
    private String contentSubjectType;

    @DatabaseField
    private int contentAuthorId;
    @DatabaseField
    private String contentAuthorName;
    @DatabaseField
    private Date timeCreated;

    /**
     * This value is not persisted, and parseJson sets it to "".
     */
    private String counter;

    /**
     * These match the default column names ORMLite derives from the field names, so queries can
     * use them.
     */
    public static final String COLUMN_SUBJECT_ID = "subjectId";
    public static final String COLUMN_SUBJECT_TYPE = "subjectType";

    public int getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getSubjectType() {
        return subjectType;
    }

    public void setSubjectType(String subjectType) {
        this.subjectType = subjectType;
    }

    public String getContentText() {
        return contentText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public int getContentSubjectId() {
        return contentSubjectId;
    }

    public void setContentSubjectId(int contentSubjectId) {
        this.contentSubjectId = contentSubjectId;
    }

    public String getContentSubjectName() {
        return contentSubjectName;
    }

    public void setContentSubjectName(String contentSubjectName) {
        this.contentSubjectName = contentSubjectName;
    }

    public String getContentSubjectType() {
        return contentSubjectType;
    }

    public void setContentSubjectType(String contentSubjectType) {
        this.contentSubjectType = contentSubjectType;
    }

    public int getContentAuthorId() {
        return contentAuthorId;
    }

    public void setContentAuthorId(int contentAuthorId) {
        this.contentAuthorId = contentAuthorId;
    }

    public String getContentAuthorName() {
        return contentAuthorName;
    }

    public void setContentAuthorName(String contentAuthorName) {
        this.contentAuthorName = contentAuthorName;
    }

    public Date getTimeCreated() {
        return timeCreated;
    }

    public void setTimeCreated(Date timeCreated) {
        this.timeCreated = timeCreated;
    }

    public String getCounter() {
        return counter;
    }

    public void setCounter(String counter) {
        this.counter = counter;
    }

    @Override
    public void parseJson(JsonNode node) throws ParseException {
        super.parseJson(node);
        // Only strings are reset, so subjectId, contentSubjectId and contentAuthorId keep their
        // earlier values when the matching part is missing.
        setSubjectName("");
        setSubjectType("");
        setContentSubjectName("");
        setContentSubjectType("");
        setContentText("");
        setContentAuthorName("");
        setCounter("");
        // JsonNode.get returns null for a missing key, which makes Subject.parseJson return null
        // and leaves the subject strings as "".
        Subject subject = Subject.parseJson(node.get("Subject"));
        if (subject != null) {
            setSubjectId(subject.id);
            setSubjectName(subject.name);
            setSubjectType(subject.type);
        }
        if (hasKey(node, "Content")) {
            JsonNode contentNode = node.get("Content");
            // Content may be an object or a plain string, and a string goes straight into
            // contentText. Any other node kind leaves contentText as "".
            if (contentNode.isObject()) {
                Subject contentSubject = Subject.parseJson(contentNode.get("Subject"));
                if (contentSubject != null) {
                    setContentSubjectId(contentSubject.id);
                    setContentSubjectName(contentSubject.name);
                    setContentSubjectType(contentSubject.type);
                }
                setContentText(getString(contentNode, "Text"));
                BaseIdNameModel author = getBaseIdNameModel(contentNode, "Author");
                if (author != null) {
                    setContentAuthorId(author.getId());
                    setContentAuthorName(author.getName());
                }
            } else if (contentNode.isTextual()) {
                setContentText(contentNode.getTextValue());
            }
        }
        setTimeCreated(getDate(node, "TimeCreated"));
    }

    /**
     * This holder is used only inside parseJson to carry one nested Id/Name/Type object.
     */
    private static class Subject {

        public int id;

        public String name;

        public String type;

        /**
         * It returns null for a null node. Otherwise it reads Id, Name and Type through the static
         * helpers on BaseModel.
         */
        public static Subject parseJson(JsonNode node) {
            Subject subject;
            if (node != null) {
                subject = new Subject();
                subject.id = BaseModel.getInt(node, "Id");
                subject.name = BaseModel.getString(node, "Name");
                subject.type = BaseModel.getString(node, "Type");
            } else {
                subject = null;
            }
            return subject;
        }

    }

}
