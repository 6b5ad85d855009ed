/*
 * On each broadcast it receives, commits a CreateUnsavedResourcesRequest for the application, but
 * only when the internet is reported available.
 */
package ru.ixrerel.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.controller.requests.CreateUnsavedResourcesRequest;

public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BaseActivity.isInternetAvailable(context)) {
            // The cast needs the application context to be an IxrerelApplication; any other
            // Application type throws ClassCastException.
            IxrerelApplication application = (IxrerelApplication) context.getApplicationContext();
            new CreateUnsavedResourcesRequest(application).commit();
        }
    }
}
