/*
 * Adapter that passes every DlnaDmcPlayerEx call straight to one wrapped DlnaDmcPlayer, so callers
 * can be given another implementation of the interface instead. Arguments, return values and
 * exceptions thrown by the player go through unchanged. The only conversion is for transport and
 * position info: each is wrapped in TransportInfoExImpl or PositionInfoExImpl when present and
 * returned as null when absent.
 */
package com.sonyericsson.dlna.common.stub;

import android.content.Context;

import com.draratro.huey.dlna.DlnaDmcPlayer;
import com.draratro.huey.dlna.PositionInfo;
import com.draratro.huey.dlna.TransportInfo;

import java.io.IOException;
import java.util.Map;

public class DlnaDmcPlayerExImpl implements DlnaDmcPlayerEx {

    private DlnaDmcPlayer mObj;

    /**
     * Holds the player for the adapter's whole life, with no null check, so a null player makes
     * every call throw NullPointerException. Calling release does not clear this reference.
     */
    public DlnaDmcPlayerExImpl(DlnaDmcPlayer obj) {
        mObj = obj;
    }

    /* (非 Javadoc)
     * @see com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx#setOnCompletionListener(com.draratro.huey.dlna.DlnaDmcPlayer.OnCompletionListener)
     */
    @Override
    public void setOnCompletionListener(DlnaDmcPlayer.OnCompletionListener listener) {
        // The listener goes straight to the player and this adapter keeps no copy, so setting a
        // new listener replaces the old one only on the player's side.
        mObj.setOnCompletionListener(listener);
    }

    /* (非 Javadoc)
     * @see com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx#setOnChangeListener(com.draratro.huey.dlna.DlnaDmcPlayer.OnChangeListener)
     */
    @Override
    public void setOnChangeListener(DlnaDmcPlayer.OnChangeListener listener) {
        // Passed on unchanged; the player alone decides when and how often change callbacks fire.
        mObj.setOnChangeListener(listener);
    }

    /* (非 Javadoc)
     * @see com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx#setOnErrorListener(com.draratro.huey.dlna.DlnaDmcPlayer.OnErrorListener)
     */
    @Override
    public void setOnErrorListener(DlnaDmcPlayer.OnErrorListener listener) {
        // Passed on unchanged, so error callbacks come from the player and are not filtered here.
        mObj.setOnErrorListener(listener);
    }

    /* (非 Javadoc)
     * @see com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx#getDuration()
     */
    @Override
    public int getDuration() {
        // Value and unit are whatever the player reports; nothing is cached, so each call asks the
        // player again.
        return mObj.getDuration();
    }

    /* (非 Javadoc)
     * @see com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx#isPlaying()
     */
    @Override
    public boolean isPlaying() {
        // Asks the player on every call; no playing state is kept here.
        return mObj.isPlaying();
    }

    /* (非 Javadoc)
     * @see com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx#start()
     */
    @Override
    public void start() {
        mObj.start();
    }

    /* (非 Javadoc)
     * @see com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx#pause()
     */
    @Override
    public void pause() throws IllegalStateException {
        // An IllegalStateException from the player, for example when pausing in a state the player
        // rejects, reaches the caller unchanged.
        mObj.pause();
    }

    /* (非 Javadoc)
     * @see com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx#stop()
     */
    @Override
    public void stop() throws IllegalStateException {
        mObj.stop();
    }

    /* (非 Javadoc)
     * @see com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx#seekTo(int)
     */
    @Override
    public void seekTo(int msec) throws IllegalStateException, IOException {
        // msec is not range-checked here, and IllegalStateException and IOException from the
        // player reach the caller unchanged.
        mObj.seekTo(msec);
    }

    /* (非 Javadoc)
     * @see com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx#prepare()
     */
    @Override
    public void prepare() {
        // The interface declares no exceptions for prepare, so only runtime exceptions from the
        // player can come out of this call.
        mObj.prepare();
    }

    /* (非 Javadoc)
     * @see com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx#reset()
     */
    @Override
    public void reset() {
        mObj.reset();
    }

