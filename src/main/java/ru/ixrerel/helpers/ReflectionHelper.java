/*
 * Wraps reflective creation so callers get an unchecked exception instead of the two checked ones.
 */
package ru.ixrerel.helpers;

public class ReflectionHelper {

    /**
     * Creates an object through the class's public no-argument constructor. A class without one
     * throws IllegalArgumentException.
     */
    public static <T> T create(Class<T> c) {
        try {
            return c.newInstance();
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
