/*
 * Creates three empty files in the folder the service cleans, reading that folder from the
 * service's private static PATH. It records them in shared preferences through packContent, with
 * the last flag true for two files and false for one. It then broadcasts ACTION_MEDIA_MOUNTED for
 * the folder's parent. The test checks that the manifest receiver starts the service. Once
 * created, the service must delete the flagged files and the emptied subfolder, drop their
 * preference entries, and leave the unflagged file and its entry alone.
 */
package com.sonyericsson.dlna.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MediaDownloadSDCardMountedDeleteServiceTest {

    @Test
    public void mountedStorageRemovesSharedTemporaryFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // PATH is private and static, so it is read by reflection with a null target.
        Field path = MediaDownloadSDCardMountedDeleteService.class.getDeclaredField("PATH");
        path.setAccessible(true);
        // This is the same folder the service works on, so the files created here are the ones it
        // must clean.
        File share = new File((String) path.get(null));
        File sub = new File(share, "sub");
        sub.mkdirs();
        File shared = new File(share, "a.jpg");
        File nested = new File(sub, "b.jpg");
        File kept = new File(share, "c.jpg");
        // Empty files are enough, since only their existence is checked.
        for (File f : new File[] {shared, nested, kept}) {
            new FileOutputStream(f).close();
        }
        // What the detail activity records when the user shares these files.
        SharedPreferences prefs = app.getSharedPreferences(
                "DlnaDownloaderShareTempFilesAttribute", Context.MODE_PRIVATE);
        // Entries are keyed by file path; the last argument, true for these two, marks them for
        // deletion.
        MediaDownloadDelTmpFilesUtil.packContent(prefs, shared.getPath(), 0L, true);
        MediaDownloadDelTmpFilesUtil.packContent(prefs, nested.getPath(), 0L, true);
        // Recorded with false, this file and its entry must survive.
        MediaDownloadDelTmpFilesUtil.packContent(prefs, kept.getPath(), 0L, false);
        prefs.edit().commit();

        // The mount URI names the share folder's parent, not the folder itself.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(share.getParentFile())));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, MediaDownloadSDCardMountedDeleteService.class),
                started.getComponent());
        // Only create() is called, so the cleanup seen below starts from creation without any
        // start command; it is polled for up to 5 seconds.
        Robolectric.buildService(MediaDownloadSDCardMountedDeleteService.class, started).create();

        long end = System.currentTimeMillis() + 5000;
        // Waits until both the flagged file and the subfolder are gone, or 5 seconds pass.
        while ((shared.exists() || sub.exists()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(shared.exists());
        assertFalse(nested.exists());
        // The subfolder goes too, once its only file has been deleted.
        assertFalse(sub.exists());
        assertTrue(kept.exists());
        assertFalse(prefs.contains(shared.getPath()));
        assertTrue(prefs.contains(kept.getPath()));
    }
}
