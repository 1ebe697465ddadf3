/*
 * Maps a numeric error code to a localized message from the app resources, falling back to a
 * default message for any other code.
 */
package com.sonyericsson.dlna.pushplayer.gateway.util;

import android.content.Context;
import android.util.Log;

import com.sonyericsson.dlna.R;

public class ErrorUtil {

    private final static String TAG = "SemcDlnaPlayer";
    private final static String SUB_TAG = "ErrorUtil :";

    /** Get error message. */
    public static String getErrorMessage(
            Context context, int errorCode) {

        // Loads the default text first so that a code outside the three cases below still yields a
        // message.
        CharSequence msg = context.getText(R.string.errorMessageDefault);

        switch (errorCode) {
        case 90901:
            msg = context.getText(R.string.errorMessageFatal);
            break;
        case 90902:
            msg = context.getText(R.string.errorMessageWarrning);
            break;
        case 90903:
            msg = context.getText(R.string.errorMessageNetworkUnconnected);
            break;
        // An unknown code, such as 0, keeps the default text and only logs a warning.
        default:
            Log.w(TAG, SUB_TAG + "error code is unjust.");
            break;
        }

        return String.valueOf(msg);
    }

}
