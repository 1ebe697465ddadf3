/*
 * Wipes this application's stored settings and files when the master-reset broadcast arrives.
 * onReceive checks the action and passes the shared-preferences and internal-files directory paths
 * to FileUtil.delete; any other action is ignored.
 */
package com.sonyericsson.dlna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sonyericsson.dlna.common.FileUtil;

/**
 * Receives intents from system to handle master clear.
 */
public class MasterResetReceiver extends BroadcastReceiver {
    private static final String LOGTAG = "SemcDlna: MasterResetReceiver: ";

    // Disable / enable logging on the method level..
    private static final boolean FUNCTION = true;

    /**
     * MASTERRESET.
     */
    public static final String MASTER_RESET =
            "com.sonyericsson.settings.MASTERRESET";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (FUNCTION) {
            Log.v(LOGTAG, "onReceive/in");
        }
        // The targets are the app's data folder's shared_prefs/ and files/ (/data/data/<package>/
        // on a device), so every preference PrefUtil keeps returns to its getter default
        // afterwards.
        if (MASTER_RESET.equals(intent.getAction())) {
            String dataDir = context.getApplicationInfo().dataDir;
            // Remove shared preference file
            FileUtil.delete(dataDir + "/shared_prefs/");
            // Remove internal storage file
            FileUtil.delete(dataDir + "/files/");
        }
        if (FUNCTION) {
            Log.v(LOGTAG, "onReceive/out");
        }
    }
}
