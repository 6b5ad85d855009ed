/*
 * A variant of the task reload that turns progress display off in its constructor. It handles API
 * errors by hiding progress and reporting the error on the UI thread.
 */
package ru.ixrerel.controller.requests;

import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.helpers.ErrorReporter;

public abstract class LoadTasksRequestSilent extends LoadTasksRequest {
        public LoadTasksRequestSilent(BaseActivity activity) {
            super(activity);
            setShowProgress(false);
        }

        @Override
        protected void handleException(final ApiException e) {
            // hideProgress and the error report are posted to the UI thread rather than called
            // from the thread that raised the exception.
            postToUi(new Runnable() {
                public void run() {
                    hideProgress();
                    ErrorReporter.processHandledException(e);
                }
            });
        }
    }
