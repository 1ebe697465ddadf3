package com.sonyericsson.dlna.pushplayer.service;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Media Service Notifier.
 */
public class MediaServiceNotifier extends ContextWrapper {
	
	private static final String SUB_TAG = "MediaServiceNotifier: ";
	private static final String TAG = "SemcDlnaPlayer";
	
	/**
	 * Constructor.
	 * 
	 * @param base
	 *            context
	 */
	public MediaServiceNotifier(Context base) {
		super(base);
	}

	/**
	 * Send Start Playback Event.
	 */
	public void sendStarted() {
		Intent intent = new Intent("com.sonyericsson.dlna.pushplayer.action.STARTED");
		this.sendBroadcast(intent);
	}

	/**
	 * Send Stop Playback Event.
	 */
	public void sendStopped() {
		Intent intent = new Intent("com.sonyericsson.dlna.pushplayer.action.STOPPED");
		this.sendBroadcast(intent);
	}

	/**
	 * Send Play Position Event.
	 * 
	 * @param progressTime
	 *            time
	 */
	public void sendCurrentTime(int progressTime) {
		Intent intent = new Intent("com.sonyericsson.dlna.pushplayer.action.CURRENT_TIME");
		intent.putExtra("com.sonyericsson.dlna.pushplayer.extra.PROGRESS_TIME", progressTime);
		this.sendBroadcast(intent);
	}

	/**
	 * Send New Media Content Data Event.
	 * 
	 * @param data
	 *            Bundle
	 */
	public void sendTrackChanged(Bundle data) {
		Intent intent = new Intent("com.sonyericsson.dlna.pushplayer.action.TRACK_CHANGED");
		intent.putExtra("com.sonyericsson.dlna.pushplayer.extra.CONTENT", data);
		this.sendBroadcast(intent);
	}

	/**
	 * Send Transition Complete Event.
	 * 
	 * @param transportState
	 *            int
	 * @param contentsDataListNo
	 *            int
	 */
	public void sendTransitionComplete(int transportState, int contentsDataListNo) {
		Intent intent = new Intent("com.sonyericsson.dlna.pushplayer.action.TRANSITION_COMPLETE");
		intent.putExtra("com.sonyericsson.dlna.pushplayer.extra.TRANSPORT_STATE", transportState);
		intent.putExtra("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_LIST_NO", contentsDataListNo);
		this.sendBroadcast(intent);
	}

	/**
	 * Send End Of Media Event.
	 */
	public void sendEndOfMedia() {
		Intent intent = new Intent("com.sonyericsson.dlna.pushplayer.action.END_OF_MEDIA");
		this.sendBroadcast(intent);
	}

	/**
	 * Send New Playlist List.
	 * 
	 * @param array
	 *            ArrayList
	 */
	public void sendPlaylist(ArrayList<Bundle> array) {
		Intent intent = new Intent("com.sonyericsson.dlna.pushplayer.action.PLAYLIST");
		intent.putParcelableArrayListExtra("com.sonyericsson.dlna.pushplayer.extra.PLAYLIST", array);
		intent.putExtra("com.sonyericsson.dlna.pushplayer.extra.PLAYLIST_NUM", array.size());
		this.sendBroadcast(intent);
	}

	/**
	 * Send Error Event.
	 * 
	 * @param errorCode
	 *            int
	 * @param errorLevel
	 *            int
	 * @param listNo
	 *            int
	 */
	public void sendError(int errorCode, int errorLevel, int listNo) {
		Intent intent = new Intent("com.sonyericsson.dlna.pushplayer.action.ERROR");
		intent.putExtra("com.sonyericsson.dlna.pushplayer.extra.ERROR_CODE", errorCode);
		intent.putExtra("com.sonyericsson.dlna.pushplayer.extra.ERROR_LEVEL", errorLevel);
		intent.putExtra("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_LIST_NO", listNo);
		this.sendBroadcast(intent);
	}
}
