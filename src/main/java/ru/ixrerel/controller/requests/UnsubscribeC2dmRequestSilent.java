/*
 * Stops push updates from a background request without any UI and, only if the server call returns
 * without throwing, clears the application's push-enabled flag.
 */
package ru.ixrerel.controller.requests;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.controller.requests.base.BackgroundRequest;

public class UnsubscribeC2dmRequestSilent extends BackgroundRequest<Void>
{
    public UnsubscribeC2dmRequestSilent(IxrerelApplication app)
    {
        super(app);
    }

    @Override
    protected Void doInBackground() throws ApiException
    {
        getApi().unsubscribeC2dm();
        getApp().setC2dmEnabled(false);

        return null;
    }
}
