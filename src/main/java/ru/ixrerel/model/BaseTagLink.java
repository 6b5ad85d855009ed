/*
 * Base for rows that tie a tag to a task or project. Subclasses own the target column and read or
 * write it as an int id.
 */
package ru.ixrerel.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * Links a tag to a task or a project.
 */
public abstract class BaseTagLink extends BaseIdModel {
    public static final String COLUMN_TAG_ID = "tag_id";

    @DatabaseField(columnName = COLUMN_TAG_ID, foreign = true)
    private Tag tag;

    public Tag getTag() {
        return tag;
    }

    public void setTag(Tag tag) {
        this.tag = tag;
    }

    public abstract void setLinkedTaskOrProjectId(int id);

    /**
     * Subclasses return 0 when no target is set.
     */
    public abstract int getLinkedTaskOrProjectId();
}
