package com.sonyericsson.dlna.pushplayer.media.impl;

import com.sonyericsson.dlna.datasource.DataSource;
import com.sonyericsson.dlna.pushplayer.media.MediaException;

/**
 * A state in a Player
 * 
 */
public interface PlayerState {
    /**
     * Get the name of the state. @return name of state as a String.
     */
    public String getStateString();

    /**
     * Get id for the state. @return id of state.
     */
    public int getState();

    /**
     * Will set the state of the owning Player to CLOSED.
     *
     * @throws java.lang.IllegalStateException
     *             If the method could not be
     *             completed due to the state of the object not being correct
     * @throws com.sonyericsson.dlna.pushplayer.media.MediaException
     *             If the player is already closed.
     */
    public void close() throws IllegalStateException, MediaException;

    /**
     * Release resources of the owning Player.
     * <ul>
     * <li>PREFETCHED -> REALIZED
     * <li>STARTED -> PREFETCHED
     * </ul>
     * In the other states a MediaException is thrown.
     *
     * @throws java.lang.IllegalStateException
     *             If the method could not be
     *             completed due to the state of the object not being correct
     * @throws com.sonyericsson.dlna.pushplayer.media.MediaException
     *             If the operation is not allowed in the current state.
     */
    public void deallocate() throws IllegalStateException, MediaException;

    /**
     * Prepare player for playback.
     * Only an UNREALIZED player can be realized; in the other states
     * a MediaException is thrown.
     *
     * @throws java.lang.IllegalStateException
     *             If the method could not be
     *             completed due to the state of the object not being correct
     * @throws com.sonyericsson.dlna.pushplayer.media.MediaException
     *             If the operation is not allowed in the current state.
     */
    public void realize() throws IllegalStateException, MediaException;

    /**
     * Start the playback of the playable object or device.
     * The state of the Player will be changed to STARTED.
     * It throws an exception only when the state is CLOSED.
     *
     * @throws java.lang.IllegalStateException
     *             If the method could not be completed due to the state of the object not being
     *             correct
     * @throws com.sonyericsson.dlna.pushplayer.media.MediaException
     *             If the operation is not allowed in the current state.
     */
    public void start() throws IllegalStateException, MediaException;

    /**
     * Pause the playback. A STARTED player moves to PREFETCHED,
     * a PREFETCHED player stays in its state.
     * In the other states a MediaException is thrown.
     *
     * @throws java.lang.IllegalStateException
     *             If the method could not be
     *             completed due to the state of the object not being correct
     * @throws com.sonyericsson.dlna.pushplayer.media.MediaException
     *             If the operation is not allowed in the current state.
     */
    public void pause() throws IllegalStateException, MediaException;

    /**
     * Go to next resource.
     *
     * @throws com.sonyericsson.dlna.pushplayer.media.MediaException
     */
    public void next() throws MediaException;

    /**
     * Set the data source of the content.
     *
     * @param ds The data source of content
     * @throws MediaException
     */
    public void setDataSource(DataSource ds) throws MediaException;

    /**
     * Set the data source of next video.
     *
     * @param ds The data source of next video.
     * @throws com.sonyericsson.dlna.pushplayer.media.MediaException
     */
    public void setNextDataSource(DataSource ds) throws MediaException;
    
    /**
     * Seek to the position assigned by the seekTime.
     *
     * @param seekTime The position need to seek.
     * @throws com.sonyericsson.dlna.pushplayer.media.MediaException
     */
    public void seekTo(int seekTime) throws MediaException;
    
}
