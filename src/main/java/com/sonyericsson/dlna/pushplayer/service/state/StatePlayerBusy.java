/*
 * Holds the service while a forwarded command runs. Setup and control commands are not forwarded
 * but stored in this instance, one slot for setup and one for control, each keeping only the
 * latest. When transitionComplete arrives, fireLatestEvent replays the stored command, with setup
 * before control, and then clears both. Terminate and the player notifications still go straight
 * to the executor.
 */
package com.sonyericsson.dlna.pushplayer.service.state;

import android.content.Intent;

/**
 * Player busy.
 */
public class StatePlayerBusy extends StateBase {
    private static final String TAG = "SemcDlnaPlayer";

    private static final String SUB_TAG = "StatePlayerBusy: ";

    @Override
    public void setup(final Intent intent) {
        // A newer setup replaces an older one. On replay a stored setup wins, and a stored control
        // is dropped.
        mLatestSetup = intent;
    }

    @Override
    public void play(final Intent intent) {
        // Play, pause, skip and seek share one slot. For example, play then seek 30 while busy
        // replays only seek 30.
        mLatestControl = intent;
    }

    @Override
    public void pause(final Intent intent) {
        mLatestControl = intent;
    }

    @Override
    public void skip(final Intent intent) {
        mLatestControl = intent;
    }

    @Override
    public void seek(final Intent intent) {
        mLatestControl = intent;
    }

    @Override
    public void terminate(final Intent intent) {
        // Forwarded at once, and the stored commands are never replayed.
        mObject.terminate(true);
    }

    @Override
    public void deviceAvailable(final Intent intent) {
        final boolean start = intent.getBooleanExtra(
                "MediaService.Local.extra.DEVICE_AVAILABLE_AUTOSTART", true);

        if (start == true) {
            // Play goes straight to the executor even while busy, without being stored.
            mObject.play();
        }
    }

    @Override
    public void trackChanged(final Intent intent) {
        final int listNo = intent.getIntExtra(
                "MediaService.Local.extra.TRACK_CHANGED_LIST_NO", 0);
        mObject.trackChanged(listNo);
    }

    @Override
    public void started(final Intent intent) {
        mObject.started();
    }

    @Override
    public void stopped(final Intent intent) {
        mObject.stopped();

    }

    @Override
    public void transitionComplete(final Intent intent) {
        // Back to idle, then run the latest pending request
        mOwner.changeState(new StateIdle());
        // A stored command moves the owner to a new StatePlayerBusy and is forwarded before the
        // transition notice below. With nothing stored, the owner stays in the new StateIdle.
        fireLatestEvent();

        final int state = intent.getIntExtra(
                "com.sonyericsson.dlna.pushplayer.extra.TRANSPORT_STATE", 0);
        // -1 marks that no list number was given, as in StateIdle.
        final int listNo = intent.getIntExtra(
                "com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_LIST_NO", -1);
        mObject.transitionComplete(state, listNo);
    }

    @Override
    public void error(final Intent intent) {
        super.error(intent);
    }

    @Override
    public void endOfMedia(final Intent intent) {
    	mObject.endOfMedia();
    }
}
