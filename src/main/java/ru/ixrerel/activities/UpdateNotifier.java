/*
 * Keeps one static set of activity classes that must reload their data: setNeedsUpdating adds
 * classes, needsUpdating checks an activity's runtime class, and markAsUpdated removes it once
 * that activity has refreshed.
 */
package ru.ixrerel.activities;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class UpdateNotifier {
    private static Set<Class> activitiesToBeUpdated = new HashSet<Class>();

    /**
     * Entries are keyed by class, so one call clears the mark for every instance of that activity.
     */
    public static void markAsUpdated(BaseActivity activity) {
        activitiesToBeUpdated.remove(activity.getClass());
    }

    public static void setNeedsUpdating(Class... activities) {
        if(activities != null) {
            if(activitiesToBeUpdated == null) {
                activitiesToBeUpdated = new HashSet<Class>();
            }

            // An empty or null argument list adds nothing.
            if(activities.length > 0)
                Collections.addAll(activitiesToBeUpdated, activities);
        }
    }

    public static boolean needsUpdating(BaseActivity activity) {
        return activitiesToBeUpdated.contains(activity.getClass());
    }
}
