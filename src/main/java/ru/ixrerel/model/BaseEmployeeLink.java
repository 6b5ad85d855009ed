/*
 * Base for rows that tie an employee to a task or project. Subclasses add the target column and
 * fill it from a bare id.
 */
package ru.ixrerel.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * Links an employee to a task or a project in some role (executor, auditor).
 */
public abstract class BaseEmployeeLink extends BaseIdModel {
    public static final String COLUMN_EMPLOYEE_ID = "employee_id";

    /**
     * A foreign field: only the employee's id is written to employee_id.
     */
    @DatabaseField(columnName = COLUMN_EMPLOYEE_ID, foreign = true)
    private Employee employee;

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    /**
     * Lets shared code set the target from an id without knowing whether it is a task or a
     * project.
     */
    public abstract void setLinkedTaskOrProjectId(int id);
}
