/*
 * Defines a name-only row type that adds just constructors to BaseIdNameModel.
 */
package ru.ixrerel.model;

/**
 * A named mark kept in the database, such as "completed_loaded"; the name is the flag.
 */
public class Flag extends BaseIdNameModel {

    public Flag() {
    }

    public Flag(String name) {
        super(name);
    }
}
