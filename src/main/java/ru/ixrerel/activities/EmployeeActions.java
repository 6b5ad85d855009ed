/*
 * Turns an employee contact value into an action: SMS, dialer, email, Skype chat or call, or the
 * app's photo viewer. Intents go through startIntent, which shows a short toast instead of failing
 * when no installed app can handle them. defaultAction picks the action from a contact card item's
 * type.
 */
package ru.ixrerel.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import ru.ixrerel.R;
import ru.ixrerel.adapters.helper.EmployeeCardItem;

public class EmployeeActions {

	public static void sms(String phone, Context context) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phone, null));
		startIntent(i, context);
	}

	public static void call(String phone, Context context) {
		// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
		Intent i = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
		startIntent(i, context);
	}
	
	public static void showPhoto(String url, Context context) {
		
		// Goes straight to the in-app viewer, not through startIntent.
		ImageViewerActivity.intentActivity(context, url);
	}

	public static void skypeMessage(String skype, Context context) {
		// Opens a chat with this name (skype:name?chat), through an app as skypeCall does.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("skype:" + skype + "?chat"));
		startIntent(i, context);
	}

	public static void skypeCall(String skype, Context context) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromParts("skype", skype, null));
		startIntent(i, context);
	}

	public static void email(String email, Context context) {
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
		startIntent(i, context);
	}

    /**
     * A missing handler becomes a toast, so callers need no exception handling.
     */
    private static void startIntent(Intent i, Context context) {
        try {
            context.startActivity(i);
        } catch(ActivityNotFoundException e) {
            Toast.makeText(context, context.getResources().getString(R.string.error_no_action_client),
                    Toast.LENGTH_SHORT).show();
        }
    }

	public static void defaultAction(EmployeeCardItem item, Context context) {
		// Every phone type dials the number; item types without a case here do nothing.
		switch (item.type) {
		case EMAIL:
			email(item.value, context);
			break;
		case MOBILE_PHONE:
		case WORK_PHONE:
		case HOME_PHONE:
		case ADDITIONAL_PHONE:
		case FAX_PHONE:
		case OTHER_PHONE:
			call(item.value, context);
			break;
		case SKYPE:
			skypeCall(item.value, context);
			break;
		case PHOTO:
			showPhoto(item.value, context);
			break;
		}
	}
}
