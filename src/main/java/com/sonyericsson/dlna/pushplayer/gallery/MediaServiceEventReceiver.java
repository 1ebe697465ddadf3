/*
 * Turns the player's broadcasts into Handler messages. The constructor registers an anonymous
 * receiver for the eight actions in the shared filter. Each broadcast becomes one Message whose
 * data Bundle holds an EVENT_TYPE int plus any extras copied from the intent. deactiveReceiver has
 * to run before release, because it unregisters the receiver object that release drops.
 */
package com.sonyericsson.dlna.pushplayer.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * This class receives broadcasts from the player
 * and forwards them as messages to a handler.
 */
public class MediaServiceEventReceiver extends ContextWrapper {

    private static final String SUB_TAG = "MediaServiceEventReceiver: ";
    private static final String TAG = "SemcDlnaPlayer";

    /**
     * Registered with this wrapper's context in the constructor; the same object must be handed to
     * unregisterReceiver.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Target of every converted event; read from inside onReceive.
     */
    private Handler mHandler;

    /**
     * Static, so one filter built once in the static block is shared by every instance.
     */
    private static IntentFilter mFilter = new IntentFilter();
    static {
        mFilter.addAction("com.sonyericsson.dlna.pushplayer.action.TRACK_CHANGED");
        mFilter.addAction("com.sonyericsson.dlna.pushplayer.action.STARTED");
        mFilter.addAction("com.sonyericsson.dlna.pushplayer.action.STOPPED");
        mFilter.addAction("com.sonyericsson.dlna.pushplayer.action.TRANSITION_COMPLETE");
        mFilter.addAction("com.sonyericsson.dlna.pushplayer.action.END_OF_MEDIA");
        mFilter.addAction("com.sonyericsson.dlna.pushplayer.action.ERROR");
        mFilter.addAction("com.sonyericsson.dlna.pushplayer.action.PLAYLIST");
        mFilter.addAction("com.sonyericsson.dlna.pushplayer.action.CURRENT_TIME");
    }

    /**
     * MediaServiceEventReceiver's constructor
     * 
     * @param base original context.
     * @param h handler that receives the converted player events.
     */
    public MediaServiceEventReceiver(Context base, Handler h) {
        super(base);
        // Every action in the filter has a branch below, so each message sent carries an
        // EVENT_TYPE.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // A fresh Bundle for each broadcast, so extras from one event never leak into the
                // next message.
                Bundle data = new Bundle();
                // Taken from mHandler so the message is bound to that handler's target.
                Message msg = mHandler.obtainMessage();

                if ("com.sonyericsson.dlna.pushplayer.action.TRACK_CHANGED".equals(action)) {
                    data.putInt("com.sonyericsson.dlna.pushplayer.extra.EVENT_TYPE", 1);
                    data.putBundle("com.sonyericsson.dlna.pushplayer.extra.CONTENT",
                        intent.getBundleExtra("com.sonyericsson.dlna.pushplayer.extra.CONTENT"));
                } else if ("com.sonyericsson.dlna.pushplayer.action.STARTED".equals(action)) {
                    data.putInt("com.sonyericsson.dlna.pushplayer.extra.EVENT_TYPE", 2);
                } else if ("com.sonyericsson.dlna.pushplayer.action.STOPPED".equals(action)) {
                    data.putInt("com.sonyericsson.dlna.pushplayer.extra.EVENT_TYPE", 3);
                } else if ("com.sonyericsson.dlna.pushplayer.action.TRANSITION_COMPLETE".equals(action)) {
                    // TRANSITION_COMPLETE becomes event type 8; a missing transport state arrives
                    // as 0.
                    data.putInt(
                        "com.sonyericsson.dlna.pushplayer.extra.EVENT_TYPE", 8);
                    data.putInt(
                        "com.sonyericsson.dlna.pushplayer.extra.TRANSPORT_STATE",
                        intent.getIntExtra(
                            "com.sonyericsson.dlna.pushplayer.extra.TRANSPORT_STATE",
                            0));
                    // A missing list number defaults to -1 here, whereas the ERROR branch uses 0
                    // for the same key.
                    data.putInt(
                        "com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_LIST_NO",
                        intent.getIntExtra(
                            "com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_LIST_NO",
                            -1));
                } else if ("com.sonyericsson.dlna.pushplayer.action.CURRENT_TIME".equals(action)) {
                    // A missing progress time is passed on as -1, so receivers can tell it apart
                    // from a real position such as 0.
                    data.putInt("com.sonyericsson.dlna.pushplayer.extra.EVENT_TYPE", 7);
                    data.putInt("com.sonyericsson.dlna.pushplayer.extra.PROGRESS_TIME",
                        intent.getIntExtra("com.sonyericsson.dlna.pushplayer.extra.PROGRESS_TIME",
                            -1));
                } else if ("com.sonyericsson.dlna.pushplayer.action.END_OF_MEDIA".equals(action)) {
                    data.putInt("com.sonyericsson.dlna.pushplayer.extra.EVENT_TYPE", 4);
                } else if ("com.sonyericsson.dlna.pushplayer.action.ERROR".equals(action)) {
                    data.putInt("com.sonyericsson.dlna.pushplayer.extra.EVENT_TYPE", 6);
                    // Absent error extras fall back to 0, and all three values are copied under
                    // the same keys.
                    int errorCode = intent.getIntExtra("com.sonyericsson.dlna.pushplayer.extra.ERROR_CODE", 0);
                    int errorLevel = intent.getIntExtra("com.sonyericsson.dlna.pushplayer.extra.ERROR_LEVEL", 0);
                    int errorListNo = intent.getIntExtra(
                        "com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_LIST_NO", 0);
                    data.putInt("com.sonyericsson.dlna.pushplayer.extra.ERROR_CODE", errorCode);
                    data.putInt("com.sonyericsson.dlna.pushplayer.extra.ERROR_LEVEL", errorLevel);
                    data.putInt("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_LIST_NO", errorListNo);
                } else if ("com.sonyericsson.dlna.pushplayer.action.PLAYLIST".equals(action)) {
                    data.putInt("com.sonyericsson.dlna.pushplayer.extra.EVENT_TYPE", 5);
                    // The list is passed on unchanged; if the extra is absent it is null, and
                    // PLAYLIST_NUM falls back to 0.
                    ArrayList<Bundle> list =
                        intent.getParcelableArrayListExtra("com.sonyericsson.dlna.pushplayer.extra.PLAYLIST");
                    int num = intent.getIntExtra("com.sonyericsson.dlna.pushplayer.extra.PLAYLIST_NUM", 0);
                    data.putParcelableArrayList("com.sonyericsson.dlna.pushplayer.extra.PLAYLIST", list);
                    data.putInt("com.sonyericsson.dlna.pushplayer.extra.PLAYLIST_NUM", num);
                }

                // setData replaces any data on the obtained message with this event's Bundle.
                msg.setData(data);
                mHandler.sendMessage(msg);
            }
        };
        // mHandler is assigned before registerReceiver, so the handler is already set when the
        // registered receiver first runs.
        mHandler = h;
        // From here on, broadcasts are delivered until deactiveReceiver is called.
        registerReceiver(mReceiver, mFilter);
    }

    /**
     * Drops the reference to the broadcast receiver.
     */
    public void release() {
        // Does not unregister; only drops the reference, so any later deactiveReceiver would pass
        // null.
        mReceiver = null;
    }

    /**
     * Unregisters the broadcast receiver.
     */
    public void deactiveReceiver() {
        // Unregisters the object registered in the constructor; call it before release.
        unregisterReceiver(mReceiver);
    }
}
