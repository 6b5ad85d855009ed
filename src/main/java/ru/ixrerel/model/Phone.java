/*
 * Maps one phone row owned by an employee. The number and type string come from JSON or from the
 * constructor. Employee.parseJson and EmployeeDaoHelper set the owning employee, which this
 * class's parseJson never does.
 */
package ru.ixrerel.model;

import com.j256.ormlite.field.DatabaseField;

import java.text.ParseException;

import org.codehaus.jackson.JsonNode;

/**
 * An employee's phone number. The type is a PhoneType value, e.g. "mobile".
 */
public class Phone extends BaseIdModel {
    public static final String COLUMN_EMPLOYEE_ID = "employee_id";

    @DatabaseField
    private String phone;

    @DatabaseField
    private String phoneType;

    @DatabaseField(columnName = COLUMN_EMPLOYEE_ID, foreign = true)
    private Employee employee;

    public Phone() {
    }

    public Phone(String phone, PhoneType type) {
        this.phone = phone;
        // Stored as the enum's string, which is what Employee.getPhoneByType compares against.
        this.phoneType = type.toString();
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    @Override
    public void parseJson(JsonNode json) throws ParseException {
        super.parseJson(json);
        phone = getString(json, "Number");
        phoneType = getString(json, "Type");
    }
}
