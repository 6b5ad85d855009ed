/*
 * Base for requests that run without an activity: failures go straight to ErrorReporter with the
 * application context, and the result is ignored unless a subclass overrides onPostExecute.
 */
package ru.ixrerel.controller.requests.base;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.helpers.ErrorReporter;

public abstract class BackgroundRequest<TResult> extends Request<TResult>
{
    protected BackgroundRequest(IxrerelApplication app)
    {
        super(app);
    }

    @Override
    protected void handleException(ApiException e)
    {
        ErrorReporter.processException(getApp(), e);
    }
}
