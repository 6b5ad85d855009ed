/*
 * Contract for error reporters: set up once with a Context, then log handled throwables.
 */
package ru.ixrerel.helpers.errorReporting;

import android.content.Context;

public interface IErrorReporter {
   public void init(Context context);
   public void logHandledError(Throwable exception);
}
