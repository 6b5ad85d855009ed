/*
 * Ties each gender to the lowercase string the server uses, exposed through toString.
 */
package ru.ixrerel.model;

public enum Gender {
    MALE("male"),
    FEMALE("female");

    private final String value;

    Gender(String value) {
        this.value = value;
    }

    /**
     * The value the server sends and takes, e.g. "male".
     */
    public String toString() {
        return value;
    }
}
