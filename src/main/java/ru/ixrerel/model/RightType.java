/*
 * Lists two rights, each with a fixed index returned by toInt: CREATE_PROJECT is 0 and
 * CREATE_EMPLOYEE is 1.
 */
package ru.ixrerel.model;

public enum  RightType {
    CREATE_PROJECT(0),
    CREATE_EMPLOYEE(1);

    private final int index;

    RightType(int number) {
        index = number;
    }

    public int toInt() {
        return index;
    }
}
