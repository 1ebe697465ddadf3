/*
 * Checks the dialog that a download notification opens, under Robolectric, for a completed job,
 * for a running job cancelled from the dialog, and for failed jobs. Each test builds the
 * notification's intent with detailIntent and starts the activity. It then takes the newest dialog
 * from ShadowDialog and checks its text views and buttons. The cancel test also runs a real
 * MediaDownloadServiceImpl against a local HTTP server and makes that instance bindable, so the
 * dialog's cancel reaches the live job. It reuses job, await and downloadDir from
 * MediaDownloadServiceImplTest.
 */
package com.sonyericsson.dlna.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.sonyericsson.dlna.AppServices;
import com.sonyericsson.dlna.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The detail dialog that a download notification opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaDownloaderDetailActivityTest {
    /**
     * Prefixes that are joined with a suffix to form the full names, e.g. ACTION +
     * "DOWNLOAD_COMPLETED" or EXTRA + "JOB_ID".
     */
    private static final String ACTION = "com.sonyericsson.dlna.downloader.intent.action.";
    private static final String EXTRA = "com.sonyericsson.dlna.downloader.intent.extra.";

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** The intent the download notification builds from a broadcast. */
    private Intent detailIntent(String action, long jobId, String path) {
        // Current progress is 1048576 of 2097152 bytes, so a running job shows 50 percent. Callers
        // pass a null path for a job with no file yet, and can override any extra by calling
        // putExtra on the returned intent.
        return new Intent(mApp, MediaDownloaderDetailActivity.class).setAction(ACTION + action)
                .putExtra(EXTRA + "JOB_ID", jobId)
                .putExtra(EXTRA + "JOB_NAME", "song")
                .putExtra(EXTRA + "SERVER_NAME", "Test Server")
                .putExtra(EXTRA + "PROGRESS_MAX", 2097152L)
                .putExtra(EXTRA + "PROGRESS_CURRENT", 1048576L)
                .putExtra(EXTRA + "JOB_TYPE", 2)
                .putExtra(EXTRA + "MODE", 0)
                .putExtra(EXTRA + "FILE_PATH", path)
                .putExtra(EXTRA + "CONTENT_TYPE", "audio/mpeg")
                .putExtra(EXTRA + "ERROR_COUNT", 0);
    }

    /**
     * Fails with a NullPointerException if the dialog has no view with that id.
     */
    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void completedDownloadShowsResultAndOpensTheFile() {
        String path = "/storage/download/song.mp3";
        MediaDownloaderDetailActivity activity = Robolectric.buildActivity(
                MediaDownloaderDetailActivity.class, detailIntent("DOWNLOAD_COMPLETED", 2, path))
                .setup().get();

        // The activity shows its dialog during setup, so the newest dialog is the one under test.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("From: Test Server", text(dialog, R.id.server_name_view));
        assertEquals("File: song", text(dialog, R.id.file_name_view));
        assertEquals(mApp.getString(R.string.downloader_strings_detail_dialog_message_download_complete),
                text(dialog, R.id.download_msg_view));
        // A completed job shows 100 even though the intent's current progress is only half of its
        // maximum.
        assertEquals("100", text(dialog, R.id.progress_percent_view));
        assertEquals(mApp.getString(R.string.downloader_strings_detail_dialog_button_open),
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        // For a completed job the neutral button is Open. Idling lets posted work run before the
        // started activity is read.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The path becomes a file URI, and the intent's content type is passed on unchanged.
        assertEquals(Uri.fromFile(new File(path)), open.getData());
        assertEquals("audio/mpeg", open.getType());
        // Opening the file also finishes the detail activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelInTheDialogStopsTheDownloadMidway() throws Exception {
        // Wi-Fi is set on before the service is started and given the job.
        AppServices.setWifi(mApp, true);
        // The latch holds the server mid-response. It sends the first 10000 of 200000 bytes, then
        // waits up to 10 seconds for release before sending the rest, so the download is still
        // running while the dialog is open.
        CountDownLatch release = new CountDownLatch(1);
        byte[] body = new byte[200000];
        // Port 0 lets the system choose a free loopback port, which is read back with getAddress
        // when building the URL.
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/media/slow.mp3", ex -> {
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body, 0, 10000);
            out.flush();
            try {
                release.await(10, TimeUnit.SECONDS);
                out.write(body, 10000, body.length - 10000);
            } catch (Exception e) {
                // The client went away.
            }
            ex.close();
        });
        server.start();
        // Declared before the try so that the finally block can tear down whatever was built
        // before a failure.
        ServiceController<MediaDownloadServiceImpl> controller = null;
        ActivityController<MediaDownloaderDetailActivity> detail = null;
        try {
            Intent start = new Intent(mApp, MediaDownloadServiceImpl.class);
            controller = Robolectric.buildService(MediaDownloadServiceImpl.class, start).create()
                    .startCommand(0, 1);
            MediaDownloadServiceImpl service = controller.get();
            long id = service.download(MediaDownloadServiceImplTest.job("slow",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/media/slow.mp3"));
            // Waiting for the started broadcast ensures the job exists in the service before the
            // dialog asks about it.
            await(ACTION + "DOWNLOAD_STARTED");
            // After this mapping, a bind to MediaDownloadServiceImpl receives this live instance's
            // binder, so the dialog acts on the job this test started.
            shadowOf(mApp).setComponentNameAndServiceForBindService(
                    new ComponentName(mApp, MediaDownloadServiceImpl.class), service.onBind(start));

            // A progress-updated intent with no file path, using the id returned by download; the
            // dialog is expected to show the processing message at 50 percent.
            detail = Robolectric.buildActivity(MediaDownloaderDetailActivity.class,
                    detailIntent("DOWNLOAD_PROGRESS_UPDATED", id, null)).setup();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(mApp.getString(
                    R.string.downloader_strings_detail_dialog_message_download_processing),
                    text(dialog, R.id.download_msg_view));
            assertEquals("50", text(dialog, R.id.progress_percent_view));

            // The negative button cancels. Release is counted down only after the click has been
            // processed, so the remaining bytes are sent after the cancel was requested.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            release.countDown();
            Intent cancelled = await(ACTION + "DOWNLOAD_CANCELLED");
            assertEquals(id, cancelled.getLongExtra(EXTRA + "JOB_ID", 0));
            assertTrue(detail.get().isFinishing());
            // The job status can change on the download thread after the cancelled broadcast, so
            // it is polled every 20 ms for up to 5 seconds.
            long end = System.currentTimeMillis() + 5000;
            while (service.getJobStatus(id) != MediaDownloadService.JOB_STATUS_CANCELED
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(MediaDownloadService.JOB_STATUS_CANCELED, service.getJobStatus(id));
            // The partly downloaded file must not remain in the download directory.
            assertFalse(new File(MediaDownloadServiceImplTest.downloadDir(), "slow.mp3").exists());
        } finally {
            // Counting down again frees the server handler if an assertion failed first; otherwise
            // it would block for up to 10 seconds. The activity is destroyed before the service,
            // and the server is stopped with no delay.
            release.countDown();
            if (detail != null) {
                detail.destroy();
            }
            if (controller != null) {
                controller.destroy();
            }
            server.stop(0);
        }
    }

    /**
     * With checkActivities(true), Robolectric fails startActivity when no activity resolves the
     * intent. A .xyz file therefore has no viewer, and the activity reports the unsupported media
     * message as a toast.
     */
    @Test
    public void errorsAreShownToTheUser() {
        // No viewer for the file: the unsupported media message.
        shadowOf(mApp).checkActivities(true);
        Robolectric.buildActivity(MediaDownloaderDetailActivity.class,
                detailIntent("DOWNLOAD_COMPLETED", 2, "/storage/download/song.xyz")).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.downloader_strings_err_unsupported_media_file_txt),
                ShadowToast.getTextOfLatestToast());

        // Aborted before any byte arrived: the network error dialog.
        Robolectric.buildActivity(MediaDownloaderDetailActivity.class,
                detailIntent("DOWNLOAD_ABORTED", 3, null).putExtra(EXTRA + "PROGRESS_CURRENT", 0L))
                .setup();
        // An aborted job with current progress 0 selects the network error dialog. That dialog has
        // no file name view, so findViewById returns null.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(null, dialog.findViewById(R.id.file_name_view));

        // Aborted midway: the other error dialog names the file.
        Robolectric.buildActivity(MediaDownloaderDetailActivity.class,
                detailIntent("DOWNLOAD_ABORTED", 4, null)).setup();
        // Here current progress keeps its default of 1048576, which selects the other error
        // dialog, and that one shows the file name.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("File: song", text(dialog, R.id.file_name_view));
    }

    /**
     * Returns the broadcast intent with the given action, as delivered to this application,
     * through MediaDownloadServiceImplTest.await.
     */
    private Intent await(String action) throws InterruptedException {
        return MediaDownloadServiceImplTest.await(mApp, action);
    }
}
