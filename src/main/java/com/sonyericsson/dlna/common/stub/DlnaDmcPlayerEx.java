/*
 * Abstraction of a DLNA player. It covers listener registration, playback control, setting the
 * data source (including a following source), profile priority maps for each media type, and
 * transport, position and error queries. pause, stop and seekTo declare IllegalStateException. The
 * data-source setters declare IllegalArgumentException and return int codes.
 */
package com.sonyericsson.dlna.common.stub;

import android.content.Context;

import com.draratro.huey.dlna.DlnaDmcPlayer;

import java.io.IOException;
import java.util.Map;

public interface DlnaDmcPlayerEx {

    void setOnCompletionListener(DlnaDmcPlayer.OnCompletionListener listener);

    void setOnChangeListener(DlnaDmcPlayer.OnChangeListener listener);

    void setOnErrorListener(DlnaDmcPlayer.OnErrorListener listener);
    
    int getDuration();

    boolean isPlaying();

    void start();

    void pause() throws IllegalStateException;

    void stop() throws IllegalStateException;

    void seekTo(int msec) throws IllegalStateException, IOException;

    void prepare() ;

    void reset();

    void release();

    int setDataSource(Context context, Map<String, String> resList, String metadataUri) throws IllegalArgumentException;

    /**
     * Same as the three-argument form, plus a skipPreparing flag that is handed to the
     * implementation.
     */
    int setDataSource(Context context, Map<String, String> resList, String metadataUri,
            boolean skipPreparing) throws IllegalArgumentException;

    /**
     * Same argument shape as setDataSource; nextDataSource reports through a boolean.
     */
    int setNextDataSource(Context context, Map<String, String> resList, String metadataUri) throws IllegalArgumentException;

    boolean nextDataSource() ;

    void setProfilePriorityImage(Map<String, Integer> profilePriority);

    void setProfilePriorityVideo(Map<String, Integer> profilePriority);

    void setProfilePriorityAudio(Map<String, Integer> profilePriority);

    void setDefaultTrackDuration(int duration);

    TransportInfoEx getTransportInfo();
    PositionInfoEx getCurrentPosition();

    int getLastError();

    String getLastErrorMsg();
}
