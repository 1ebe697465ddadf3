package com.sonyericsson.dlna.pushplayer.gallery;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

/**
 * This class is implements methods that defined in mediaController.
 * MediaController's implemented methods will send broadcast to player.
 */
public class MediaControllerImpl extends ContextWrapper implements MediaController {

    private static final String SUB_TAG = "MediaControllerImpl: ";
    private static final String TAG = "SemcDlnaPlayer";

    /**
     * MediaControllerImpl's constructor
     * 
     * @param base original context
     */
    public MediaControllerImpl(Context base) {
        super(base);
    }

    /**
     * Notice to setup player about contents what to play next.
     * 
     * @param req Request Bundle that includes contents information.
     */
    @Override
    public void setup(Bundle req) {
        Intent intent = new Intent("com.sonyericsson.dlna.pushplayer.action.SETUP");
        intent.putExtra("com.sonyericsson.dlna.pushplayer.extra.SETUP_DATA", req);
        sendBroadcast(intent);
    }

    /**
     * Notice to pause playing media to player.
     */
    @Override
    public void pause() {
        Intent intent = new Intent("com.sonyericsson.dlna.pushplayer.action.PAUSE");
        sendBroadcast(intent);
    }

    /**
     * Notice to start playing media to player.
     */
    @Override
    public void play() {
        Intent intent = new Intent("com.sonyericsson.dlna.pushplayer.action.PLAY");
        sendBroadcast(intent);
    }

    /**
     * Notice to terminate current playing media to player.
     */
    @Override
    public void terminate() {
        Intent intent = new Intent("com.sonyericsson.dlna.pushplayer.action.TERMINATE");
        sendBroadcast(intent);
    }

    /**
     * Notice to play next content to player.
     */
    @Override
    public void next() {
        Intent intent = new Intent("com.sonyericsson.dlna.pushplayer.action.NEXT");
        sendBroadcast(intent);
    }

    /**
     * Notice to play previous content to player.
     */
    @Override
    public void prev() {
        Intent intent = new Intent("com.sonyericsson.dlna.pushplayer.action.PREV");
        sendBroadcast(intent);
    }

    /**
     * Notice to skip to content to player.
     * 
     * @param index needing content's index that will be played.
     */
    @Override
    public void skip(int index) {
        Intent intent = new Intent("com.sonyericsson.dlna.pushplayer.action.SKIP");
        intent.putExtra("com.sonyericsson.dlna.pushplayer.extra.SKIP_TRACK", index);
        sendBroadcast(intent);
    }

    /**
     * Notice to position media to player.
     * 
     * @param sec seek position
     */
    @Override
    public void seek(int sec) {
        Intent intent = new Intent("com.sonyericsson.dlna.pushplayer.action.SEEK");
        intent.putExtra("com.sonyericsson.dlna.pushplayer.extra.SEEK_POSITION", sec);
        sendBroadcast(intent);
    }

    /**
     * Ask to the player for getting current time.
     */
    @Override
    public void getCurrentTime() {
        Intent intent = new Intent("com.sonyericsson.dlna.pushplayer.action.GET_CURRENT_TIME");
        sendBroadcast(intent);
    }

    /**
     * Request To Get Current Content
     */
    @Override
    public void requestContent() {
        Intent intent = new Intent("com.sonyericsson.dlna.pushplayer.action.REQUEST_CONTENT");
        sendBroadcast(intent);
    }

    /**
     * Request to Get Current Contents List
     */
    @Override
    public void requestContentsList() {
        Intent intent = new Intent("com.sonyericsson.dlna.pushplayer.action.REQUEST_CONTENTS_LIST");
        sendBroadcast(intent);
    }

}
