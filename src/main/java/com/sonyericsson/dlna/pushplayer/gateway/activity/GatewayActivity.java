/*
 * Receives an incoming intent and copies its action and extras into a static intent that other
 * code reads through getSendIntent. It then forwards a clone of that intent to
 * GalleryControllerActivity, unless the MIME type's top-level part is missing, is not listed in
 * GatewayConfig's classification array, or equals that array's first entry. onCreate and
 * onNewIntent both go through startController, which clears the finish flag. onPause sets the
 * flag, so the next onResume closes the activity instead of leaving it on screen.
 */
package com.sonyericsson.dlna.pushplayer.gateway.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sonyericsson.dlna.pushplayer.gallery.activity.GalleryControllerActivity;
import com.sonyericsson.dlna.pushplayer.gateway.config.GatewayConfig;
import com.sonyericsson.dlna.pushplayer.util.PlayerBaseActivity;

public class GatewayActivity extends PlayerBaseActivity {

    private static final String TAG = "SemcDlnaPlayer";
    private static final String SUB_TAG = "GateWayActivity :";

    private String mMediaType = "";

    /**
     * Set on pause and cleared by each startController call; if it is still true at resume, the
     * activity finishes.
     */
    private boolean mFinishFlg = false;

    /**
     * Static, so it outlives this instance and is replaced by every non-null intent handled, even
     * one later rejected for its MIME type.
     */
    private static Intent mSendIntent = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        startController(intent);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        startController(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFinishFlg = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mFinishFlg) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void startController(final Intent intent) {
        mFinishFlg = false;
        if (intent == null) {
            Log.w(TAG, SUB_TAG + "intent is null.");
            finish();
        } else {
            // Only the action and extras are carried over; the incoming type, data and component
            // are not copied.
            mSendIntent = new Intent(intent.getAction());
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mSendIntent.putExtras(bundle);
            }
            String mimeType = intent.getType();
            if (mimeType == null) {
                Log.w(TAG, SUB_TAG + "mimeType is unjust.");
                finish();
            } else {
                checkMimeType(mimeType);
                if ((mMediaType == null) || (mMediaType.length() == 0)) {
                    Log.w(TAG, SUB_TAG + "mimeType is unjust.");
                    finish();
                } else {
                	String[] mClassificationArray = GatewayConfig.getClassificationArray();
                	
                    // For "image/jpeg" the media type is "image"; if that equals the first
                    // classification entry, the activity just finishes and no controller is
                    // started.
                    if (mMediaType.equals(mClassificationArray[0])) {
                        finish();
                    } else {
                        Intent startIntent = (Intent) mSendIntent.clone();
                        
                    	startIntent.setClass(this, GalleryControllerActivity.class);
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        startActivity(startIntent);
                    }

                }

            }
        }
    }

    private void checkMimeType(final String mimeType) {
        // Only the text before the first slash is compared; a type with no slash compares as a
        // whole string.
        String[] contentType = mimeType.split("/");
        String[] mClassificationArray = GatewayConfig.getClassificationArray();
        // Reset first so a match from an earlier intent cannot survive; left empty when nothing
        // matches, which startController treats as invalid.
        mMediaType = "";

        for (int i = 0; i < mClassificationArray.length; i++) {
            if (mClassificationArray[i].equals(contentType[0])) {
                mMediaType = contentType[0];
                break;
            }

        }

    }

    public static Intent getSendIntent() {
        return mSendIntent;
    }

}
