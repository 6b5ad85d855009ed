/*
 * Ties a tag to a project through project_id, written and read as a plain id.
 */
package ru.ixrerel.model;

import com.j256.ormlite.field.DatabaseField;

/** Тег проекта */
public class ProjectTag extends BaseTagLink {

    @DatabaseField(columnName = "project_id", foreign = true)
    private Project project;

    @Override
    public void setLinkedTaskOrProjectId(int id) {
        project = new Project(id);
    }

    @Override
    public int getLinkedTaskOrProjectId() {
        // Returns 0 when no project is linked, so callers get an int instead of a null check.
        return project == null ? 0 : project.getId();
    }
}
