/*
 * Implements every ActiveObject call as a no-op that only writes a warning to the Android log, so
 * the state classes can call their static executor before setExecutor registers a real one.
 * StateBase starts with this object, so commands sent before registration are dropped, not queued
 * or replayed later.
 */
package com.sonyericsson.dlna.pushplayer.service.event;

import android.os.Bundle;
import android.util.Log;

/**
 * ActiveObject used before a real executor is set. Every call only logs a warning.
 */
public class NullActiveObject implements ActiveObject {
    /**
     * Same log tag as the other player classes, so all their messages can be filtered together.
     */
    private static final String TAG = "SemcDlnaPlayer";

    /**
     * Put in front of each message so the warning shows which class dropped the call.
     */
    private static final String SUB_TAG = "NullActiveObject: ";

    @Override
    public void endOfMedia() {
        Log.w(TAG, SUB_TAG + "invalid: endOfMedia");
    }

    @Override
    public void noticeError(final int errorCode, final int errorLevel, final int listNo) {
        Log.w(TAG, SUB_TAG + "invalid: noticeError");
    }

    @Override
    public void setup(final Bundle request) {
        Log.w(TAG, SUB_TAG + "invalid: setup");
    }

    @Override
    public void skip(final int track) {
        Log.w(TAG, SUB_TAG + "invalid: skip");
    }

    @Override
    public void seek(final int position) {
        Log.w(TAG, SUB_TAG + "invalid: seek");
    }

    @Override
    public void play() {
        Log.w(TAG, SUB_TAG + "invalid: play");
    }

    @Override
    public void pause() {
        Log.w(TAG, SUB_TAG + "invalid: pause");
    }

    @Override
    public void started() {
        Log.w(TAG, SUB_TAG + "invalid: started");
    }

    @Override
    public void stopped() {
        Log.w(TAG, SUB_TAG + "invalid: stopped");
    }

    @Override
    public void transitionComplete(final int state, final int listNo) {
        Log.w(TAG, SUB_TAG + "invalid: transitionComplete");
    }

    /**
     * Only logs and runs no final request, so calling terminate before an executor is set leaves
     * nothing to shut down.
     */
    @Override
    public void terminate(final boolean isDestroy) {
        Log.w(TAG, SUB_TAG + "invalid: terminate");
    }

    @Override
    public void trackChanged(final int listNo) {
        Log.w(TAG, SUB_TAG + "invalid: trackChanged");
    }
}
