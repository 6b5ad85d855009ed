/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package ru.ixrerel;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ru.ixrerel.permission.C2D_MESSAGE";
    }
}
