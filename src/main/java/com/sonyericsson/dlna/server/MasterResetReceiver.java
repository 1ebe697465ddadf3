/*
 * On its broadcast, wipes the app's stored state. It empties the default preferences and the
 * PREF_DEFAULT file through their editors, then deletes everything under the shared_prefs
 * directory. That directory is also removed when all its contents went. Finally it deletes the
 * contents of the files directory, which itself is kept.
 */
package com.sonyericsson.dlna.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

public class MasterResetReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        // Clearing through the editors also empties the in-memory copies held for this process,
        // which deleting the files alone would leave in place.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.clear();
        prefEditor.apply();
        SharedPreferences preference = context.getSharedPreferences(PreferenceDef.PREF_DEFAULT, 0);
        prefEditor = preference.edit();
        prefEditor.clear();
        prefEditor.apply();
        String ddPath = context.getApplicationInfo().dataDir + "/shared_prefs/";
        boolean isSuccess = deleteFiles(ddPath);
        // The directory is removed only if every file in it was deleted; a failed delete of the
        // directory itself is ignored.
        if (true == isSuccess) {
            File f = new File(ddPath);
            if (f.exists() && !f.delete()) {
            }
        }
        deleteFiles(context.getFilesDir().getAbsolutePath() + "/");
    }

    // Recursively deletes the contents of the given directory; path must end with "/"
    private static boolean deleteFiles(String path) {
        // Returns false when any entry could not be deleted; a missing or empty directory gives
        // true, since there is nothing to list. A subdirectory is deleted only after all of its
        // own contents were.
        boolean ret = true;
        String[] list = new File(path).list();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                File file = new File(path + list[i]);
                boolean isSuccess = false;
                if (file.isFile()) {
                    isSuccess = file.delete();
                } else {
                    boolean isContentDeleted = deleteFiles(path + list[i] + "/");
                    isSuccess = isContentDeleted == true ? file.delete() : isContentDeleted;
                }
                if (!isSuccess) {
                    ret = false;
                }
            }
        }
        return ret;
    }
}
