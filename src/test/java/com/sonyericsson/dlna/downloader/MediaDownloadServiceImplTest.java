/*
 * Runs MediaDownloadServiceImpl against a JDK HttpServer on loopback. The server serves a
 * 50000-byte body at /media/song.mp3 and records the transferMode.dlna.org request header. The
 * first job in a test goes through MediaDownloadStarter, and the test builds the started service
 * by hand; later jobs call service.download directly. Downloads finish asynchronously, so the
 * results are polled while idling the main looper: broadcasts, toasts, notifications and started
 * activities. downloadDir, await and job are static, so DownloadRequestReceiverTest can reuse
 * them.
 */
package com.sonyericsson.dlna.downloader;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;

import com.sonyericsson.dlna.AppServices;
import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.downloader.jobinfo.DownloadJobInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ConcurrentModificationException;

/**
 * Downloads through MediaDownloadServiceImpl from a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaDownloadServiceImplTest {
    private static final String ACTION = "com.sonyericsson.dlna.downloader.intent.action.";
    private static final String EXTRA = "com.sonyericsson.dlna.downloader.intent.extra.";

    private Application mApp;
    private HttpServer mServer;
    private byte[] mBody;
    /**
     * Volatile because the server thread writes it and the test thread reads it; it stays null if
     * no request reached /media/song.mp3.
     */
    private volatile String mTransferMode;
    private ServiceController<MediaDownloadServiceImpl> mController;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mBody = new byte[50000];
        for (int i = 0; i < mBody.length; i++) {
            // Each byte is i * 31 + 7 cut to a byte, e.g. i = 1 gives 38 and i = 8 gives 255,
            // stored as -1, so the bytes vary across the file.
            mBody[i] = (byte) (i * 31 + 7);
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/media/song.mp3", ex -> {
            mTransferMode = ex.getRequestHeaders().getFirst("transferMode.dlna.org");
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, mBody.length);
            ex.getResponseBody().write(mBody);
            ex.close();
        });
        mServer.start();
        AppServices.setWifi(mApp, true);
        // The folder outlives a test: start each one with it empty.
        File dir = downloadDir();
        if (dir.isDirectory()) {
            for (File f : dir.listFiles()) {
                f.delete();
            }
        }
        dir.delete();
    }

    @After
    public void tearDown() {
        if (mController != null) {
            mController.destroy();
        }
        mServer.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    /** The folder the service saves to (fixed when the class is first loaded). */
    static File downloadDir() throws Exception {
        // DOWNLOAD_DIRECTORY_PATH is private and static, so it is read by reflection with a null
        // target.
        Field path = MediaDownloadServiceImpl.class.getDeclaredField("DOWNLOAD_DIRECTORY_PATH");
        path.setAccessible(true);
        return new File((String) path.get(null));
    }

    private MediaDownloadServiceImpl start(DownloadJobInfo job) {
        // The starter only records the service start; the recorded intent is taken and the service
        // is built from it, with start id 1.
        MediaDownloadStarter.startDownloadTask(mApp, job);
        Intent started = shadowOf(mApp).getNextStartedService();
        mController = Robolectric.buildService(MediaDownloadServiceImpl.class, started)
                .create().startCommand(0, 1);
        return mController.get();
    }

    /** Runs the main looper until a broadcast with the action is seen. */
    static Intent await(Application app, String action) throws InterruptedException {
        // Polls for up to 15 seconds; the broadcast list is never cleared here, so an earlier
        // broadcast with the same action matches first unless the caller clears the list.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                for (Intent i : AppServices.broadcasts(app)) {
                    if (action.equals(i.getAction())) {
                        return i;
                    }
                }
            } catch (ConcurrentModificationException e) {
                // A download thread broadcast meanwhile: look again.
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no broadcast " + action);
    }

    /**
     * Polls until the latest toast text equals the expected string or 5 seconds pass, then
     * asserts, so a timeout fails with both texts shown.
     */
    private void awaitToast(int text) throws InterruptedException {
        String expected = mApp.getString(text);
        long end = System.currentTimeMillis() + 5000;
        while (!expected.equals(ShadowToast.getTextOfLatestToast())
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    private Intent await(String action) throws InterruptedException {
        return await(mApp, action);
    }

    static DownloadJobInfo job(String title, String url) {
        // The server name comes back as SERVER_NAME in the completed broadcast, and the last
        // argument arrives as the transferMode.dlna.org request header.
        return new DownloadJobInfo(0, "uuid:test", "Test Server", 2, title, "audio/mpeg", url, 0,
                "Streaming");
    }

    /** A folder job with no files in it travels in a parcel without taking what follows it. */
    @Test
    public void anEmptyFolderJobKeepsTheParcelInStep() {
        Parcel parcel = Parcel.obtain();
        // A MULTIPLE_MODE job with no sub jobs; the string written after it checks that reading
        // the job consumes exactly what was written.
        parcel.writeParcelable(new DownloadJobInfo(DownloadJobInfo.MULTIPLE_MODE, "uuid:test", "Test Server", 2), 0);
        parcel.writeString("next");
        parcel.setDataPosition(0);
        DownloadJobInfo read = parcel.readParcelable(DownloadJobInfo.class.getClassLoader());
        assertEquals(0, read.getSubJobSize());
        assertEquals("next", parcel.readString());
        parcel.recycle();
    }

    @Test
    public void downloadsItemToDownloadFolderAndScansIt() throws Exception {
        start(job("song", url("/media/song.mp3")));

        Intent completed = await(ACTION + "DOWNLOAD_COMPLETED");
        File file = new File(downloadDir(), "song.mp3");
        assertEquals(file.getPath(), completed.getStringExtra(EXTRA + "FILE_PATH"));
        assertEquals("Test Server", completed.getStringExtra(EXTRA + "SERVER_NAME"));
        assertArrayEquals(mBody, Files.readAllBytes(file.toPath()));
        // The server stored this header, which shows the job's transfer mode was sent with the
        // request.
        assertEquals("Streaming", mTransferMode);
        Intent scan = await(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        assertEquals(Uri.fromFile(file), scan.getData());
        // PROGRESS_MAX in the started broadcast equals the response length, 50000.
        assertEquals(mBody.length, await(ACTION + "DOWNLOAD_STARTED")
                .getLongExtra(EXTRA + "PROGRESS_MAX", 0));

        // The notification shows the result and opens the detail activity.
        NotificationManager nm = (NotificationManager) mApp.getSystemService(
                Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        long end = System.currentTimeMillis() + 5000;
        // Notifications are posted from the download's own flow, so the loop waits up to 5 seconds
        // for the one with the completion icon.
        while (shown == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                for (Notification n : shadowOf(nm).getAllNotifications()) {
                    if (n.icon == R.drawable.download_complete_notification_icon) {
                        shown = n;
                    }
                }
            } catch (ConcurrentModificationException e) {
                // Posted meanwhile: look again.
            }
            Thread.sleep(20);
        }
        assertNotNull(shown);
        // The PendingIntent shadow gives back the Intent it wraps, so its target and action can be
        // checked.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MediaDownloaderDetailActivity.class.getName(),
                open.getComponent().getClassName());
        assertEquals(ACTION + "DOWNLOAD_COMPLETED", open.getAction());
    }

    @Test
    public void titleIsCleanedAndAClashGetsANewName() throws Exception {
        // "a:b?" loses its ':' and '?', and the mp3 extension is added, so the file is ab.mp3.
        MediaDownloadServiceImpl service = start(job("a:b?", url("/media/song.mp3")));
        File file = new File(downloadDir(), "ab.mp3");
        assertEquals(file.getPath(), await(ACTION + "DOWNLOAD_COMPLETED")
                .getStringExtra(EXTRA + "FILE_PATH"));

        // Clearing the list stops await from matching the first completion again.
        shadowOf(mApp).clearBroadcastIntents();
        // The title "ab.mp3" clashes with the existing file, so "-1" goes before the extension
        // (ab-1.mp3) and the first file stays as it was.
        service.download(job("ab.mp3", url("/media/song.mp3")));
        File renamed = new File(downloadDir(), "ab-1.mp3");
        assertEquals(renamed.getPath(), await(ACTION + "DOWNLOAD_COMPLETED")
                .getStringExtra(EXTRA + "FILE_PATH"));
        assertArrayEquals(mBody, Files.readAllBytes(renamed.toPath()));
        assertArrayEquals(mBody, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void errorsAbortWithoutSavingAFile() throws Exception {
        // No Wi-Fi: error 7, nothing fetched.
        AppServices.setWifi(mApp, false);
        MediaDownloadServiceImpl service = start(job("song", url("/media/song.mp3")));
        Intent aborted = await(ACTION + "DOWNLOAD_ABORTED");
        assertEquals(7, aborted.getIntExtra(EXTRA + "ERROR_TYPE", 0));
        // mTransferMode is still null, so no request reached the server.
        assertNull(mTransferMode);
        assertFalse(new File(downloadDir(), "song.mp3").exists());
        awaitToast(R.string.downloader_strings_err_access_point_txt);

        // HTTP 404: error 3, the job failed and no file is left.
        AppServices.setWifi(mApp, true);
        shadowOf(mApp).clearBroadcastIntents();
        // No handler is registered for /media/missing.mp3, so HttpServer answers 404.
        long id = service.download(job("missing", url("/media/missing.mp3")));
        aborted = await(ACTION + "DOWNLOAD_ABORTED");
        assertEquals(3, aborted.getIntExtra(EXTRA + "ERROR_TYPE", 0));
        assertFalse(new File(downloadDir(), "missing.mp3").exists());
        long end = System.currentTimeMillis() + 5000;
        // The job status can lag behind the abort broadcast, so it is polled for up to 5 seconds.
        while (service.getJobStatus(id) != MediaDownloadService.JOB_STATUS_ERROR
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(MediaDownloadService.JOB_STATUS_ERROR, service.getJobStatus(id));
        // The notification opens the detail activity on the failure.
        Intent detail = null;
        end = System.currentTimeMillis() + 5000;
        while (detail == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // On a failure, the detail activity is started with the abort action, polled for up to
            // 5 seconds.
            detail = shadowOf(mApp).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertEquals(MediaDownloaderDetailActivity.class.getName(),
                detail.getComponent().getClassName());
        assertEquals(ACTION + "DOWNLOAD_ABORTED", detail.getAction());

        // No storage: the storage root is gone, so the download folder cannot be made.
        shadowOf(mApp).clearBroadcastIntents();
        File dir = downloadDir();
        File root = dir.getParentFile();
        // Deletes the storage root's tree in reverse path order, so children go before their
        // parents.
        Files.walk(root.toPath()).sorted(java.util.Comparator.reverseOrder())
                .forEach(p -> p.toFile().delete());
        // A plain file now sits at the root path, so the download folder beneath it cannot be
        // created.
        new FileOutputStream(root).close();
        service.download(job("song", url("/media/song.mp3")));
        awaitToast(R.string.downloader_strings_err_no_memory_card);
        assertFalse(dir.exists());
        // Turns the root back into a directory for later tests.
        root.delete();
        root.mkdirs();
    }
}
