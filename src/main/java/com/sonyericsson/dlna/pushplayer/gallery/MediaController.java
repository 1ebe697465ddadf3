package com.sonyericsson.dlna.pushplayer.gallery;

import android.os.Bundle;

/**
 * This is provide a command set to control DLNA player.
 */
public interface MediaController {

    /**
     * Notice to setup player about contents what to play next.
     * 
     * @param req Request Bundle that includes contents information.
     */
    public void setup(Bundle req);

    /**
     * Notice to pause playing media to player.
     */
    public void pause();

    /**
     * Notice to start playing media to player.
     */
    public void play();

    /**
     * Notice to terminate current playing media to player.
     */
    public void terminate();

    /**
     * Notice to play next content to player.
     */
    public void next();

    /**
     * Notice to play previous content to player.
     */
    public void prev();

    /**
     * Notice to skip to content to player.
     * 
     * @param index needing content's index that will be played.
     */
    public void skip(int index);

    /**
     * Notice to position media to player.
     * 
     * @param sec seek position
     */
    public void seek(int sec);

    /**
     * Ask to the player for getting current time.
     */
    public void getCurrentTime();

    /**
     * Request To Get Current Content
     */
    public void requestContent();

    /**
     * Request to Get Current Contents List
     */
    public void requestContentsList();

}
