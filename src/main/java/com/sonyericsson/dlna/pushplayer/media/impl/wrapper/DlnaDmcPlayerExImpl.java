/*
 * Passes every call straight through to one wrapped DlnaDmcPlayer and adds no state or checks of
 * its own. The position, media and transport getters do not read the player themselves. They hand
 * it to the given factory, which fetches the info and wraps it, returning null when it is absent
 * or fetching fails. The two error getters call statics on DlnaDmcPlayer, so their values are not
 * tied to this wrapped instance.
 */
package com.sonyericsson.dlna.pushplayer.media.impl.wrapper;

import android.content.Context;

import com.draratro.huey.dlna.DlnaDmcPlayer;
import com.sonyericsson.dlna.common.stub.PlayerStubFactory;

import java.io.IOException;
import java.util.Map;

class DlnaDmcPlayerExImpl implements DlnaDmcPlayerEx {

	/**
	 * Set once in the constructor and never checked for null. The factory in this document only
	 * passes a non-null player, but a null one would make every forwarding method throw
	 * NullPointerException.
	 */
	private DlnaDmcPlayer mDlnaDmcPlayer = null;
	
	DlnaDmcPlayerExImpl(DlnaDmcPlayer obj) {
		mDlnaDmcPlayer = obj;
	}
	
	@Override
	public DlnaDmcPlayer getDlnaDmcPlayer() {
		return mDlnaDmcPlayer;
	}

	@Override
	public PositionInfoEx getCurrentPosition(PlayerStubFactory factory) {
		// Relies on the factory, which returns null rather than throwing, so this can return null.
		return factory.createPositionInfoEx(mDlnaDmcPlayer);
	}

	@Override
	public MediaInfoEx getCurrentUri(PlayerStubFactory factory) {
		return factory.createMediaInfoEx(mDlnaDmcPlayer);
	}

	@Override
	public int getLastError() {
		// Static call, so the value is whatever the library last recorded, not necessarily from
		// this player.
		return DlnaDmcPlayer.getLastError();
	}

	@Override
	public String getLastErrorMsg() {
		return DlnaDmcPlayer.getLastErrorMsg();
	}

	@Override
	public int getMaxBgmCount(Context context) {
		return mDlnaDmcPlayer.getMaxBgmCount(context);
	}

	@Override
	public TransportInfoEx getTransportInfo(PlayerStubFactory factory) {
		return factory.createTransportInfoEx(mDlnaDmcPlayer);
	}

	@Override
	public boolean isPlaying() {
		return mDlnaDmcPlayer.isPlaying();
	}

	@Override
	public boolean nextDataSource() {
		return mDlnaDmcPlayer.nextDataSource();
	}

	@Override
	public void pause() {
		mDlnaDmcPlayer.pause();
		
	}

	@Override
	public void prepare() {
		mDlnaDmcPlayer.prepare();
	}

	@Override
	public void release() {
		mDlnaDmcPlayer.release();
		
	}

	@Override
	public void reset() {
		mDlnaDmcPlayer.reset();
		
	}

	@Override
	public void seekTo(int msec) throws IllegalStateException, IOException {
		mDlnaDmcPlayer.seekTo(msec);
	}

	@Override
	public int setDataSource(Context context, Map<String, String> resList,
			String metadata) throws IllegalArgumentException {
		// The int result is returned unchanged from the player, without interpretation.
		return mDlnaDmcPlayer.setDataSource(context, resList, metadata);
	}

	@Override
	public void setDefaultTrackDuration(int sec) {
		mDlnaDmcPlayer.setDefaultTrackDuration(sec);
	}

	@Override
	public int setNextDataSource(Context context,
			Map<String, String> resList, String metadata) throws IllegalArgumentException {
		return mDlnaDmcPlayer.setNextDataSource(context, resList, metadata);
	}

	@Override
	public void setOnChangeListener(DlnaDmcPlayer.OnChangeListener l) {
		mDlnaDmcPlayer.setOnChangeListener(l);
		
	}

	@Override
	public void setOnCompletionListener(DlnaDmcPlayer.OnCompletionListener l) {
		mDlnaDmcPlayer.setOnCompletionListener(l);
		
	}

	@Override
	public void setProfilePriorityAudio(Map<String, Integer> profilePriority) {
		mDlnaDmcPlayer.setProfilePriorityAudio(profilePriority);
		
	}

	@Override
	public void setProfilePriorityImage(Map<String, Integer> profilePriority) {
		mDlnaDmcPlayer.setProfilePriorityImage(profilePriority);
		
	}

	@Override
	public void setProfilePriorityVideo(Map<String, Integer> profilePriority) {
		mDlnaDmcPlayer.setProfilePriorityVideo(profilePriority);
		
	}

	@Override
	public void start() {
		mDlnaDmcPlayer.start();
		
	}

	@Override
	public void stop() {
		mDlnaDmcPlayer.stop();
		
	}

	@Override
	public void setOnErrorListener(DlnaDmcPlayer.OnErrorListener l) {
		mDlnaDmcPlayer.setOnErrorListener(l);
	}

}
