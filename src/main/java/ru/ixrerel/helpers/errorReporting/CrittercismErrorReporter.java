/*
 * Sends handled errors to Crittercism, but only when Environment reports a release build; in other
 * builds neither init nor logHandledError touches the library.
 */
package ru.ixrerel.helpers.errorReporting;

import android.content.Context;

import com.crittercism.app.Crittercism;

import ru.ixrerel.helpers.Environment;

public class CrittercismErrorReporter implements IErrorReporter {

    private static final String CRITTERCISM_API_KEY = "YOUR_CRITTERCISM_APP_ID";
    private Environment environment;

    public void init(Context context) {
        this.environment = new Environment(context);
        if(environment.isRelease()) {
            Crittercism.init(context, CRITTERCISM_API_KEY);
        }
    }

    /**
     * Requires init to have run first, since environment is only assigned there.
     */
    public void logHandledError(Throwable throwable) {
        if(environment.isRelease()) {
            Crittercism.logHandledException(throwable);
        }
    }
}
