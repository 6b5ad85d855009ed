// Stand-in for the C2DM push client (not served by any registry; the push service itself can't be
// reached here). register() plays the push service's part: it makes a registration id and hands it
// to the app's C2DM service the way the service's REGISTRATION broadcast would.
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class C2DMessaging {
    static final String PREFERENCES = "com.google.android.c2dm";
    private static final String REGISTRATION_ID = "dm_registration";
    private static final String VERSION_NOTIFICATIONS = "version_notifications";
    /** The notification format this client understands. */
    private static final int CURRENT_VERSION_NOTIFICATIONS = 1;

    public static void register(Context context, String senderId) {
        Intent registration = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT);
        registration.setPackage(context.getPackageName());
        registration.putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, senderId + ":" + UUID.randomUUID());
        context.sendBroadcast(registration);
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(REGISTRATION_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        prefs(context).edit().putString(REGISTRATION_ID, registrationId).commit();
    }

    public static int getVersionNotifications(Context context) {
        return prefs(context).getInt(VERSION_NOTIFICATIONS, 0);
    }

    public static void setVersionNotifications(Context context) {
        prefs(context).edit().putInt(VERSION_NOTIFICATIONS, CURRENT_VERSION_NOTIFICATIONS).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
