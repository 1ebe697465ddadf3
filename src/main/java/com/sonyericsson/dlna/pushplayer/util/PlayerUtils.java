/*
 * Shows user-facing and debug toasts from any thread by posting to the activity's UI thread, and
 * maps a MIME type to a small media-type code.
 */
package com.sonyericsson.dlna.pushplayer.util;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

public class PlayerUtils {

    private static final String TAG = "SemcDlnaPlayer";
    private static final String SUB_TAG = "PlayerUtils: ";
    /**
     * Each toast is created once, lazily on the UI thread with the application context, then
     * reused, so a new message replaces the text of the existing toast instead of queueing another
     * one.
     */
    private static Toast mToast = null;
    private static Toast mDebugToast = null;

    private static final String SLASH = "/";

    public static void showDebugToast(final Activity activity, final String string) {
        // A null activity silently shows nothing.
        if (activity != null) {
            Runnable runnable = new Runnable() {

                public void run() {
                    if (mDebugToast == null) {
                        mDebugToast = Toast.makeText(activity.getApplicationContext(), "", Toast.LENGTH_SHORT);
                    }
                    mDebugToast.setText("DEBUG:\n" + string);
                    mDebugToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    mDebugToast.show();
                }
            };
            activity.runOnUiThread(runnable);
        }
    }

    public static void showToast(final Activity activity, final String string) {

        if (activity != null) {
            Runnable runnable = new Runnable() {

                public void run() {
                    if (mToast == null) {
                        mToast = Toast.makeText(activity.getApplicationContext(), "", Toast.LENGTH_LONG);
                    }
                    mToast.setText(string);
                    mToast.show();
                }
            };
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Only the part before the first slash is compared, case-sensitively: video/mp4 gives 2,
     * image/png gives 3 and audio/mpeg gives 1, while text/plain, Video/mp4 or null give 0.
     */
    public static int getMediaType(String mimetype) {
        int type = 0; // unknown
        if (mimetype == null) {
            return type;
        }
        String[] temp = mimetype.split(SLASH);
        String mediaType = temp[0];

        if (mediaType.compareTo("image") == 0) {
            type = 3; 
        } else if (mediaType.compareTo("audio") == 0) { 
            type = 1; 
        } else if (mediaType.compareTo("video") == 0) {
            type = 2; 
        }
        return type;
    }

}
