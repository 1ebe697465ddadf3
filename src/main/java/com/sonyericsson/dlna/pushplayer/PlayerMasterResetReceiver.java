/*
 * Handles a broadcast by wiping this app's saved settings. It clears the device info store, the
 * default preferences and the package-named preferences through their editors. It then deletes
 * every file under the app's shared_prefs directory, recursing into subfolders. The directory
 * itself is removed only if every entry inside it was deleted.
 */
package com.sonyericsson.dlna.pushplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sonyericsson.dlna.library.devicemanager.util.DeviceInfoUtil;

import java.io.File;

/**
 * Receive Master reset
 */
public class PlayerMasterResetReceiver extends BroadcastReceiver {

    /* Main tag name */
    private static final String TAG = "SemcDlnaPlayer";

    /* Sub tag name */
    private static final String SUB_TAG = "PlayerMasterResetReceiver :";

    @Override
    public void onReceive(Context context, final Intent intent) {
        // clear some saved data
        DeviceInfoUtil.clearSavedDeviceInfo(context);
        // Clearing through the editor empties the copy Android keeps in memory, which deleting the
        // files alone would leave in place.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.clear();
        prefEditor.apply();

        // Clear the package named preference
        prefEditor = context.getSharedPreferences("com.sonyericsson.dlna.pushplayer", Context.MODE_PRIVATE)
                .edit();
        prefEditor.clear();
        prefEditor.apply();

        // delete all file of "shared_prefs"
        String filePath = context.getApplicationInfo().dataDir + "/shared_prefs/";
        // The path ends in "/", as delete needs, because it appends child names directly.
        boolean isSuccess = delete(filePath);
        if (true == isSuccess) {
            File file = new File(filePath);
            if (file.exists()) {
                if (!file.delete()) {
                }
            }
        }
    }

    /**
     * Returns true for an empty or unlistable folder. For shared_prefs/ holding a.xml and
     * sub/b.xml, it deletes a.xml, recurses into shared_prefs/sub/, deletes b.xml, and then
     * deletes sub.
     */
    private static boolean delete(String filePath) {
        boolean ret = true;
        File file = new File(filePath);
        String[] children = file.list();
        if (null != children && 0 != children.length) {
            for (int i = 0; i < children.length; i++) {
                file = new File(filePath + children[i]);
                boolean isSuccess = true;
                if (file.isFile()) {
                    isSuccess = file.delete();
                } else {
                    isSuccess = delete(filePath + children[i] + "/");
                    if (true == isSuccess){
                        isSuccess = file.delete();
                    }
                }
                // A single failure makes the result false, but the loop still tries the remaining
                // entries.
                if (!isSuccess) {
                    ret = false;
                }
            }
        }
        return ret;
    }

}
