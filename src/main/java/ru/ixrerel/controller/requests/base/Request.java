/*
 * Common life cycle for queued server requests. run() obtains a reference-counted database helper,
 * calls doInBackground, and then either passes the result to onPostExecute or passes an
 * ApiException to handleException, releasing the helper in every case. commit() hands the request
 * to RequestController, and updateCurrentActivity sends a broadcast that open activities use to
 * refresh.
 */
package ru.ixrerel.controller.requests.base;

import android.content.Intent;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.net.UnknownHostException;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.api.ApiProvider;
import ru.ixrerel.api.IxrerelApi;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.controller.RequestController;
import ru.ixrerel.storage.DatabaseHelper;

public abstract class Request<TResult> implements Runnable
{
    private final IxrerelApplication app;
    /**
     * Shared by all requests: only the first ApiException caused by UnknownHostException is passed
     * on as it is; nothing in this class resets the flag.
     */
    protected static boolean isShowedCheckConnectionError = false;

    // this object is available in background thread

    private DatabaseHelper databaseHelper;

    /**
     * Uses the simple class name from IxrerelApplication, not getName(), so for anonymous
     * subclasses the tag comes from the runtime class.
     */
    protected final String TAG = IxrerelApplication.composeTag(this);
    
    protected Request(IxrerelApplication app)
    {
        this.app = app;
    }

    protected abstract TResult doInBackground() throws ApiException;

    protected void onPostExecute(TResult result)
    {
        
    }

    protected abstract void handleException(ApiException e);

    public IxrerelApplication getApp()
    {
        return app;
    }

    /**
     * Non-null only while run() is executing; before and after it, this returns null.
     */
    public DatabaseHelper getHelper()
    {
        return databaseHelper;
    }
    
    private String requestName;

    protected IxrerelApi getApi() throws ApiException
    {
        return ApiProvider.get(app);
    }

    public void run()
    {
        // вытаскиваем helper с подсчетом ссылок
        databaseHelper = OpenHelperManager.getHelper(getApp(), DatabaseHelper.class);

        try
        {
            final TResult result;
            try
            {
                result = doInBackground();
            }
            catch (ApiException e)
            {
                if (UnknownHostException.class.isInstance(e.getCause()))
                {
                    if(!isShowedCheckConnectionError) {
                        isShowedCheckConnectionError = true;
                        handleException(e);
                        return;
                    } else {
                        // Later connection failures get a fresh ApiException without the host
                        // cause, so they reach handleException in a different form from the first
                        // one.
                        handleException(new ApiException());
                        return;
                    }
                }
                handleException(e);
                return;
            }
            // Skipped when an ApiException was handled, because each catch branch returns.
            onPostExecute(result);
        }
        finally
        {
            // освобождаем helper
            if (databaseHelper != null)
            {
                OpenHelperManager.releaseHelper();
                // Cleared so getHelper() no longer hands out a released helper.
                databaseHelper = null;
            }
        }
    }

    public void commit()
    {
        RequestController.INSTANCE.addRequest(this);
    }

    protected void updateCurrentActivity()
    {
        updateCurrentActivity(false);
    }

    protected void updateCurrentActivity(boolean onlyIfMarkedAsNeedsUpdating)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BaseActivity.UPDATE_BROADCAST_ACTION);
        // Anonymous subclasses send an empty sender name here, since getSimpleName() is used
        // directly rather than getName().
        broadcast.putExtra("Sender", this.getClass().getSimpleName());
        broadcast.putExtra(BaseActivity.UPDATE_ONLY_IF_MARKED_AS_NEEDS_UPDATING, onlyIfMarkedAsNeedsUpdating);
        getApp().sendBroadcast(broadcast);
    }

    public String getName()
    {
        // Computed once and cached; an empty name is recomputed on the next call.
        if (requestName == null || requestName.length() == 0)
            requestName = getClassName();
        return requestName;
    }

    protected String getClassName()
    {
        Class<?> requestClass = getClass();

        // анонимные подклассы имеют пустое имя - поднимаемся к именованному предку
        while (requestClass != null && requestClass.getSimpleName().length() == 0)
            requestClass = requestClass.getSuperclass();

        // For an anonymous subclass of TaskActionRequest this returns TaskActionRequest; the walk
        // stops at Object at the latest, whose simple name is not empty.
        return requestClass.getSimpleName();
    }
}
