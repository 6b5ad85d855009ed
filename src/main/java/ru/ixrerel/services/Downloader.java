/*
 * Downloads a file over HTTPS into the public Downloads directory and shows its progress in a
 * status-bar notification. downloadFile builds the URL, returns early if the application already
 * lists it as downloading, and starts an AsyncTask. onPreExecute registers the URL and posts the
 * notification, doInBackground streams the body to disk and publishes progress, and onPostExecute
 * unregisters the URL and turns the notification into an error or an open-file entry. Fields on
 * the task carry the outcome from the background thread to onPostExecute, and each download takes
 * its own notification id from a shared counter.
 */
package ru.ixrerel.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.R;
import ru.ixrerel.api.ApiProvider;
import ru.ixrerel.api.IxrerelApi;
import ru.ixrerel.api.exception.ApiBadHttpStatus;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.helpers.ErrorReporter;

public class Downloader {

    /**
     * Notification ids start at 10000 and grow by one per download, so each download posts under
     * its own id.
     */
    private static int nextId = 10000;
    /**
     * Resolved once when the class loads; files are saved directly in this directory under the
     * last segment of their URL path.
     */
    private static File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    private static final String TAG = IxrerelApplication.composeTag(Downloader.class.getSimpleName());

    /**
     * Returns once the task is started; failures during the transfer appear in the notification
     * and are not thrown to the caller.
     */
    public static void downloadFile(final IxrerelApplication app, final String relativeUrl, String host) throws ApiException {
        final String fullUrl = "https://" + host + relativeUrl;
        // The URL is only registered later, in onPreExecute, and the application's list is what
        // stops the same URL from downloading twice at once.
        if (app.isDownloading(fullUrl)) return;

        Log.d(TAG, "Downloading uri = " + fullUrl);

        Uri uri = Uri.parse(fullUrl);
        // With the URL above, fileName is "a.pdf" and localPath is the Downloads path plus
        // "/a.pdf"; an existing file of that name is overwritten by FileOutputStream.
        final String fileName = uri.getLastPathSegment();
        final String localPath = downloadsDir.getPath() + "/" + fileName;

        final int id = getNextId();

        final IxrerelApi api = ApiProvider.get(app);

        //noinspection unchecked
        new AsyncTask<Void, Long, String>() {
            private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // error holds a user-facing message for a refused target or a redirect, and ex holds
            // an I/O or HTTP status failure; onPostExecute checks error first, then ex.
            private String error;
            private Notification notification;
            private Exception ex;

            private void createProgressNotification() {
                String tickerText = getDownloadingStatus(app, fileName);
                Intent pendingIntent = new Intent("");
                // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and replaces its
                // extras instead of creating a new one.
                PendingIntent contentIntent = PendingIntent.getBroadcast(app, 0, pendingIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                notification = new Notification(android.R.drawable.stat_sys_download, tickerText, System.currentTimeMillis());
                // Ongoing, and sounding only once, while the download runs. onPostExecute clears
                // both flags and sets auto-cancel.
                notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
                notification.contentView = new RemoteViews(app.getPackageName(), R.layout.download_progress);
                notification.contentIntent = contentIntent;
                notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                // Posts the notification at once at 0 percent with the ticker text as its status;
                // icon id 0 keeps the drawable given to the constructor.
                updateNotification(0, tickerText, 0);
            }

            // A null text or a non-positive iconId keeps the current text or icon. Each call
            // re-posts under this download's id, which replaces the earlier notification.
            private void updateNotification(int percent, String text, int iconId) {
                // The bar's maximum is 100, so percent is read on a 0 to 100 scale; false makes
                // the bar determinate.
                notification.contentView.setProgressBar(R.id.status_progress, 100, percent, false);
                if (text != null) {
                    notification.contentView.setTextViewText(R.id.status_text, text);
                    notification.tickerText = text;
                }
                if (iconId > 0) {
                    notification.contentView.setImageViewResource(R.id.status_icon, iconId);
                    notification.icon = iconId;
                }
                notificationManager.notify(id, notification);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Registered on the main thread before doInBackground runs, so later downloadFile
                // calls for this URL return early until onPostExecute removes it.
                app.addDownloadingFile(fullUrl);
                createProgressNotification();
            }

            @Override
            protected void onPostExecute(String filePath) {
                super.onPostExecute(filePath);

                // Removed whatever the outcome, so a failed URL can be downloaded again.
                app.removeDownloadingFile(fullUrl);

                // Auto-cancel lets a tap dismiss the finished notification.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.flags &= ~(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE); // clear flag

                // error cases were already logged in doInBackground and are shown as they are; ex
                // is also reported to ErrorReporter under a generic message.
                if (error != null) {
                    updateNotification(0, error, android.R.drawable.stat_notify_error);
                } else if (ex != null) {
                    String txt = app.getString(R.string.download_error);
                    ErrorReporter.processException(app, ex, txt);
                    updateNotification(0, txt, android.R.drawable.stat_notify_error);
                } else {
                    // filePath is localPath here; the intent opens it with a MIME type taken from
                    // its extension.
                    Intent intent = getFileOpenIntent(filePath);
                    PendingIntent contentIntent = PendingIntent.getActivity(app, 0,
                            intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    String txt = app.getString(R.string.download_finished) + " " + fileName;
                    notification.icon = android.R.drawable.stat_sys_download_done;
                    notification.contentIntent = contentIntent;

                    updateNotification(100, txt, notification.icon);
                }
            }

            @Override
            protected void onProgressUpdate(Long... progress) {
                super.onProgressUpdate(progress);

                // progress[0] is the number of bytes written so far; progress[1] is the
                // Content-Length, or -1 when it is unknown.
                long total = progress[0];
                long lengthOfFile = progress[1];
                String text = null;
                // Without a Content-Length (-1) the size shown is the amount downloaded so far.
                if (total == 0 || lengthOfFile <= 0) {
                    // On the first update with a known length the full size is shown. Example:
                    // 2,500,000 bytes gives 2441 KB; a size under 1024 bytes is shown in bytes
                    // instead.
                    long currentSize = lengthOfFile <= 0 ? total : lengthOfFile;
                    long currentSizeK = currentSize / 1024;
                    text = getDownloadingStatus(app, fileName);
                    String size = (currentSizeK < 1) ? String.format(" (%d %s)", currentSize, app.getString(R.string.bytes)) : String.format(" (%d %s)", currentSizeK, app.getString(R.string.kilobytes));
                    text += size;
                }

                // Integer division: 1,000,000 of 4,000,000 bytes gives 25. An unknown length shows
                // 0, and a null text keeps the status text already displayed.
                int percent = lengthOfFile <= 0 ? 0 : (int) ((total * 100) / lengthOfFile);
                updateNotification(percent, text, 0);
            }

            @Override
            protected String doInBackground(Void... params) {

                // The mkdirs result is ignored; if the directory is missing, the FileOutputStream
                // below throws, and that failure ends up in ex.
                if (!downloadsDir.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    downloadsDir.mkdirs();
                }

                InputStream input = null;
                OutputStream output = null;

                try {
                    // Canonical paths resolve ".." and symbolic links, so a file name that points
                    // outside the Downloads directory is refused before any network request is
                    // made.
                    if (!isInsideDir(downloadsDir, new File(localPath))) {
                        Log.e(TAG, String.format("Download target %s is outside of %s", localPath, downloadsDir.getPath()));
                        error = app.getString(R.string.download_error);
                        return null;
                    }

                    URL url = new URL(fullUrl);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Auth headers are computed from the relative URL and the method, with null as
                    // the second argument.
                    api.addAuthHeaders(relativeUrl, null, "GET", conn);
                    conn.connect();

                    // Any status other than 200 throws ApiBadHttpStatus, which is caught below
                    // into ex.
                    checkResponseCode(conn);
                    // getContentLength returns -1 when the server sends no Content-Length.
                    int lengthOfFile = conn.getContentLength();

                    input = new BufferedInputStream(conn.getInputStream());

                    // Once the response is read, getURL gives the final URL after any redirects
                    // HttpURLConnection followed. Any difference, ignoring case, aborts the
                    // download before the file is created.
                    String endUrl = conn.getURL().toString();
                    if (!fullUrl.equalsIgnoreCase(endUrl)) {
                        Log.e(TAG, String.format("Server redirected download from %s to %s", fullUrl, endUrl));
                        error = app.getString(R.string.download_error);
                        return null;
                    }

                    output = new FileOutputStream(localPath);
                    byte[] data = new byte[16384];
                    long total = 0;

                    // This first update, with total 0, shows the size text before the first chunk
                    // arrives.
                    publishProgress(total, (long) lengthOfFile);

                    int count = 0;
                    long updateAt = System.currentTimeMillis();
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                        total += count;

                        long time = System.currentTimeMillis();
                        // Progress is published at most once every five seconds to limit
                        // notification updates; the last chunk is never published, and
                        // onPostExecute sets 100 instead.
                        if (time - updateAt > 5000) {
                            updateAt = time;
                            publishProgress(total, (long) lengthOfFile);
                        }
                    }

                    output.flush();

                } catch (IOException ex) {
                    this.ex = ex;
                } catch (ApiBadHttpStatus ex) {
                    this.ex = ex;
                } finally {
                    // Both streams are closed even after a failure; an error while closing is
                    // dropped.
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }

                // localPath is returned after a caught failure too; onPostExecute uses it only
                // when both error and ex are null.
                return localPath;
            }
        }.execute();
    }


    /**
     * Example: a path ending in "a.pdf" gives the extension "pdf"; an unknown extension gives a
     * null MIME type.
     */
    private static Intent getFileOpenIntent(String fileName) {
        File toOpen = new File(fileName);
        Intent intent = new Intent(Intent.ACTION_VIEW);

        String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(toOpen).toString());
        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        intent.setDataAndType(Uri.fromFile(toOpen), mimetype);
        return intent;
    }

    /**
     * The appended separator stops a sibling such as "Downloads2" from matching "Downloads". dir
     * itself also fails, since its own canonical path lacks the trailing separator.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    private static void checkResponseCode(HttpURLConnection conn) throws IOException, ApiBadHttpStatus {
        int responseCode = conn.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new ApiBadHttpStatus(responseCode, conn.getResponseMessage());
        }
    }

    private static String getDownloadingStatus(Context context, String fileName) {
        return context.getString(R.string.downloading_file) + " " + fileName;
    }

    /**
     * Returns the current value and then increments it, so the first download gets id 10000.
     */
    private static int getNextId() {
        return nextId++;
    }

}
