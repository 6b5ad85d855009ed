/*
 * Gives the project side of an employee link. Subclasses define the role, and the project_id
 * column is set from a bare id.
 */
package ru.ixrerel.model;

import com.j256.ormlite.field.DatabaseField;

/** Связь сотрудника с проектом */
public abstract class ProjectEmployeeLink extends BaseEmployeeLink {

    @DatabaseField(columnName = "project_id", foreign = true)
    private Project project;

    public void setProject(Project project) {
        this.project = project;
    }

    @Override
    public void setLinkedTaskOrProjectId(int id) {
        // A stub project holding only the id is enough, since the foreign column stores just the
        // id.
        project = new Project(id);
    }
}
