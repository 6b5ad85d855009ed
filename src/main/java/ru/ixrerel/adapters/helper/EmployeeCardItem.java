/*
 * Holds one labeled row of an employee card: a name, a value and a Type that tells what kind of
 * entry it is.
 */
package ru.ixrerel.adapters.helper;

public class EmployeeCardItem {
    public final String name;
    public final String value;
    public final Type type;
    /**
     * These two flags are mutable, unlike the final fields.
     */
    public boolean ellipsizedAboutMe;
    public boolean expanded;

    public EmployeeCardItem(String name, String value, Type type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    /**
     * For rows of a given type whose name and value are both empty.
     */
    public EmployeeCardItem(Type type) {
        this("", "", type);
    }

    public enum Type {
        HOME_PHONE,
        WORK_PHONE,
        MOBILE_PHONE,
        FAX_PHONE,
        ADDITIONAL_PHONE,
        OTHER_PHONE,
        EMAIL,
        SKYPE,
        PHOTO,
        ABOUT_ME,
        OTHER,
        CHIEFS,
        SUBORDINATES,
        COORDINATORS
    }

}
