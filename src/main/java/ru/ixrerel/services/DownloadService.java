/*
 * Handles download requests on the IntentService worker thread, one intent at a time. Each intent
 * carries a host and a relative URL in its extras, which are handed to Downloader.downloadFile; an
 * ApiException from it is reported, not rethrown.
 */
package ru.ixrerel.services;

import android.app.IntentService;
import android.content.Intent;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.helpers.ErrorReporter;

public class DownloadService extends IntentService {

    /**
     * Extra keys that callers put on the intent for the relative URL and the host.
     */
    public static final String RELATIVE_URL = "RELATIVE_URL";
    public static final String HOST = "HOST";
    protected final String TAG = IxrerelApplication.composeTag(this);


    public DownloadService() {
        super("IxrerelDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String relativeUrl = intent.getStringExtra(RELATIVE_URL);
        String host = intent.getStringExtra(HOST);

        try {
            Downloader.downloadFile((IxrerelApplication) getApplication(), relativeUrl, host);
        } catch (ApiException e) {
            ErrorReporter.processHandledException(e);
        }
    }

}
