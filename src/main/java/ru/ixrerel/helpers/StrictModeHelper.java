/*
 * Lifts all StrictMode thread checks, for code that must touch disk or network on its thread.
 */
package ru.ixrerel.helpers;

import android.os.StrictMode;

public class StrictModeHelper {

    /**
     * Allows everything on the calling thread, network and disk access included.
     */
    public static void setPermitAllPolicy() {
        // The policy affects only the thread that calls this method.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }
}
