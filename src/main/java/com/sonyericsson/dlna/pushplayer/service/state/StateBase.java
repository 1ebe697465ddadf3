package com.sonyericsson.dlna.pushplayer.service.state;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sonyericsson.dlna.pushplayer.service.event.ActiveObject;
import com.sonyericsson.dlna.pushplayer.service.event.NullActiveObject;

/**
 * This class is the base class of the state class. When a state is generated from this class it is
 * inherited. The following methods are implemented related to the state class.<br>
 * <br>
 * Responsible<br>
 * when the control command is received<br>
 * when control command PLAY is received<br>
 * when control command PAUSE is received<br>
 * when control command SKIP is received<br>
 * when control command SEEK is received<br>
 * when the Device Available is notified<br>
 * after of current playing track is finished<br>
 * when a track transition is complete<br>
 * when an error occurs in the player instance
 */
public abstract class StateBase {

    /**
     * Idle
     */
    public static final int STATE_IDLE = 0;

    /**
     * Player busy
     */
    public static final int STATE_PLAYER_BUSY = 1;

    /**
     * Waiting setup
     */
    public static final int STATE_WAITING_SETUP = 2;

    /**
     * Static instance of inheritance owner.
     */
    static StateOwner mOwner;

    /**
     * Static instance of inheritance ActiveObject.
     */
    static ActiveObject mObject = new NullActiveObject();

    /**
     * Latest setup Intent.
     */
    protected Intent mLatestSetup = null;

    /**
     * Latest control Intent.
     */
    protected Intent mLatestControl = null;

    private static final String TAG = "SemcDlnaPlayer";

    private static final String SUB_TAG = "StateBase: ";

    /**
     * Acquisition of class distinction.
     * 
     * @return State of service
     */
    public int getState() {
        // Derived from the concrete class. A subclass other than the three known ones reports
        // STATE_IDLE.
        int state = STATE_IDLE;

        if (this instanceof StateIdle) {
            state = STATE_IDLE;
        }
        else if (this instanceof StatePlayerBusy) {
            state = STATE_PLAYER_BUSY;
        }
        else if (this instanceof StateWatingSetup) {
            state = STATE_WAITING_SETUP;
        }
        return state;
    }

    /**
     * This interface is an inherited method from StateOwner in order to notify the management class
     * of a state change
     * 
     * @param owner
     *            StateOwner instance
     */
    public final void setOwner(final StateOwner owner) {
        // mOwner is static, so setting it on any state instance sets it for every state, including
        // ones created later.
        mOwner = owner;
    }

    /**
     * This interface registers the ActiveObject instance.
     * 
     * @param executor
     *            ActiveObject instance
     */
    public final void setExecutor(final ActiveObject executor) {
        // Also static: the executor registered here is used by all states. Until this is called,
        // every call reaches NullActiveObject and only logs.
        mObject = executor;
    }

    /**
     * When the control command is received.
     * 
     * @param intent
     *            Intent
     */
    public abstract void setup(Intent intent);

    /**
     * When the control command PLAY is received.
     * 
     * @param intent
     *            Intent
     */
    public abstract void play(Intent intent);

    /**
     * When the control command PAUSE is received.
     * 
     * @param intent
     *            Intent
     */
    public abstract void pause(Intent intent);

    /**
     * When the control command SKIP is received.
     * 
     * @param intent
     *            Intent
     */
    public abstract void skip(Intent intent);

    /**
     * When the control command SEEK is received.
     * 
     * @param intent
     *            Intent
     */
    public abstract void seek(Intent intent);

    /**
     * Receive terminate.
     * 
     * @param intent
     *            Intent
     */
    public abstract void terminate(Intent intent);

    /**
     * Notified the Device Available.
     * 
     * @param intent
     *            Intent
     */
    public abstract void deviceAvailable(Intent intent);

    /**
     * Current playing is finished,But next playing is exists.
     * 
     * @param intent
     *            Intent
     */
    public abstract void trackChanged(Intent intent);

    /**
     * After of current playing track is started.
     * 
     * @param intent
     *            Intent
     */
    public abstract void started(Intent intent);

    /**
     * After of current playing track is stopped.
     * 
     * @param intent
     *            Intent
     */
    public abstract void stopped(Intent intent);

    /**
     * When an internal state transition is complete.
     * 
     * @param intent
     *            Intent
     */
    public abstract void transitionComplete(Intent intent);

    /**
     * When the end of the media is reached.
     * 
     * @param intent
     *            Intent
     */
    public abstract void endOfMedia(Intent intent);

