/*
 * Background service that, once created, deletes shared temporary files under a fixed directory.
 * onCreate starts a low-priority worker thread. The thread checks that the directory exists, then
 * checks that the preferences file holding the file entries exists. Only then does it hand both to
 * MediaDownloadDelTmpFilesUtil.deleteFilesWhileSDcardMounted. Every branch ends with stopSelf, so
 * the service does one pass per start.
 */
package com.sonyericsson.dlna.downloader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

/**
 * This service is used to delete files which do not be deleted normally.
 */
public class MediaDownloadSDCardMountedDeleteService extends Service {

    /**
     * Root of the temporary share files that get scanned and deleted.
     */
    private static final String PATH = Environment.getExternalStorageDirectory().getPath()
            + "/.share";
    private static final String TAG = "SemcDlna: " + "MediaDownloadSDCardMountedDelete";
    private static final boolean DEBUG = true;
    private static final String SHARED_PREFERENCE_FILE_NAME =
        "DlnaDownloaderShareTempFilesAttribute";

    private Context mContext;
    private DeleteThread mThread = null;
    private SharedPreferences mSharedPreferences = null;
    private File mSharedPreferenceFile;
    /**
     * Static, so the built path is reused by later instances in the same process.
     */
    private static String mSharedPreferencesFilePath = null;

    /**
     * Android framework calls this method when another component of the system
     * has requested that this service be bound.
     *
     * @param intent the Intent
     * @return the IBinder
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs when started.
        return null;
    }

    /**
     * Android framework calls this method when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getBaseContext();
        mThread = new DeleteThread();
        mThread.start();
    }

    private class DeleteThread extends Thread {

        @Override
        public void run() {
            // The lowest priority keeps the file cleanup from competing with foreground work.
            setPriority(MIN_PRIORITY);
            // check the folder is existed
            if (DEBUG) {
                Log.d(TAG, "to begin deleteFilesWhileSDcardMounted()");
            }

            if (!isPathValid(PATH)) {
                if (DEBUG) {
                    Log.d(TAG, "path invalid");
                }
                stopSelf();
            } else {

                // Builds the file path of the named preferences so that its existence can be
                // checked without opening it.
                if (null == mSharedPreferencesFilePath) {
                    StringBuffer strBuf = new StringBuffer();
                    strBuf.append(getApplicationInfo().dataDir);
                    strBuf.append("/shared_prefs/");
                    strBuf.append(SHARED_PREFERENCE_FILE_NAME);
                    strBuf.append(".xml");
                    mSharedPreferencesFilePath = strBuf.toString();
                }

                // check the file is existed
                mSharedPreferenceFile = new File(mSharedPreferencesFilePath);
                // If the preferences file does not exist there are no entries, so nothing would be
                // deleted and the service stops.
                if (!mSharedPreferenceFile.exists()) {
                    if (DEBUG) {
                        Log.d(TAG, "file not exist.");
                    }
                    stopSelf();
                } else {
                    mSharedPreferences = mContext.getSharedPreferences(
                            SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);

                    // The result is ignored; the service stops whether or not every deletion
                    // succeeded.
                    MediaDownloadDelTmpFilesUtil.deleteFilesWhileSDcardMounted(PATH,
                            mSharedPreferences);

                    stopSelf();
                }
            }
        }
    }

    /**
     * Checks whether the path is valid.
     *
     * @param path the directory's absolute path
     * @return true if it is a directory
     */
    public static boolean isPathValid(String path) {
        if (null == path) {
            return false;
        }

        File file = new File(path);
        return file.isDirectory();
    }
}
