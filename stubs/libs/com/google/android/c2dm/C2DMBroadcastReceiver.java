// Stand-in for the C2DM push client (not served by any registry): takes the push service's
// RECEIVE and REGISTRATION broadcasts and passes them on to the app's C2DMBaseReceiver service,
// which the manifest declares with the same actions.
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setComponent(null);
        service.setPackage(context.getPackageName());
        context.startService(service);
    }
}