    /* (非 Javadoc)
     * @see com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx#release()
     */
    @Override
    public void release() {
        mObj.release();
    }

    /* (非 Javadoc)
     * @see com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx#setDataSource(android.content.Context, java.util.Map, java.lang.String)
     */
    @Override
    public int setDataSource(Context context, Map<String, String> resList, String metadataUri)
            throws IllegalArgumentException {
        // The int status comes straight from the player. The resource map and metadata URI are not
        // checked here, and IllegalArgumentException from the player reaches the caller.
        return mObj.setDataSource(context, resList, metadataUri);
    }

    /* (非 Javadoc)
     * @see com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx#setDataSource(android.content.Context, java.util.Map, java.lang.String, boolean)
     */
    @Override
    public int setDataSource(Context context, Map<String, String> resList, String metadataUri,
            boolean skipPreparing) throws IllegalArgumentException {
        // skipPreparing is passed to the player without being read here, so what it changes is up
        // to the player.
        return mObj.setDataSource(context, resList, metadataUri, skipPreparing);
    }

    /* (非 Javadoc)
     * @see com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx#setNextDataSource(android.content.Context, java.util.Map, java.lang.String)
     */
    @Override
    public int setNextDataSource(Context context, Map<String, String> resList, String metadataUri)
            throws IllegalArgumentException {
        // Passed on with the same arguments as setDataSource; the int status comes straight from
        // the player.
        return mObj.setNextDataSource(context, resList, metadataUri);
    }

    /* (非 Javadoc)
     * @see com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx#nextDataSource()
     */
    @Override
    public boolean nextDataSource() {
        // The boolean is the player's own result, passed back unchanged.
        return mObj.nextDataSource();
    }

    /* (非 Javadoc)
     * @see com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx#setProfilePriorityImage(java.util.Map)
     */
    @Override
    public void setProfilePriorityImage(Map<String, Integer> profilePriority) {
        // The same map reference is passed on for image, video and audio alike; this adapter makes
        // no copy.
        mObj.setProfilePriorityImage(profilePriority);
    }

    /* (非 Javadoc)
     * @see com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx#setProfilePriorityVideo(java.util.Map)
     */
    @Override
    public void setProfilePriorityVideo(Map<String, Integer> profilePriority) {
        mObj.setProfilePriorityVideo(profilePriority);

    }

    /* (非 Javadoc)
     * @see com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx#setProfilePriorityAudio(java.util.Map)
     */
    @Override
    public void setProfilePriorityAudio(Map<String, Integer> profilePriority) {
        mObj.setProfilePriorityAudio(profilePriority);

    }

    /* (非 Javadoc)
     * @see com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx#setDefaultTrackDuration(int)
     */
    @Override
    public void setDefaultTrackDuration(int duration) {
        // The duration is passed on without checks, so its unit and its handling of zero or
        // negative values are up to the player.
        mObj.setDefaultTrackDuration(duration);

    }

    /* (非 Javadoc)
     * @see com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx#getTransportInfo()
     */
    @Override
    public TransportInfoEx getTransportInfo() {
        TransportInfoEx objEx = null;
        // Each call makes a new wrapper around the player's current TransportInfo; a null result
        // stays null, so callers must check before use.
        TransportInfo obj = mObj.getTransportInfo();
        if (obj != null) {
            objEx = new TransportInfoExImpl(obj);
        }
        return objEx;
    }
    
    @Override
    public PositionInfoEx getCurrentPosition(){
        PositionInfoEx objEx = null;
        // Same pattern as getTransportInfo: a fresh PositionInfoExImpl each call, or null when the
        // player returns none.
        PositionInfo obj = mObj.getCurrentPosition();
        if (obj != null) {
            objEx = new PositionInfoExImpl(obj);
        }
        return objEx;
    }

    @Override
    public int getLastError() {
        return -1;
    }

    @Override
    public String getLastErrorMsg() {
        return null;
    }
}
