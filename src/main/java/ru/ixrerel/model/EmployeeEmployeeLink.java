/*
 * Stores a typed link between two Employee rows for ORMLite, with employee and parentEmployee as
 * foreign keys in the columns named by the constants. linkType is a free string, and nothing here
 * checks it against the LINK_ values.
 */
package ru.ixrerel.model;

import com.j256.ormlite.field.DatabaseField;

public class EmployeeEmployeeLink extends BaseIdModel {
    public static final String COLUMN_EMPLOYEE_ID = "employee_id";
    public static final String COLUMN_PARENT_EMPLOYEE_ID = "parentEmployee_id";
    public static final String COLUMN_LINK_TYPE = "linkType";

    @DatabaseField(columnName = COLUMN_LINK_TYPE)
    private String linkType;

    @DatabaseField(columnName = COLUMN_PARENT_EMPLOYEE_ID, foreign = true)
    private Employee parentEmployee;

    @DatabaseField(columnName = COLUMN_EMPLOYEE_ID, foreign = true)
    private Employee employee;

    /**
     * These values are meant for linkType, but setLinkType accepts any string.
     */
    public static final String LINK_SUBORDINATE = "subordinate";
    public static final String LINK_COORDINATOR = "coordinator";
    public static final String LINK_CHIEF = "chief";

    public Employee getParentEmployee() {
        return parentEmployee;
    }

    public void setParentEmployee(Employee parentEmployee) {
        this.parentEmployee = parentEmployee;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public String getLinkType() {
        return linkType;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }
}
