/*
 * Declares the player operations the push player uses, one per call on the library's
 * DlnaDmcPlayer. The three info getters take a PlayerStubFactory, which builds the returned
 * wrapper. The playback calls, listener setters and profile priority setters mirror the library
 * player one for one.
 */
package com.sonyericsson.dlna.pushplayer.media.impl.wrapper;

import android.content.Context;

import com.draratro.huey.dlna.DlnaDmcPlayer;
import com.sonyericsson.dlna.common.stub.PlayerStubFactory;

import java.io.IOException;
import java.util.Map;

public interface DlnaDmcPlayerEx {
	/// method
	DlnaDmcPlayer getDlnaDmcPlayer();
	/**
	 * In the implementation in this document, the result is null when the player has no position
	 * info or reading it throws, so callers must check for null.
	 */
	PositionInfoEx getCurrentPosition(PlayerStubFactory factory);
	MediaInfoEx getCurrentUri(PlayerStubFactory factory);
	/**
	 * The implementation reads this from a static on DlnaDmcPlayer, not from the wrapped instance.
	 */
	int getLastError();
	String getLastErrorMsg();
	int getMaxBgmCount(Context context);
	TransportInfoEx getTransportInfo(PlayerStubFactory factory);
	boolean isPlaying();
	boolean nextDataSource();
	void pause() throws IllegalStateException;
	void prepare();
	void release();
	void reset();
	void seekTo(int msec) throws IllegalStateException, IOException;
	int setDataSource(Context context, Map<String, String> resList, String metadata) throws IllegalArgumentException;
	void setDefaultTrackDuration(int sec);
	int setNextDataSource(Context context, Map<String, String> resList, String metadata) throws IllegalArgumentException;
	void setOnChangeListener(DlnaDmcPlayer.OnChangeListener l);
	void setOnCompletionListener(DlnaDmcPlayer.OnCompletionListener l);
	void setOnErrorListener(DlnaDmcPlayer.OnErrorListener l);
	void setProfilePriorityAudio(Map<String, Integer> profilePriority);
	void setProfilePriorityImage(Map<String, Integer> profilePriority);
	void setProfilePriorityVideo(Map<String, Integer> profilePriority);
	void start();
	void stop() throws IllegalStateException;
}
