/*
 * Maps the result cursor of a browse query to a string resource id for an error message, or to 0
 * when the result has rows and no error. The cursor's extras supply the BrowseError and ErrorNo
 * values. ErrorNo picks a timeout or forbidden message, an empty result without ErrorNo picks "no
 * items found", and anything else gets the default message.
 */
package com.sonyericsson.dlna.provider;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.sonyericsson.dlna.R;

/**
 * Utilities class for error handling.
 */
public class ErrorHandling {
    /** Debug Flag */
    private static final boolean DEBUG = true;
    /** Debug Tag to be combined */
    private static final String TAG = "SemcDlna: ErrorHandling: ";

    /**
     * @param resultCursor The query result.
     * @return Error message resource identifier.
     */
    public static int getErrorMsgResId(final Cursor resultCursor) {
        int errorMsgResId = 0;
        int browseError = 0;
        int errorNo = 0;
        // Starts true so that a null cursor or missing extras count as an error.
        boolean hasBrowseErrorOccurred = true;
        int cursorCount = 0;

        if (resultCursor != null) {
            final Bundle extras = resultCursor.getExtras();
            cursorCount = resultCursor.getCount();
            if (extras != null) {
                // Check BrowseError
                browseError = extras.getInt("BrowseError");
                errorNo = extras.getInt("ErrorNo");

                if (DEBUG) {
                    Log.d(TAG, "  browseError: " + browseError);
                    Log.d(TAG, "  errorNumber: " + errorNo);
                    Log.d(TAG, "  cursorCount: " + cursorCount);
                }

                // Judge if data is obtained correctly
                if ((browseError == 0) && (cursorCount > 0)) {
                    hasBrowseErrorOccurred = false;
                }
            }

        }

        if (hasBrowseErrorOccurred) {
            // Set default error message
            errorMsgResId = R.string.dlnalib_strings_cds_err_defaut_message2_txt;
            // A nonzero ErrorNo picks a specific message: 2006 or 2104 gives timeout, 8403 gives
            // forbidden, and any other code keeps the default.
            if (errorNo != 0) {
                switch (errorNo) {
                    case 2006:
                    case 2104:
                        // Time out error
                        errorMsgResId = R.string.dlnalib_strings_cds_err_timeout_message2_txt;
                        break;
                    case 8403:
                        // Forbidden error
                        errorMsgResId = R.string.dlnalib_strings_cds_err_forbidden_message2_txt;
                        break;
                    default:
                        break;
                }
            } else {
                // With no ErrorNo, an empty result gives "no items found". A null cursor also
                // lands here, since count and ErrorNo stay 0. Rows with a nonzero BrowseError keep
                // the default message.
                if (cursorCount <= 0) {
                    errorMsgResId = R.string.dlnalib_strings_cds_err_no_items_found_message2_txt;
                }
            }
        }

        // Returns 0 only when the browse succeeded; otherwise it returns a string resource id.
        return errorMsgResId;
    }
}
