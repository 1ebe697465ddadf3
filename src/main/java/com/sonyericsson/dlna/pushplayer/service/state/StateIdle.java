/*
 * Handles events while no command is in progress. Setup, play, pause, skip and seek first switch
 * the owner to a new StatePlayerBusy and then forward the command to the shared executor.
 * Terminate and the player notifications are forwarded without a state change. Errors go to
 * StateBase.error, which picks the next state from the error level.
 */
package com.sonyericsson.dlna.pushplayer.service.state;

import android.content.Intent;
import android.os.Bundle;

/**
 * Idle.
 */
public class StateIdle extends StateBase {
    private static final String TAG = "SemcDlnaPlayer";

    private static final String SUB_TAG = "StateIdle: ";

    @Override
    public void setup(final Intent intent) {
        // The state changes before the command is forwarded, so any command that arrives while
        // this one runs is held by StatePlayerBusy instead of being sent.
        mOwner.changeState(new StatePlayerBusy());
        final Bundle request = intent
                .getBundleExtra("com.sonyericsson.dlna.pushplayer.extra.SETUP_DATA");
        mObject.setup(request);
    }

    @Override
    public void play(final Intent intent) {
        mOwner.changeState(new StatePlayerBusy());
        mObject.play();
    }

    @Override
    public void pause(final Intent intent) {
        mOwner.changeState(new StatePlayerBusy());
        mObject.pause();
    }

    @Override
    public void skip(final Intent intent) {
        mOwner.changeState(new StatePlayerBusy());
        // If the extra is missing, the skip goes to track 0.
        final int track = intent.getIntExtra(
                "com.sonyericsson.dlna.pushplayer.extra.SKIP_TRACK", 0);
        mObject.skip(track);
    }

    @Override
    public void seek(final Intent intent) {
        mOwner.changeState(new StatePlayerBusy());
        // If the extra is missing, the seek goes to position 0.
        final int position = intent.getIntExtra(
                "com.sonyericsson.dlna.pushplayer.extra.SEEK_POSITION", 0);
        mObject.seek(position);
    }

    @Override
    public void terminate(final Intent intent) {
        // Always passes true, whatever the intent holds, and the state stays idle.
        mObject.terminate(true);
    }

    @Override
    public void deviceAvailable(final Intent intent) {
        // The default is true, so an intent without this extra starts playback. Unlike play(),
        // this path does not switch to StatePlayerBusy.
        final boolean start = intent.getBooleanExtra(
                "MediaService.Local.extra.DEVICE_AVAILABLE_AUTOSTART", true);

        if (start == true) {
            mObject.play();
        }
    }

    @Override
    public void trackChanged(final Intent intent) {
        // If the extra is missing, list number 0 is forwarded.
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
        final int state = intent.getIntExtra(
                "com.sonyericsson.dlna.pushplayer.extra.TRANSPORT_STATE", 0);
        // The default of -1 marks that no list number was given, as the ActiveObject
        // transitionComplete doc describes.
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
