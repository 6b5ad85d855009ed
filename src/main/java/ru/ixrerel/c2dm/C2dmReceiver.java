package ru.ixrerel.c2dm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.controller.requests.ProcessNotificationRequest;
import ru.ixrerel.controller.requests.SubscribeForC2dmSilentRequestSilent;

public class C2dmReceiver extends C2DMBaseReceiver {
    private static String TAG = "Ixrerel.C2dmReceiver";

    public C2dmReceiver() {
        super("YOUR_SENDER_ID");
    }

    /**
     * Called after a registration intent is received, passes the registration
     * ID assigned by C2DM to that device/application pair as parameter.
     * Typically, you should send the regid to your server so it can use it to
     * send messages to this device.
     * @param context Context
     * @param regId String
     */
    @Override
    public void onRegistered(Context context, String regId) {
        Log.i(TAG, "onRegistrered - registration ID: " + regId);
        // The server subscription happens only when both autologin and C2DM are enabled. Otherwise
        // the registration ID is only logged and goes nowhere.
        if (getApp().getAutologin() && getApp().getC2dmEnabled())
            new SubscribeForC2dmSilentRequestSilent(getApp(), regId).commit();
    }

    /**
     {@inheritDoc}
     */
    @Override
    public void onUnregistered(Context context) {
        Log.i(TAG, "onUnregistered");
    }

    /**
     * Called when registration or unregistration fails.
     * @param context Context
     * @param errorId String
     */
    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "onError - errorId: \"" + errorId + "\"");
    }

    @Override
    protected void onMessage(Context context, Intent receiveIntent) {
        // The push payload is handed over as the raw extras bundle. ProcessNotificationRequest
        // alone decides how the message is interpreted.
        new ProcessNotificationRequest(getApp(), receiveIntent.getExtras()).commit();
    }

    /**
     * The cast assumes the application class declared for this app is IxrerelApplication.
     */
    private IxrerelApplication getApp() {
        return (IxrerelApplication)getApplication();
    }
}
