/*
 * Writes handled errors to the Android log at error level; it needs no setup, so init is empty.
 */
package ru.ixrerel.helpers.errorReporting;

import android.content.Context;
import android.util.Log;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.helpers.ErrorReporter;

public class LogErrorReporter implements IErrorReporter {

    private static final String TAG = IxrerelApplication.composeTag(ErrorReporter.class.getSimpleName());

    public void init(Context context) {

    }

    public void logHandledError(Throwable exception) {
        // The message is empty; the throwable's stack trace carries the detail.
        Log.e(TAG, "", exception);
    }
}
