/*
 * Asks the server to stop push updates while showing the standard progress dialog; subclasses must
 * supply onFinish, and unlike the silent variant it leaves the application's push-enabled flag
 * unchanged.
 */
package ru.ixrerel.controller.requests;

import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.controller.requests.base.ForegroundRequest;

public abstract class UnsubscribeC2dmRequest extends ForegroundRequest<Void>
{
    public UnsubscribeC2dmRequest(BaseActivity activity)
    {
        super(activity);
    }

    @Override
    protected Void doInBackground() throws ApiException
    {
        getApi().unsubscribeC2dm();
        return null;
    }
}
