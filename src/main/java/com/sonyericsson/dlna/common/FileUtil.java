/*
 * Reports whether primary external storage is mounted, builds file-scheme URIs for that storage
 * and for a fixed removable card path, and deletes a file or directory by running the rm command
 * in a child process and waiting for it.
 */
package com.sonyericsson.dlna.common;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public final class FileUtil {

    private static final String TAG = "SemcDlna: FileUtil: ";

    private static final String PREFIX_URI = "file://";
    private static final String REMOVABLE_SDCARD_MOUNT_POINT = "/mnt/ext_card";

    private static final boolean DEBUG = true;

    public static boolean isExternalMediaEnabled() {
        final String state = Environment.getExternalStorageState();
        // A read-only mount also counts as enabled, so callers that need to write must check the
        // state themselves.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static Uri getExternalMediaUri() {
        return Uri.parse(PREFIX_URI + Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public static Uri getRemovableExternalMediaUri() {
        // Always returns the fixed mount path without checking whether a card is present there.
        return Uri.parse(PREFIX_URI + REMOVABLE_SDCARD_MOUNT_POINT);
    }

    /**
     * FileUtil#delete deletes a file or directory (recursively) by running rm.
     *
     * @param path file path
     * @return true delete successfully
     */
    public static boolean delete(final String path) {
        boolean ret = true;
        // A null path or a path that does not exist returns false without running any command.
        if (path == null) {
            ret = false;
        } else {
            File f = new File(path);
            if (f.exists()) {
                try {
                    if (f.isDirectory()) {
                        // Directories get the -r flag so that rm removes their contents
                        // recursively.
                        String cmd[] = { "rm", "-r", path };
                        Runtime rt = Runtime.getRuntime();
                        Process proc = rt.exec(cmd);
                        // Blocks until rm exits; a non-zero exit status returns false.
                        try {
                            ret = (proc.waitFor() == 0);
                        } finally {
                            proc.destroy();
                        }
                        if (DEBUG) { Log.d(TAG, "FileUtil#delete dir : " + path); }
                    } else {
                        String cmd[] = { "rm", path };
                        Runtime rt = Runtime.getRuntime();
                        Process proc = rt.exec(cmd);
                        try {
                            ret = (proc.waitFor() == 0);
                        } finally {
                            proc.destroy();
                        }
                        if (DEBUG) { Log.d(TAG, "FileUtil#delete file : " + path); }
                    }
                } catch (InterruptedException e) {
                    // An interrupted wait or a failure to start the process both return false.
                    ret = false;
                    Log.e(TAG, "FileUtil#delete error: " + e);
                } catch (IOException e) {
                    ret = false;
                    Log.e(TAG, "FileUtil#delete error: " + e);
                }
            } else {
                ret = false;
            }
        }
        return ret;
    }
}
