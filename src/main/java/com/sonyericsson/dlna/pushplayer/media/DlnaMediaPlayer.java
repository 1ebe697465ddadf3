/*
 * Declares the contract for a DLNA media player: setting the current and next data source,
 * querying state, lifecycle and transport calls, time and seek in milliseconds, and listener
 * registration; every method except getState declares MediaException.
 */
package com.sonyericsson.dlna.pushplayer.media;

import com.sonyericsson.dlna.datasource.DataSource;

public interface DlnaMediaPlayer {

    /**
     * State codes returned by getState; numerically CLOSED (0) is the lowest and STARTED (400) the
     * highest, with each step 100 apart.
     */
    public static final int UNREALIZED = 100;
    public static final int REALIZED = 200;
    public static final int PREFETCHED = 300;
    public static final int STARTED = 400;
    public static final int CLOSED = 0;
    /**
     * Negative sentinel, so it cannot be confused with a non-negative millisecond position.
     */
    public static final int TIME_UNKNOWN = -1;

    public void setDataSource(DataSource source)
            throws MediaException;

    public void setNextDataSource(DataSource source)
            throws IllegalArgumentException, MediaException;

    public int getState();

    public void realize()
            throws MediaException;

    public void deallocate()
            throws MediaException;

    public void start()
            throws MediaException;

    public void pause()
            throws MediaException;

    public void close()
            throws MediaException;

    public int getCurrentTime()
            throws MediaException;

    public void seekTo(int millisecond)
            throws MediaException;

    public void next()
            throws MediaException;

    public void addPlayerListener(PlayerListener playerListener)
            throws MediaException;

    public void removePlayerListener(PlayerListener playerListener)
            throws MediaException;

}
