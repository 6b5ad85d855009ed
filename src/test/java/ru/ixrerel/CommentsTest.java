/*
 * Follows a task's comment feed from writing to syncing under Robolectric. A sent comment is first
 * kept locally as unsaved, then UpdateUnsavedResourcesService sends it and the server's copy takes
 * its place. Other tests cover picking and removing attachments, the long-press menu on a comment,
 * marking comments read, downloading an attachment through DownloadService, and sending while the
 * stub server is stopped. feed() opens task 10's feed, and runSyncService() moves the main looper
 * past the service's first scheduled run. Results on the server and in the local database are
 * awaited with waitFor, because the work ends after the click that starts it.
 */
package ru.ixrerel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import ru.ixrerel.activities.EmployeeCardActivity;
import ru.ixrerel.activities.FileIxrerelAttacherActivity;
import ru.ixrerel.activities.MainDashboardActivity;
import ru.ixrerel.activities.TaskCommentsActivity;
import ru.ixrerel.model.Comment;
import ru.ixrerel.model.Task;
import ru.ixrerel.services.DownloadService;
import ru.ixrerel.services.UpdateUnsavedResourcesService;
import ru.ixrerel.storage.TaskProjectDaoHelper;
import stubserver.ApiServer;

/** Comments, attachments and downloads. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest extends AppTestCase {

    /**
     * Asks the dashboard to open the comments of task 10, then startNext builds the
     * TaskCommentsActivity that this request started.
     */
    private TaskCommentsActivity feed(MainDashboardActivity dashboard) {
        TaskCommentsActivity.intentActivity(dashboard, 10, false, R.string.back, false);
        return startNext(dashboard, TaskCommentsActivity.class);
    }

    private static EditText composer(TaskCommentsActivity feed) {
        return (EditText) feed.findViewById(R.id.edittext_taskcardcomments_create_comment);
    }

    /**
     * Scans every comment the stub server holds and keeps those whose Text equals the given text
     * exactly. Callers count the matches: a size of 1 shows that the comment arrived and was not
     * sent twice by repeated syncs.
     */
    private List<JsonNode> serverComments(String text) {
        List<JsonNode> found = new java.util.ArrayList<JsonNode>();
        for (JsonNode comment : company.getAll("comments")) {
            if (text.equals(comment.get("Text").getTextValue())) found.add(comment);
        }
        return found;
    }

    /** The periodic sync of UpdateUnsavedResourcesService, 15 s after it starts. */
    private void runSyncService() {
        Robolectric.buildService(UpdateUnsavedResourcesService.class).create();
        // Idling 16 s rather than 15 puts the first scheduled run inside the advanced time. The
        // service is only created; no start command is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
    }

    @Test
    public void aCommentIsStoredUnsavedThenSentAndReplacedByTheServersCopy() throws Exception {
        startServer(COMPANY);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        final TaskCommentsActivity feed = feed(dashboard);
        feed.findViewById(R.id.button_send_comment).performClick();
        // Sending with an empty composer must give this error.
        assertEquals("Введите текст комментария", lastError());
        // The "sending" dialog is gone, so the feed takes keys again.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }

        composer(feed).setText("Готово к пятнице");
        feed.findViewById(R.id.button_send_comment).performClick();
        // The comment is first stored locally with the unsaved flag. Waiting for exactly one such
        // row shows it was stored once and has not yet been sent.
        waitFor(() -> db().getCommentDao().queryForEq("unsaved", true).size() == 1);
        waitFor(() -> "".equals(composer(feed).getText().toString()));
        // positionOf must find the new text in the feed's list, so the unsaved comment is shown
        // before any sync.
        positionOf((ListView) feed.findViewById(R.id.list), "Готово к пятнице");

        runSyncService();
        waitFor(() -> serverComments("Готово к пятнице").size() == 1);
        // When no comment is left unsaved, the sync has finished. Reading the local row by the
        // server's Id then shows the stored copy is now keyed by the server's id.
        waitFor(() -> db().getCommentDao().queryForEq("unsaved", true).isEmpty());
        int id = serverComments("Готово к пятнице").get(0).get("Id").getIntValue();
        assertEquals("Готово к пятнице", db().getCommentDao().queryForId(id).getText());
    }

    @Test
    public void attachmentsArePickedPreviewedRemovedAndSentWithTheComment() throws Exception {
        // Marks external storage as mounted so the three files below can be written there and
        // picked from it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        byte[] contract = "договор\n".getBytes("UTF-8");
        byte[] invoice = new byte[1000];
        // The cast wraps i, so 256 becomes 0 and the 1000 bytes cycle through 0..255. Any byte
        // changed on the way fails the later array comparison.
        for (int i = 0; i < invoice.length; i++) invoice[i] = (byte) i;
        Files.write(new File(storage, "contract.txt").toPath(), contract);
        Files.write(new File(storage, "invoice.bin").toPath(), invoice);
        Files.write(new File(storage, "extra.txt").toPath(), contract);
        startServer(COMPANY);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        final TaskCommentsActivity feed = feed(dashboard);
        LinearLayout previews = (LinearLayout) feed.findViewById(R.id.linearlayout_taskcardcomments_attaches_list);
        // A file picked twice is attached once.
        for (String name : new String[]{"contract.txt", "invoice.bin", "extra.txt", "contract.txt"}) {
            feed.findViewById(R.id.button_add_attach).performClick();
            pick(feed, FileIxrerelAttacherActivity.class, name);
        }
        // Four picks give three previews. extra.txt has the same bytes as contract.txt yet is
        // kept, so a duplicate is recognised by the file picked, not by its content.
        assertEquals(3, previews.getChildCount());
        // A picker that answers without a file is reported.
        feed.findViewById(R.id.button_add_attach).performClick();
        // The picker request started by the click is answered with RESULT_OK and a null data
        // Intent. This takes the same result path as a real pick, but without a file.
        shadowOf(feed).receiveResult(shadowOf(feed).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertNotNull(lastError());
        assertEquals(3, previews.getChildCount());
        // Removing the third preview (extra.txt) leaves contract.txt and invoice.bin. The server
        // must later hold exactly those two attachments, in that order.
        previews.getChildAt(2).findViewById(R.id.button_attachpreview_delete).performClick();
        assertEquals(2, previews.getChildCount());

        composer(feed).setText("Документы");
        feed.findViewById(R.id.button_send_comment).performClick();
        waitFor(() -> db().getCommentDao().queryForEq("unsaved", true).size() == 1);
        runSyncService();
        waitFor(() -> serverComments("Документы").size() == 1);
        JsonNode attaches = serverComments("Документы").get(0).get("Attaches");
        assertEquals(2, attaches.size());
        // Attaches keep the pick order: index 0 is the text file and index 1 the binary one.
        // fileAt returns the bytes the stub server stored under each Url.
        assertArrayEquals(contract, company.fileAt(attaches.get(0).get("Url").getTextValue()));
        assertArrayEquals(invoice, company.fileAt(attaches.get(1).get("Url").getTextValue()));
        int id = serverComments("Документы").get(0).get("Id").getIntValue();
        // The local record under the server's Id comes back from a later sync, so the test waits
        // for it before reading its attaches.
        waitFor(() -> db().getCommentDao().queryForId(id) != null);
        assertEquals(2, db().getCommentDao().queryForId(id).getAttaches().size());
    }

    @Test
    public void theCommentMenuRepliesQuotesAndOpensTheAuthor() throws Exception {
        startServer(COMPANY);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        final TaskCommentsActivity feed = feed(dashboard);
        ListView list = (ListView) feed.findViewById(R.id.list);
        longPress(list, "Когда будет готово?");
        choose("Ответить");
        // Reply only moves focus to the composer. Idling the main looper 200 ms lets posted focus
        // work run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(composer(feed).hasFocus());
        longPress(list, "Когда будет готово?");
        choose("Ответить с цитатой");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // A quoted reply starts with "> ", then the chosen comment's text, then a newline, so
        // typing continues on the next line.
        assertEquals("> Когда будет готово?\n", composer(feed).getText().toString());
        longPress(list, "Когда будет готово?");
        choose("Автор");
        // The Author item opens the card of the comment's writer. The name checked comes from the
        // COMPANY fixture.
        EmployeeCardActivity author = startNext(feed, EmployeeCardActivity.class);
        assertEquals("Петров Петр", ((android.widget.TextView) author.findViewById(R.id.employee_name)).getText().toString());
    }

    @Test
    public void openingTheFeedMarksTheVisibleCommentsRead() throws Exception {
        startServer(COMPANY);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        // Comment 100 arrives unread with the login sync.
        assertTrue(db().getCommentDao().queryForId(100).isUnread());
        feed(dashboard);
        // The server's ReadBy for comment 100 must come to include user 1, the one logged in. The
        // check looks at the node's string form, so any text containing "1" passes.
        waitFor(() -> company.find("comments", 100).get("ReadBy") != null
                && company.find("comments", 100).get("ReadBy").toString().contains("1"));
        waitFor(() -> !db().getCommentDao().queryForId(100).isUnread());
        // After the feed marks its comments read, the local notification table is empty.
        assertTrue(db().getNotificationDao().queryForAll().isEmpty());
    }

    @Test
    public void anAttachmentDownloadsIntoDownloadsWithItsBytes() throws Exception {
        startServer(COMPANY);
        byte[] bytes = "квартальный отчет".getBytes("UTF-8");
        // company.attach gives comment 100 an attachment named report.txt holding these bytes.
        company.attach(100, "report.txt", bytes);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        final TaskCommentsActivity feed = feed(dashboard);
        longPress((ListView) feed.findViewById(R.id.list), "Когда будет готово?");
        choose("Скачать вложения");
        Intent download = shadowOf(app()).getNextStartedService();
        // The app may start other services first, so intents are skipped until one names
        // DownloadService as its component.
        while (download.getComponent() == null || !DownloadService.class.getName().equals(download.getComponent().getClassName())) {
            download = shadowOf(app()).getNextStartedService();
        }
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        // Robolectric records started services but does not run them. The test builds
        // DownloadService with the captured intent and delivers startCommand with flags 0 and
        // startId 1.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.txt");
        final NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The end of the download is seen through a notification's ticker text. Only then is the
        // file in the public Downloads directory compared byte for byte.
        waitFor(() -> {
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                if (String.valueOf(n.tickerText).equals("Загрузка завершена report.txt")) return true;
            }
            return false;
        });
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aCommentWrittenWhileTheServerIsDownReachesItWhenItIsBack() throws Exception {
        startServer(COMPANY);
        MainDashboardActivity dashboard = login("ivanov", "secret");
        final TaskCommentsActivity feed = feed(dashboard);
        // From here every request to the stub server fails until a new one is started.
        server.stop();
        // Two tasks made offline wait with the comment.
        for (String name : new String[]{"Первая без сети", "Вторая без сети"}) {
            Task task = new Task();
            task.setName(name);
            task.setResponsibleId(1);
            // createUnsaved stores both tasks locally with the unsaved flag, so they wait
            // alongside the comment.
            TaskProjectDaoHelper.createUnsaved(db(), task);
        }
        composer(feed).setText("Пишу без сети");
        feed.findViewById(R.id.button_send_comment).performClick();
        waitFor(() -> db().getCommentDao().queryForEq("unsaved", true).size() == 1);
        runSyncService();
        // The sleep and idle give the failing sync attempt time to finish. The counts below then
        // show that neither the comment nor the tasks were dropped or marked saved.
        Thread.sleep(1000);
        idle();
        assertEquals(1, db().getCommentDao().queryForEq("unsaved", true).size());
        assertEquals(2, db().getTaskDao().queryForEq("unsaved", true).size());

        // The new ApiServer serves the same company data, so whatever the first server stored is
        // still there.
        server = new ApiServer(company);
        server.start(8080);
        // The connectivity broadcast alone has to start the retry; runSyncService is not called
        // again.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> serverComments("Пишу без сети").size() == 1);
        waitFor(() -> db().getCommentDao().queryForEq("unsaved", true).isEmpty());
        waitFor(() -> db().getTaskDao().queryForEq("unsaved", true).isEmpty());
        List<String> names = new java.util.ArrayList<String>();
        for (JsonNode task : company.getAll("tasks")) names.add(task.get("Name").getTextValue());
        // Both offline tasks must reach the server by name, along with the comment.
        assertTrue(names.containsAll(Arrays.asList("Первая без сети", "Вторая без сети")));
    }
}
