// Stand-in for the Crittercism crash-reporting agent: no reporting service can be reached here,
// so it only logs what would have been reported.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {
    private static final String TAG = "Crittercism";

    public static void init(Context context, String appId) {
        Log.i(TAG, "init for " + context.getPackageName());
    }

    public static void logHandledException(Throwable throwable) {
        Log.w(TAG, "handled exception", throwable);
    }
}
