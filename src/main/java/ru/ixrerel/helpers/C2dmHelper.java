/*
 * Subscribes the application for push updates. A stored registration id with notification version
 * 1 is sent to the server; otherwise the device registers again with the sender id and the version
 * is recorded.
 */
package ru.ixrerel.helpers;

import com.google.android.c2dm.C2DMessaging;

import ru.ixrerel.Constants;
import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.controller.requests.SubscribeForC2dmSilentRequestSilent;

public class C2dmHelper {
	public static void subscribeForC2dmUpdates(IxrerelApplication app) {
		String regId = C2DMessaging.getRegistrationId(app);
		int versionNotif = C2DMessaging.getVersionNotifications(app);
		if (regId != null && regId.length() > 0 && versionNotif == 1) {
			new SubscribeForC2dmSilentRequestSilent(app, regId).commit();
		} else {
			C2DMessaging.register(app, Constants.C2DM_SENDER_ID);
			C2DMessaging.setVersionNotifications(app);
		}
	}
}
