package com.sonyericsson.dlna.pushplayer.service;

/**
 * DLNA PushPlayer Listener. Listen to each event of DLNA play back status.
 */
public interface DlnaPlayerListener {

    /**
     * Reflect the device discovery result in UI.
     * 
     * @param isSuccess The result.
     */
    void deviceAvailable(boolean isSuccess);

    /**
     * Call when play is started.
     * 
     * @param listNo The index of contents.
     */
    void started(int listNo);

    /**
     * Call when play is stopped.
     */
    void stopped();

    /**
     * Call when track change is done.
     * 
     * @param listNo The index of contents.
     */
    void trackChanged(int listNo);

    /**
     * Call when transition is completed.
     * 
     * @param state The state.
     * @param listNo The index of contents.
     */
    void transitionComplete(int state, int listNo);

    /**
     * Call when end of media.
     */
    void endOfMedia();

    /**
     * Call when error occurred.
     * 
     * @param status The error code.
     * @param errorLevel The error level.
     * @param listNo The index of contents.
     */
    void errorNotice(int status, int errorLevel, int listNo);
}
