package com.sonyericsson.dlna.pushplayer.service.event;

import android.os.Bundle;

/**
 * Active Object interface<br>
 * <br>
 * Implemented by Proxy and NullActiveObject
 * 
 */
public interface ActiveObject {
    /*
     * Control
     */
    /**
     * Setup
     * 
     * @param request
     *            Setup parameter
     */
    void setup(final Bundle request);

    /**
     * Play
     */
    void play();

    /**
     * Pause
     */
    void pause();

    /**
     * Terminate
     * 
     * @param isDestroy
     *            destroy flag
     */
    void terminate(final boolean isDestroy);

    /**
     * EndOfMedia
     */
    void endOfMedia();

    /*
     * UPnP
     */
    /**
     * Started
     */
    void started();

    /**
     * Stopped
     */
    void stopped();

    /**
     * Skip
     * 
     * @param track
     *            playing trackNo
     */
    void skip(final int track);

    /**
     * Seek
     * 
     * @param position
     *            playing seek position
     */
    void seek(final int position);

    /*
     * Internal
     */
    /**
     * TrackChanged
     * 
     * @param listNo
     *            playing audio listNo when the PlayerService transitions &gt;
     *            PLAYING &gt; TRANSITIONING &gt; PLAYIG
     */
    void trackChanged(final int listNo);

    /**
     * TransitionComplete
     * 
     * @param state
     *            playing state
     * @param listNo
     *            playing audio contents listNo No value is -1
     */
    void transitionComplete(final int state, final int listNo);

    /**
     * NoticeError
     * 
     * @param errorCode
     *            errorCode
     * @param errorLevel
     *            errorLevel
     * @param listNo
     *            playing audio contents listNo
     */
    void noticeError(final int errorCode, final int errorLevel, final int listNo);
}
