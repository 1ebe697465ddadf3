package com.sonyericsson.dlna.pushplayer.service;

import android.content.Context;
import android.os.Bundle;

import com.sonyericsson.dlna.pushplayer.media.DlnaMediaPlayer;

/**
 * Playback control contract used by the push player service. Callers obtain instances through
 * create.
 */
public abstract class DlnaPlayer {

    /**
     * Always builds a new DlnaPlayerImpl. Each call gives a separate player, so the one that was
     * initialized and set up must be kept.
     */
    public static DlnaPlayer create(Context context, MediaService mediaService,
            MediaContentsManager contentsMgr) {
        return new DlnaPlayerImpl(context, mediaService, contentsMgr);
    }

    /**
     * Initialize DlnaPlayer.
     */
    public abstract void initialize();

    /**
     * Add a listener to be notified by DlnaPlayer.
     * @param listener : DMP callback listener
     */
    public abstract void addListener(DlnaPlayerListener listener);

    /**
     * Setup DlnaPlayer.
     * @param setupData data to be setup
     */
    public abstract void setup(Bundle setupData);

    /**
     * Start DlnaPlayer process.
     */
    public abstract void start();

    /**
     * Stop DlnaPlayer process.
     */
    public abstract void stop();

    /**
     * Terminate DlnaPlayer process.
     */
    public abstract void terminate();

    /**
     * Update request from DlnaMediaPlayer.
     * @param dlnaMediaPlayer updated DlnaMediaPlayer
     * @param status DlnaMediaPlayer Status
     * @param trackUri track data
     */
    public abstract void playerUpdate(DlnaMediaPlayer dlnaMediaPlayer,
            String status, Object trackUri);

    /**
     * Skip tracks.
     * @param addValue number of tracks to skip
     */
    public abstract void skip(int addValue);

    /**
     * Seek to the tracking position.
     * @param position tracking position
     */
    public abstract void seek(int position);

    /**
     * Get current playback time.
     * @return current playback time
     */
    public abstract int getCurrentTime();
}
