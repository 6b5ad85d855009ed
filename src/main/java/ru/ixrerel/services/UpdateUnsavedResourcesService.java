/*
 * A started, unbound service that commits a CreateUnsavedResourcesRequest every 15 seconds, from
 * onCreate until onDestroy. It does so only when the internet is available and ApiProvider is
 * initialized. A Handler created in the constructor, on the looper of the thread that builds the
 * service, runs a Runnable that posts itself again after each run; onDestroy removes it to end the
 * cycle. Exceptions from a run are reported and do not stop the next run.
 */
package ru.ixrerel.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.api.ApiProvider;
import ru.ixrerel.controller.requests.CreateUnsavedResourcesRequest;
import ru.ixrerel.helpers.ErrorReporter;

public class UpdateUnsavedResourcesService extends Service {

    //15 sec
    public static final int PERIODICTY_IN_MILLISECONDS = 15 * 1000;
    private Handler mHandler;
    /**
     * Each run reposts itself only after tryUpdateComments returns, and that method catches all
     * exceptions, so one failure cannot break the chain.
     */
    private Runnable periodicTask = new Runnable() {
        public void run() {

            tryUpdateComments();

            // Repeat the periodic task all over again every N seconds.
            mHandler.postDelayed(periodicTask, PERIODICTY_IN_MILLISECONDS);
        }
    };

    public UpdateUnsavedResourcesService() {
        mHandler = new Handler();
    }

    private void tryUpdateComments() {
        try {
            updateComments(getApplicationContext());
        } catch (Exception ex){
            ErrorReporter.processHandledException(ex);
        }
    }

    private void updateComments(Context context){
        // When either check fails the run is skipped, but the next run is still scheduled.
        if (BaseActivity.isInternetAvailable(context) && ApiProvider.isInitialized()) {
            IxrerelApplication application = (IxrerelApplication) context.getApplicationContext();
            new CreateUnsavedResourcesRequest(application).commit();
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind; the service runs only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        // Start the periodic commands.
        mHandler.postDelayed(periodicTask, PERIODICTY_IN_MILLISECONDS);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Without this removal the Runnable would keep posting itself after the service has
        // stopped.
        mHandler.removeCallbacks(periodicTask);
    }

    /**
     * Starting the service again while it runs does not call onCreate again, so only one timer
     * chain exists.
     */
    public static void startService(Context context)
    {
        Intent serviceIntent = new Intent(context, UpdateUnsavedResourcesService.class);
        context.startService(serviceIntent);
    }

    public static void stopService(Context context)
    {
        Intent serviceIntent = new Intent(context, UpdateUnsavedResourcesService.class);
        context.stopService(serviceIntent);
    }

}