    /**
     * When an error occurs in the functions<br>
     * <br>
     * ERROR_LEVEL 1:<br>
     * Changes to waiting for a new setup.<br>
     * ERROR_LEVEL 2:<br>
     * Error codes inside 0 to 699999 are only notified. Other codes change to idle and run the
     * latest pending request.<br>
     * Other ERROR_LEVEL:<br>
     * Handled as level 1.<br>
     * <br>
     * Error codes outside 0 to 699999 are notified with 700000 subtracted, except for an unknown
     * level.
     * 
     * @param intent
     *            Intent
     */
    public void error(final Intent intent) {
        // Missing extras read as 0. With no ERROR_LEVEL the unknown-level branch runs; with no
        // ERROR_CODE the error counts as in the 0 to 699999 range.
        int errorCode = intent.getIntExtra("com.sonyericsson.dlna.pushplayer.extra.ERROR_CODE", 0);
        int errorLevel = intent.getIntExtra("com.sonyericsson.dlna.pushplayer.extra.ERROR_LEVEL", 0);
        final int listNo = intent.getIntExtra(
                "com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_LIST_NO", 0);

        switch (errorLevel) {
            // -------------------------------------------------------------
            // 1
            // -------------------------------------------------------------
            case 1:
                // Level 1 always leaves the current state for waiting setup, whatever the code.
                mOwner.changeState(new StateWatingSetup());
                // Codes outside 0 to 699999 lose the 700000 offset before notification. For
                // example, 700042 becomes 42, and a negative code such as -5 becomes -700005.
                if (errorCode >= 0 && errorCode < 700000) {
                    // playerService Error
                }
                else {
                    // Remove the 700000 offset
                    errorCode -= 700000;
                }
                break;
            // -------------------------------------------------------------
            // 2
            // -------------------------------------------------------------
            case 2:

                // Level 2 with a code in range only notifies and keeps the current state.
                if (errorCode >= 0 && errorCode < 700000) {
                    // playerService Error only notification
                }
                else {
                    // The state changes to idle first so that fireLatestEvent can move it on to
                    // busy if something is pending; otherwise it stays idle.
                    mOwner.changeState(new StateIdle());
                    // Pending requests are read from this old instance; the new idle state starts
                    // with none.
                    fireLatestEvent();

                    // Remove the 700000 offset
                    errorCode -= 700000;
                }
                break;
            // -------------------------------------------------------------
            // Unknown level
            // -------------------------------------------------------------
            default:
                mOwner.changeState(new StateWatingSetup());

                Log.w(TAG, SUB_TAG + "Unknown ERROR_LEVEL :" + String.valueOf(errorLevel));
                // An unknown level is reported as 1, and the code is passed on without the offset
                // removed.
                errorLevel = 1;
                break;
        }
        // Always reached, so every error is reported exactly once, after any state change.
        mObject.noticeError(errorCode, errorLevel, listNo);
    }

    /**
     * Latest Intent playing.<br>
     * Priority is setup &gt; control
     */
    protected void fireLatestEvent() {
        // A pending setup has priority over a pending control
        if (mLatestSetup != null) {
            // A pending setup wins. Any pending control is dropped with it, because both fields
            // are cleared below.
            final Bundle request = mLatestSetup
                    .getBundleExtra("com.sonyericsson.dlna.pushplayer.extra.SETUP_DATA");
            // In every branch the state changes to busy before the executor is called, so events
            // arriving meanwhile are held as pending.
            mOwner.changeState(new StatePlayerBusy());
            mObject.setup(request);
        }
        else if (mLatestControl != null) {
            // Other latest control execution

            final String action = mLatestControl.getAction();

            if ("com.sonyericsson.dlna.pushplayer.action.PLAY".equals(action) == true) {
                mOwner.changeState(new StatePlayerBusy());
                mObject.play();
            }
            else if ("com.sonyericsson.dlna.pushplayer.action.PAUSE".equals(action) == true) {
                mOwner.changeState(new StatePlayerBusy());
                mObject.pause();
            }
            else if ("com.sonyericsson.dlna.pushplayer.action.SKIP".equals(action) == true) {
                mOwner.changeState(new StatePlayerBusy());
                // A missing SKIP_TRACK reads as 0.
                final int track = mLatestControl
                        .getIntExtra("com.sonyericsson.dlna.pushplayer.extra.SKIP_TRACK", 0);
                mObject.skip(track);
            }
            else if ("com.sonyericsson.dlna.pushplayer.action.SEEK".equals(action) == true) {
                mOwner.changeState(new StatePlayerBusy());
                // A missing SEEK_POSITION reads as 0.
                final int position = mLatestControl
                        .getIntExtra("com.sonyericsson.dlna.pushplayer.extra.SEEK_POSITION", 0);
                mObject.seek(position);
            }
            else {
                // An unknown action is logged and dropped, and the state is not changed.
                Log.w(TAG, SUB_TAG + "fireLatestEvent - Unknown Action: " + action);
            }
        }
        // Both fields are cleared in every case, so a pending request fires at most once.
        mLatestSetup = null;
        mLatestControl = null;
    }

    /**
     * This interface notifies the class related to change of state.
     */
    public interface StateOwner {
        /**
         * This interface notifies the management class of a change of state.
         * 
         * @param state
         *            StateBase instance
         */
        public void changeState(StateBase state);
    }
}
