/*
 * Follows a download request from broadcast to saved file. A broadcast carrying a content-plugin
 * item URI reaches the manifest receiver, which starts DownloadRequestService. That service starts
 * MediaDownloadServiceImpl, which fetches the item from the media server set up in setUp and
 * broadcasts completion. Under Robolectric, a started service is only recorded, so
 * nextStartedService waits for each intent and the test builds that service by hand. setUp
 * registers the two providers and starts UpnpServiceCp with no control point, then passes a
 * respond Bundle through a query cursor.
 */
package com.sonyericsson.dlna.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.draratro.huey.dlna.DlnaCds;
import com.draratro.huey.dlna.DlnaCdsStore;
import com.draratro.huey.dlna.DmsProvider;
import com.draratro.huey.dlna.HueyNetwork;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.AppServices;
import com.sonyericsson.dlna.R;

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
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A content-plugin item URI sent by another app is downloaded from the stand-in media server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadRequestReceiverTest {
    /**
     * The server's UDN, which also appears in the item URI path below.
     */
    private static final String SERVER = "uuid:5c9a3f00-0001-1010-8000-0011a0000001";
    /**
     * Common prefix of the downloader's extra keys, e.g. EXTRA + "FILE_PATH".
     */
    private static final String EXTRA = "com.sonyericsson.dlna.downloader.intent.extra.";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ServiceController<UpnpServiceCp> mCp;
    private ServiceController<MediaDownloadServiceImpl> mDownloader;

    @Before
    public void setUp() {
        // Called in both setUp and tearDown, so every test starts and ends from the same reset.
        HueyNetwork.reset();
        Robolectric.setupContentProvider(DmsProvider.class, UpnpServiceCp.AUTHORITY);
        Robolectric.setupContentProvider(DlnaCds.class, DlnaCdsStore.AUTHORITY);
        // NOT_START_ANY_CP is passed in the start intent; startCommand(0, 1) uses no flags and
        // start id 1.
        mCp = Robolectric.buildService(UpnpServiceCp.class, new Intent(mApp, UpnpServiceCp.class)
                .putExtra(UpnpServiceCp.CONTROL_POINT_TYPE, UpnpServiceCp.NOT_START_ANY_CP))
                .create().startCommand(0, 1);
        // The query gives a cursor whose respond() carries RESPOND_IOCTL_CONTROL_POINT with the
        // value shown; the cursor is closed straight away.
        Cursor c = mApp.getContentResolver().query(UpnpServiceCp.CONTENT_URI, null, null, null,
                null);
        Bundle b = new Bundle();
        b.putInt(UpnpServiceCp.RESPOND_IOCTL_CONTROL_POINT, 16385);
        c.respond(b);
        c.close();
        // Wi-Fi must be on, or the downloader aborts before fetching (see the no-Wi-Fi case in
        // MediaDownloadServiceImplTest).
        AppServices.setWifi(mApp, true);
    }

    @After
    public void tearDown() {
        // mDownloader is set only if the test got as far as building it.
        if (mDownloader != null) {
            mDownloader.destroy();
        }
        mCp.destroy();
        HueyNetwork.reset();
    }

    /**
     * Polls for up to 15 seconds, idling the main looper on each pass; getNextStartedService pops
     * the intent it returns, so started services of other classes are dropped on the way.
     */
    private Intent nextStartedService(Class<?> cls) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i = shadowOf(mApp).getNextStartedService();
            if (i != null && cls.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("not started: " + cls.getName());
    }

    @Test
    public void itemUriIsDownloadedFromItsServer() throws Exception {
        // The URI carries SERVER in its path; the server name in the completed broadcast shows the
        // item was fetched from that server.
        Uri item = Uri.parse("content://com.velnenor.dlna.provider.cds/music/" + SERVER
                + "/items/11{&}111");
        Intent broadcast = new Intent("com.velnenor.mediacontent.intent.action.DOWNLOAD")
                .setDataAndType(item, "audio/x-wav");
        // Another app sends it; the manifest receiver takes it.
        mApp.sendBroadcast(broadcast);

        // The receiver must hand the item URI on unchanged as the service intent's data.
        Intent request = nextStartedService(DownloadRequestService.class);
        assertEquals(item, request.getData());
        Robolectric.buildService(DownloadRequestService.class, request).create()
                .startCommand(0, 1);
        Intent download = nextStartedService(MediaDownloadServiceImpl.class);
        // DownloadRequestService shows the start toast when it passes the job on.
        assertEquals(mApp.getString(R.string.dlna_downloader_start_toast_txt),
                ShadowToast.getTextOfLatestToast());
        mDownloader = Robolectric.buildService(MediaDownloadServiceImpl.class, download).create()
                .startCommand(0, 1);

        // Reuses the broadcast poller from MediaDownloadServiceImplTest, which waits up to 15
        // seconds for this action.
        Intent completed = MediaDownloadServiceImplTest.await(mApp,
                "com.sonyericsson.dlna.downloader.intent.action.DOWNLOAD_COMPLETED");
        assertNotNull(completed);
        assertEquals("Living Room Media Server", completed.getStringExtra(EXTRA + "SERVER_NAME"));
        File file = new File(completed.getStringExtra(EXTRA + "FILE_PATH"));
        // The file is saved in the downloader's own folder, and its bytes must equal the tone.wav
        // file the server serves.
        assertEquals(new File(MediaDownloadServiceImplTest.downloadDir(), "First Tone.wav"), file);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/media/tone.wav")),
                Files.readAllBytes(file.toPath()));
    }
}
