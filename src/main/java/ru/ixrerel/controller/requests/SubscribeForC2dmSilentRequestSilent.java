/*
 * Registers a push registration id with the server on a background request and, once the call
 * returns without throwing, records in the application that push updates are on.
 */
package ru.ixrerel.controller.requests;

import android.util.Log;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.controller.requests.base.BackgroundRequest;

public class SubscribeForC2dmSilentRequestSilent extends BackgroundRequest<Void>
{
    private String registrationId;

    public SubscribeForC2dmSilentRequestSilent(IxrerelApplication app, String registrationId)
    {
        super(app);

        // Adds the prefix only when it is absent: "abc" becomes "GCM:abc", while "GCM:abc" is kept
        // as it is.
        this.registrationId = registrationId.contains("GCM:") ? registrationId : "GCM:" + registrationId;
        Log.d("777", "regId received");
    }

    @Override
    protected Void doInBackground() throws ApiException
    {
        getApi().subscribeForC2dmUpdates(registrationId);
        getApp().setC2dmEnabled(true);


        return null;
    }
}
