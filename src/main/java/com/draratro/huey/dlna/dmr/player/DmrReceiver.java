/*
 * The broadcast entry point for renderer requests. It drops intents without a command, then hands
 * each remaining intent to the controller chosen by its instance id, which runs the command and
 * broadcasts the response.
 */
package com.draratro.huey.dlna.dmr.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DmrReceiver extends BroadcastReceiver {

    private static final String TAG = "Huey";

    /**
     * Subclasses must override this; with the base null, any intent that has a command would throw
     * a NullPointerException in onReceive.
     */
    protected DmrController getController(int iid) {
        return null;
    }

    @Override
    public void onReceive(Context context,  Intent intent) {
        String command = intent.getStringExtra(DmrController.EXTRA_COMMAND);

        if (command == null || command.length() == 0) {
            Log.e(TAG, "onReceive: Ignore intent with empty command");
            return;
        }

        Log.d(TAG, "onReceive: " + intent.getAction() + ": " + command);
        // The instance id is read as an int, and an absent extra selects instance 0.
        getController(intent.getIntExtra(
                DmrController.EXTRA_INSTANCE_ID, 0)).dispatchIntent(context, intent);
    }
}
