/*
 * Adapts one android.media.MediaPlayer to MediaPlayerEx by passing every call straight through,
 * with no state of its own, no argument checks and no caught exceptions. Platform exceptions and
 * the player's state rules therefore reach the caller unchanged: setDataSource must come before
 * prepareAsync, and start is only valid once the prepared listener has fired.
 */
package com.sonyericsson.dlna.common.stub;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class MediaPlayerExImpl implements MediaPlayerEx {
    /**
     * The wrapped player is assigned only by the constructor, so release here ends the life of
     * that same instance.
     */
    private MediaPlayer mObj;

    public MediaPlayerExImpl(MediaPlayer object) {
        mObj = object;
    }

    @Override
    public int getCurrentPosition() {
        return mObj.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mObj.getDuration();
    }

    @Override
    public void pause() throws IllegalStateException {
        mObj.pause();
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        // Returns at once; success or failure is reported later through the listeners set below,
        // so they need to be registered before this call.
        mObj.prepareAsync();
    }

    @Override
    public void release() {
        // After release the wrapped player cannot be reused, whereas reset returns it to the idle
        // state, ready for a new setDataSource.
        mObj.release();
    }

    @Override
    public void reset() {
        mObj.reset();
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        mObj.seekTo(msec);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        mObj.setDataSource(context, uri);
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        mObj.setOnBufferingUpdateListener(listener);
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mObj.setOnCompletionListener(listener);
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mObj.setOnErrorListener(listener);
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mObj.setOnInfoListener(listener);
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mObj.setOnPreparedListener(listener);
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        mObj.setOnSeekCompleteListener(listener);
    }

    @Override
    public void start() throws IllegalStateException {
        mObj.start();
    }

    @Override
    public void stop() throws IllegalStateException {
        mObj.stop();
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        mObj.setVolume(leftVolume, rightVolume);
    }
}
