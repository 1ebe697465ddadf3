package com.sonyericsson.dlna.pushplayer.service.state;

import android.content.Intent;
import android.os.Bundle;

/**
 * Waiting setup.
 */
public class StateWatingSetup extends StateBase {
    private static final String TAG = "SemcDlnaPlayer";

    private static final String SUB_TAG = "StateWatingSetup: ";

    @Override
    public void setup(final Intent intent) {
        // Only setup leaves this state; every other event except errors is dropped.
        mOwner.changeState(new StatePlayerBusy());
        final Bundle request = intent
                .getBundleExtra("com.sonyericsson.dlna.pushplayer.extra.SETUP_DATA");
        mObject.setup(request);
    }

    @Override
    public void play(final Intent intent) {
    	// This is ignored until a new setup arrives.
    }

    @Override
    public void pause(final Intent intent) {
        // This is ignored until a new setup arrives.
    }

    @Override
    public void skip(final Intent intent) {
        // This is ignored until a new setup arrives.
    }

    @Override
    public void seek(final Intent intent) {
        // This is ignored until a new setup arrives.
    }

    @Override
    public void terminate(final Intent intent) {
        // This is ignored until a new setup arrives.
    }

    @Override
    public void deviceAvailable(final Intent intent) {
        // This is ignored until a new setup arrives.
    }

    @Override
    public void trackChanged(final Intent intent) {
        // This is ignored until a new setup arrives.
    }

    @Override
    public void started(final Intent intent) {
        // This is ignored until a new setup arrives.
    }

    @Override
    public void stopped(final Intent intent) {
        // This is ignored until a new setup arrives.
    }

    @Override
    public void transitionComplete(final Intent intent) {
        // This is ignored until a new setup arrives.
    }

    @Override
    public void error(final Intent intent) {
        // Errors still change state here. Level 2 with a code outside 0 to 699999 moves to idle,
        // and other levels set waiting setup again.
        super.error(intent);
    }

	@Override
	public void endOfMedia(Intent intent) {
		// This is ignored until a new setup arrives.
	}
}
