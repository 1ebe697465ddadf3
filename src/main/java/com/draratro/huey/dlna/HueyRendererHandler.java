/*
 * Translates DLNA renderer commands into calls on three media player services, one each for video,
 * audio and images, which it binds on demand. setDataSource maps the MIME type to a content type,
 * binds that player's service and waits for its connection; after that, start, stop, pause, seekTo
 * and the queries go to whichever player mContentType selects. Each player reports errors,
 * completions, content changes and transport states through one shared callback, which forwards
 * them to DlnaDmrApi. Volume and mute act directly on the music stream, with fields that keep DLNA
 * 0..100 values consistent with the device's stream steps. A RemoteException from a player is
 * logged and triggers a rebind of the current type's player when it is not bound, and the command
 * still reports HUEY_ERR_NONE.
 */
package com.draratro.huey.dlna;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.draratro.huey.dlna.dmr.player.IDmrPlayer;
import com.draratro.huey.dlna.dmr.player.IDmrPlayerCallback;

class HueyRendererHandler {

	private static final String   TAG = "Huey";
	private static final String   DEBUG_TAG = "HueyRendererHandler";
	/**
	 * Read once when the class loads, so a later change of the log level for DEBUG_TAG is not
	 * picked up by this class.
	 */
	private static boolean		  DEBUG = Log.isLoggable(DEBUG_TAG, Log.VERBOSE);

	/**
	 * Data type.
	 * Audio, Video, Image are supported.
	 */
	private static final String VIDEO = "video";
	private static final String AUDIO = "audio";
	private static final String IMAGE = "image";

	/**
	 * Content type.
	 */
	private static final int  CONTENT_TYPE_UNKNOWN = 0;
	private static final int  CONTENT_TYPE_VIDEO = 1;
	private static final int  CONTENT_TYPE_AUDIO = 2;
	private static final int  CONTENT_TYPE_IMAGE = 3;

	private static final int DEFAULT_INSTANCE_ID = 0;
	/**
	 * Status codes returned by the int commands; HUEY_ERR_FAILED is used when a player call throws
	 * something other than RemoteException or the audio stream does not reach the requested state.
	 */
	private static final int HUEY_ERR_NONE = 0;
	private static final int HUEY_ERR_FAILED = 3;
	private static final int HUEY_ERR_INVALID_ARG = 9;
	private static final int HUEY_ERR_INVALID_STATE = 10;

	/**
	 * Volume control
	 */
	private static final int MAX_VOLUME = 100;
	/**
	 * True when the last setVolume asked for 0, so setMute and getMute can tell a requested silent
	 * volume apart from a mute.
	 */
	private boolean mIsZeroVolume;
	private boolean mMute;
	/**
	 * Paired stream step and DLNA 0..100 level last known to match; -1 means not read yet, which
	 * forces getVolume to compute them.
	 */
	private int mStreamVolume = -1;
	private int mDlnaVolume = -1;
	/**
	 * Saved by setVolume when volume 0 is requested while muted; getVolume restores
	 * mLastDlnaVolume once the stream is back at mLastStreamVolume.
	 */
	private int mLastStreamVolume = -1;
	private int mLastDlnaVolume = -1;

	/**
	 * Selects which of the three players receives commands; only startupPlayer changes it, and
	 * getIDmrPlayer reads it.
	 */
	private int mContentType = CONTENT_TYPE_UNKNOWN;
	private Context mContext;
	private AudioManager mAudioManager;
	/**
	 * Last instance ID passed to setDataSource; used for callback registration and for the stop,
	 * reset and unregister calls this class makes on its own.
	 */
	private int mInstanceID = DEFAULT_INSTANCE_ID;
	private DlnaDmrApi mDlnaDmrApi;

	/**
	 * Connections to the photo, video and audio players.
	 */
	private IDmrPlayer mPhotoPlayer, mVideoPlayer, mAudioPlayer;
	/**
	 * Set in onServiceConnected and cleared on disconnect or in unbindService; bindService(int,
	 * Intent) checks them so a player is never bound twice.
	 */
	private boolean mIsPhotoBound, mIsVideoBound, mIsAudioBound;
	/**
	 * bindService(int, Intent) waits at most MAX_RETRY_COUNT × SLEEP_INTERVAL = 10 × 1000 ms,
	 * about 10 s, for a connection.
	 */
	private static final int SLEEP_INTERVAL = 1000;
	private static final int MAX_RETRY_COUNT = 10;
	/**
	 * Stores the photo player proxy, marks it bound and registers the shared callback under the
	 * current mInstanceID; a failed registration is only logged, so commands still reach the
	 * player but its events are lost.
	 */
	private ServiceConnection mPhotoConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "ServiceConnection#onServiceConnected: " + className.getClassName());

			mPhotoPlayer = IDmrPlayer.Stub.asInterface(service);
			mIsPhotoBound = true;

			try {
				mPhotoPlayer.registerCallback(mInstanceID, mPlayerCallback);
			} catch (Throwable e) {
				Log.e(TAG, "Error occurred in DmrPhotoPlayer.registerCallback: ", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "ServiceConnection#onServiceDisconnected: " + className.getClassName());

			// Commands for images return HUEY_ERR_INVALID_STATE until a later setDataSource or
			// RemoteException path binds the service again.
			mPhotoPlayer = null;
			mIsPhotoBound = false;
		}

	};

	/**
	 * Same handling as mPhotoConnection, for the audio player.
	 */
	private ServiceConnection mAudioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "ServiceConnection#onServiceConnected: " + className.getClassName());

			mAudioPlayer = IDmrPlayer.Stub.asInterface(service);
			mIsAudioBound = true;

			try {
				mAudioPlayer.registerCallback(mInstanceID, mPlayerCallback);
			} catch (Throwable e) {
				Log.e(TAG, "Error occurred in DmrAudioPlayer.registerCallback: ", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "ServiceConnection#onServiceDisconnected: " + className.getClassName());

			mAudioPlayer = null;
			mIsAudioBound = false;
		}

	};

	/**
	 * Same handling as mPhotoConnection, for the video player.
	 */
	private ServiceConnection mVideoConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "ServiceConnection#onServiceConnected: " + className.getClassName());

			mVideoPlayer = IDmrPlayer.Stub.asInterface(service);
			mIsVideoBound = true;

			try {
				mVideoPlayer.registerCallback(mInstanceID, mPlayerCallback);
			} catch (Throwable e) {
				Log.e(TAG, "Error occurred in DmrVideoPlayer.registerCallback: ", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "ServiceConnection#onServiceDisconnected: " + className.getClassName());

			mVideoPlayer = null;
			mIsVideoBound = false;
		}

	};

	/**
	 * Callback from the players.
	 */
	private IDmrPlayerCallback mPlayerCallback = new IDmrPlayerCallback.Stub() {

		// Errors are forwarded without any filtering, unlike the other three events.
		@Override
		public void onError(int instanceID, int errorcode, String msg) throws RemoteException {
			if (DEBUG) {
				Log.e(TAG, "######## onError ########");
				Log.e(TAG, "instanceID = " + instanceID);
				Log.e(TAG, "errorcode = " + errorcode);
				Log.e(TAG, "message = " + msg);
			}

			// Notify error occurs during playback.
			mDlnaDmrApi.notifyErrorOccurred(instanceID, errorcode, msg);
		}

		// Completion and content-change events with a null or blank URI, such as "  ", are dropped
		// instead of forwarded.
		@Override
		public void onCompletion(int instanceID, String uri) throws RemoteException {
			if (DEBUG) {
				Log.v(TAG, "######## onCompletion ########");
				Log.v(TAG, "instanceID = " + instanceID);
				Log.v(TAG, "uri = " + uri);
			}

			// Notify playback completed.
			if (uri != null && uri.trim().length() != 0) {
				mDlnaDmrApi.notifyPlaybackCompleted(instanceID, uri);
			}
		}

		@Override
		public void onChange(int instanceID, String uri) throws RemoteException {
			if (DEBUG) {
				Log.v(TAG, "######## onChange ########");
				Log.v(TAG, "instanceID = " + instanceID);
				Log.v(TAG, "uri = " + uri);
			}

			// Notify content changed.
			if (uri != null && uri.trim().length() != 0) {
				mDlnaDmrApi.notifyContentChanged(instanceID, uri);
			}
		}

		// Only states 0..6, the range getTransportStateString names, reach DlnaDmrApi; for example
		// state 7 is logged in debug as UNKNOWN_STATE and dropped.
		@Override
		public void onState(int instanceID, int state) throws RemoteException {
			if (DEBUG) {
				Log.v(TAG, "######## onState ########");
				Log.v(TAG, "instanceID = " + instanceID);
				Log.v(TAG, "state = " + state + " (" + getTransportStateString(state) + ")");
			}

			// Notify transport state changed.
			if (state < 0 || state > 6) {
				return;
			}
			mDlnaDmrApi.notifyStateChanged(instanceID, state);
		}

	};


	/**
	 * No service is bound here; the first setDataSource with a known MIME type binds the matching
	 * player.
	 */
	HueyRendererHandler(Context context) {
		mContext = context;
		mDlnaDmrApi = DlnaDmrApi.getInstance();
		// Set up audio manager.
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Null URI gives HUEY_ERR_INVALID_ARG. An empty URI with empty metadata is passed to the
	 * current player, if any, to clear it and counts as success; an empty URI with metadata gives
	 * HUEY_ERR_INVALID_ARG. Otherwise the MIME type picks and binds a player before the URI is
	 * loaded.
	 */
	int setDataSource(int instanceID, String currentURI, String currentURIMetaData, String currentContentType) {
		if (DEBUG) {
			Log.v(TAG, "######## setDataSource ########");
			Log.v(TAG, "instanceID = " + instanceID);
			Log.v(TAG, "currentURI = " + currentURI);
			Log.v(TAG, "currentURIMetaData = " + currentURIMetaData);
			Log.v(TAG, "currentContentType = " + currentContentType);
		}

		int ret = HUEY_ERR_INVALID_ARG;

		// Quick return, nothing to do.
		if (currentURI == null) {
			return ret;
		}

		// Stored before any player is bound so the connection callbacks register under this
		// instance.
		mInstanceID = instanceID;

		// Succeeds even when no player is bound yet, because there is nothing to clear.
		if (currentURI.length() == 0) {
			if (currentURIMetaData.length() == 0) {
				IDmrPlayer player = getIDmrPlayer();
				if (player != null) {
					try {
						player.setDataSource(instanceID, currentURI, currentURIMetaData);
					} catch (RemoteException e) {
						Log.e(TAG, "RemoteException occurred in setDataSource: ", e);
						bindService();
					} catch (Throwable e) {
						Log.e(TAG, "Throwable occurred in setDataSource: ", e);
						return HUEY_ERR_FAILED;
					}
				}
				// It is OK.
				ret = HUEY_ERR_NONE;
			}
			return ret;
		}

		// May block the calling thread for up to about 10 s while a newly bound player connects.
		ret = startupPlayer(currentContentType);
		if (ret != HUEY_ERR_NONE) {
			return ret;
		}

		IDmrPlayer player = getIDmrPlayer();
		// Null here means the player did not connect within the wait in bindService(int, Intent).
		if (player == null) {
			Log.e(TAG, "Invalid State: IDmrPlayer is null.");
			return HUEY_ERR_INVALID_STATE;
		}

		try {
			player.setDataSource(instanceID, currentURI, currentURIMetaData);
		} catch (RemoteException e) {
			// The method still returns HUEY_ERR_NONE after this, as every command here does on
			// RemoteException.
			Log.e(TAG, "RemoteException occurred in ssetDataSource: ", e);
			bindService();
		} catch (Throwable e) {
			Log.e(TAG, "Throwable occurred in setDataSource: ", e);
			return HUEY_ERR_FAILED;
		}

		return HUEY_ERR_NONE;
	}

	int setNextDataSource(int instanceID, String nextURI, String nextURIMetaData, String nextContentType) {
		if (DEBUG) {
			Log.v(TAG, "######## setNextDataSource ########");
			Log.v(TAG, "instanceID = " + instanceID);
			Log.v(TAG, "nextURI = " + nextURI);
			Log.v(TAG, "nextURIMetaData = " + nextURIMetaData);
			Log.v(TAG, "nextContentType = " + nextContentType);
		}

		// Quick return on an empty URI or an unknown content type.
		if (nextURI == null || nextURI.length() == 0) {
			return HUEY_ERR_INVALID_ARG;
		}
		// The next content type is only checked to be known; the URI is queued on the player for
		// the current mContentType, not on a player chosen by nextContentType.
		int nextContentType_ver2 = getContentType(nextContentType);
		if (nextContentType_ver2 == CONTENT_TYPE_UNKNOWN) {
			return HUEY_ERR_INVALID_ARG;
		}

		IDmrPlayer player = getIDmrPlayer();
		if (player == null) {
			Log.e(TAG, "Invalid State: IDmrPlayer is null.");
			return HUEY_ERR_INVALID_STATE;
		}

		try {
			player.setNextDataSource(instanceID, nextURI, nextURIMetaData);
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException occurred in setNextDataSource: ", e);
			bindService();
		} catch (Throwable e) {
			Log.e(TAG, "Throwable occurred in setNextDataSource: ", e);
			return HUEY_ERR_FAILED;
		}

		return HUEY_ERR_NONE;
	}

	/**
	 * Sets the speed, then starts, so playback begins at the requested speed. The speed must parse
	 * as an integer: "1" and "-2" pass, "1/2" gives HUEY_ERR_INVALID_ARG.
	 */
	int start(int instanceID, String playSpeed) {
		if (DEBUG) {
			Log.v(TAG, "######## start ########");
			Log.v(TAG, "instanceID = " + instanceID);
			Log.v(TAG, "playSpeed = " + playSpeed);
		}

		// Quick return, nothing to do.
		if (playSpeed == null || playSpeed.length() == 0) {
			return HUEY_ERR_INVALID_ARG;
		}

		// The play speed must be an integer.
		try {
			Integer.parseInt(playSpeed);
		} catch (NumberFormatException e) {
			return HUEY_ERR_INVALID_ARG;
		}

		IDmrPlayer player = getIDmrPlayer();
		if (player == null) {
			Log.e(TAG, "Invalid State: IDmrPlayer is null.");
			return HUEY_ERR_INVALID_STATE;
		}

		try {
			player.setPlaySpeed(instanceID, playSpeed);
			player.start(instanceID);
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException occurred in start: ", e);
			bindService();
		} catch (Throwable e) {
			Log.e(TAG, "Throwable occurred in start: ", e);
			return HUEY_ERR_FAILED;
		}

		return HUEY_ERR_NONE;
	}

	int stop(int instanceID) {
		if (DEBUG) {
			Log.v(TAG, "######## stop ########");
			Log.v(TAG, "instanceID = " + instanceID);
		}

		IDmrPlayer player = getIDmrPlayer();
		if (player == null) {
			Log.e(TAG, "Invalid State: IDmrPlayer is null.");
			return HUEY_ERR_INVALID_STATE;
		}

		try {
			player.stop(instanceID);
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException occurred in stop: ", e);
			bindService();
		} catch (Throwable e) {
			Log.e(TAG, "Throwable occurred in stop: ", e);
			return HUEY_ERR_FAILED;
		}

		return HUEY_ERR_NONE;
	}

	int pause(int instanceID) {
		if (DEBUG) {
			Log.v(TAG, "######## pause ########");
			Log.v(TAG, "instanceID = " + instanceID);
		}

		IDmrPlayer player = getIDmrPlayer();
		if (player == null) {
			Log.e(TAG, "Invalid State: IDmrPlayer is null.");
			return HUEY_ERR_INVALID_STATE;
		}

		try {
			player.pause(instanceID);
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException occurred in pause: ", e);
			bindService();
		} catch (Throwable e) {
			Log.e(TAG, "Throwable occurred in pause: ", e);
			return HUEY_ERR_FAILED;
		}

		return HUEY_ERR_NONE;
	}

	int seekTo(int instanceID, int msec) {
		if (DEBUG) {
			Log.v(TAG, "######## seek ########");
			Log.v(TAG, "instanceID = " + instanceID);
			Log.v(TAG, "msec = " + msec);
		}

		IDmrPlayer player = getIDmrPlayer();
		if (player == null) {
			Log.e(TAG, "Invalid State: IDmrPlayer is null.");
			return HUEY_ERR_INVALID_STATE;
		}

		try {
			player.seekTo(instanceID, msec);
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException occurred in seekTo: ", e);
			bindService();
		} catch (Throwable e) {
			Log.e(TAG, "Throwable occurred in seekTo: ", e);
			return HUEY_ERR_FAILED;
		}

		return HUEY_ERR_NONE;
	}

	int getCurrentPosition(int instanceID) {
		if (DEBUG) {
			Log.v(TAG, "######## getCurrentPosition ########");
			Log.v(TAG, "instanceID = " + instanceID);
		}

		// Returns -1 when no player is bound or the call throws something other than
		// RemoteException.
		int position = -1;
		IDmrPlayer player = getIDmrPlayer();
		if (player != null) {
			try {
				position = player.getCurrentPosition(instanceID);
			} catch (RemoteException e) {
				Log.e(TAG, "RemoteException occurred in getCurrentPosition: ", e);
				bindService();
			} catch (Throwable e) {
				Log.e(TAG, "Throwable occurred in getCurrentPosition: ", e);
				return -1;
			}
		}

		if (DEBUG) {
			Log.v(TAG, "position = " + position);
		}
		return position;
	}

	int getState(int instanceID) {
		if (DEBUG) {
			Log.v(TAG, "######## getState ########");
			Log.v(TAG, "instanceID = " + instanceID);
		}

		// NO_MEDIA_PRESENT
		int state = 6;
		IDmrPlayer player = getIDmrPlayer();
		if (player != null) {
			try {
				state = player.getState(instanceID);
			} catch (RemoteException e) {
				Log.e(TAG, "RemoteException occurred in getState: ", e);
				bindService();
			} catch (Throwable e) {
				Log.e(TAG, "Throwable occurred in getState: ", e);
			}
		}

		if (DEBUG) {
			Log.v(TAG, "state = " + state + " (" + getTransportStateString(state) + ")");
		}
		return state;
	}

	/**
	 * Only rightVolume sets the level; leftVolume and channel do not affect the result. Success
	 * means the stream reads back exactly the step that was requested.
	 */
	int setVolume(int instanceID, String channel, int leftVolume, int rightVolume) {
		if (DEBUG) {
			Log.v(TAG, "######## setVolume ########");
			Log.v(TAG, "instanceID = " + instanceID);
			Log.v(TAG, "leftVolume = " + leftVolume);
			Log.v(TAG, "rightVolume = " + rightVolume);
		}

		// Get max stream volume
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// With a stream maximum of 15, MAX_VOLUME / maxVolume = 100 / 15 = 6, so DLNA 1..6 maps to
		// step 1 instead of rounding down to 0; 50 maps to 15 × 50 / 100 = 7 and 100 to 15.
		int desiredVolume = 0;

		// Calculate desired stream volume
		if (rightVolume == 0) {
			mIsZeroVolume = true;
			desiredVolume = 0;
		} else if (rightVolume > 0 && rightVolume <= (MAX_VOLUME / maxVolume)) {
			mIsZeroVolume = false;
			desiredVolume = 1;
		} else {
			mIsZeroVolume = false;
			desiredVolume = (maxVolume * rightVolume) / MAX_VOLUME;
		}

		// Set stream volume fulfilling the requested DLNA volume
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, desiredVolume, AudioManager.FLAG_SHOW_UI);

		// Get current volume
		int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// Keep current volume
		if (currentVolume == desiredVolume) {
			// Setting 0 while muted keeps the pre-mute pair so getVolume can report it again after
			// the stream is raised back to that step.
			if (mMute && mIsZeroVolume) {
				mLastStreamVolume = mStreamVolume;
				mLastDlnaVolume = mDlnaVolume;
			}
			// Recording the requested value lets getVolume return 50 rather than recomputing 7 ×
			// 100 / 15 = 46 while the stream stays at step 7.
			mStreamVolume = currentVolume;
			mDlnaVolume = rightVolume;
		}

		if (DEBUG) {
			Log.v(TAG, "maxVolume = " + maxVolume);
			Log.v(TAG, "desiredVolume = " + desiredVolume);
			Log.v(TAG, "currentVolume = " + currentVolume);
		}

		// Return RESULT
		if (currentVolume != desiredVolume) {
			Log.w(TAG, "Changing volume(" + desiredVolume + ") failed. The current volume is " + currentVolume + ".");
			return HUEY_ERR_FAILED;
		}
		return HUEY_ERR_NONE;
	}

	/**
	 * Recomputes the DLNA level only when the stream step differs from mStreamVolume, which
	 * happens when the volume was changed outside setVolume; for example step 7 of 15 gives 46.
	 */
	int getVolume(int instanceID, String channel, int which) {
		if (DEBUG) {
			Log.v(TAG, "######## getVolume ########");
			Log.v(TAG, "instanceID = " + instanceID);
			Log.v(TAG, "channel = " + channel);
			Log.v(TAG, "which = " + which);
		}

		// Get max stream volume
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Get current volume
		int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// If the volume level has been changed from UI, update mStreamVolume.
		if (mStreamVolume == -1 || mStreamVolume != currentVolume) {
			// Assuming that it may be muted via UI when volume is 0.
			if ((!mMute && currentVolume == 0) || currentVolume > 0) {
				// A reading of 0 while mMute is set is treated as the mute, not a new level, so
				// the pre-mute values are kept and still returned.
				mStreamVolume = currentVolume;
				// Client would have unmuted the device by setting volume. 
				if (mIsZeroVolume && (mLastStreamVolume == mStreamVolume)) {
					// Restores the DLNA level saved by setVolume instead of deriving it from the
					// step, so a client that unmuted by raising the volume sees its old value.
					mDlnaVolume = mLastDlnaVolume;
					if (mStreamVolume > 0) {
						mIsZeroVolume = false;
					}
				} else {
					// Calculate DLNA volume
					mDlnaVolume = (currentVolume * 100) / maxVolume;
				}
			}
		}

		if (DEBUG) {
			Log.v(TAG, "maxVolume = " + maxVolume);
			Log.v(TAG, "currentVolume = " + mStreamVolume);
			Log.v(TAG, "DLNA volume = " + mDlnaVolume);
		}

		return mDlnaVolume;
	}

	/**
	 * Success is judged by reading the stream volume back after muting or unmuting, not by the
	 * mMute flag alone.
	 */
	int setMute(int instanceID, String channel, boolean mute) {
		if (DEBUG) {
			Log.v(TAG, "######## setMute ########");
			Log.v(TAG, "instanceID = " + instanceID);
			Log.v(TAG, "channel = " + channel);
			Log.v(TAG, "mute = " + mute);
		}

		// Get current volume
		int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		int ret = HUEY_ERR_NONE;
		if (mute) {
			if (!mMute) {
				// The stream is muted only once; a second mute request while mMute is set changes
				// nothing and returns HUEY_ERR_NONE.
				mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
			}
			currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (!mMute) {
				// The mute counts only if the stream then reads 0; otherwise mMute stays false and
				// HUEY_ERR_FAILED is returned.
				if (currentVolume == 0) {
					mMute = mute;
				} else {
					ret = HUEY_ERR_FAILED;
				}
			}
		} else {
			if (mMute) {
				mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
			} else {
				// A zero volume that was neither requested nor set by this class is only logged;
				// the readback below then decides the result.
				if (!mIsZeroVolume && currentVolume == 0) {
					Log.w(TAG, "Already muted by someone");
				}
			}
			currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Unmuting succeeds if the stream is audible again, or silent only because volume 0
			// was requested.
			if ((mIsZeroVolume && currentVolume == 0) || currentVolume > 0) {
				mMute = mute;
			} else {
				Log.w(TAG, "Unmuting failed.");
				ret = HUEY_ERR_FAILED;
			}
		}

		if (DEBUG) {
			Log.v(TAG, "desiredMute = " + mute);
			Log.v(TAG, "currentMute = " + mMute);
			Log.v(TAG, "currentVolume = " + currentVolume);
		}

		return ret;
	}

	/**
	 * Reports muted when the flag is set, or when the stream is at 0 without a requested zero
	 * volume, which covers a mute applied from elsewhere.
	 */
	boolean getMute(int instanceID, String channel) {
		if (DEBUG) {
			Log.v(TAG, "######## getMute ########");
			Log.v(TAG, "instanceID = " + instanceID);
			Log.v(TAG, "channel = " + channel);
		}

		boolean mute = false;
		int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (mMute || (!mIsZeroVolume && currentVolume == 0)) {
			mute = true;
		}

		if (DEBUG) {
			Log.v(TAG, "currentVolume = " + currentVolume);
			Log.v(TAG, "mIsZeroVolume = " + mIsZeroVolume);
			Log.v(TAG, "mute = " + mute);
			Log.v(TAG, "mMute = " + mMute);
		}
		return mute;
	}

	/**
	 * Returns an empty string when no player is bound or the call fails.
	 */
	String getPlaySpeedList(int instanceID) {
		if (DEBUG) {
			Log.v(TAG, "######## getPlaySpeedList ########");
			Log.v(TAG, "instanceID = " + instanceID);
		}

		String playSpeed = "";
		IDmrPlayer player = getIDmrPlayer();
		if (player != null) {
			try {
				playSpeed = player.availablePlaySpeed(instanceID);
			} catch (RemoteException e) {
				Log.e(TAG, "RemoteException occurred in getPlaySpeedList: ", e);
				bindService();
			} catch (Throwable e) {
				Log.e(TAG, "Throwable occurred in getPlaySpeedList: ", e);
			}
		}

		if (DEBUG) {
			Log.v(TAG, "playSpeed = " + playSpeed);
		}
		return playSpeed;
	}

	/**
	 * Stops the current player, then clears every bound player with an empty data source, not only
	 * the one selected by mContentType.
	 */
	void resetPlayer() {
		if (DEBUG) {
			Log.v(TAG, "######## resetPlayer ########");
		}

		IDmrPlayer player = getIDmrPlayer();
		if (player != null) {
			stop(mInstanceID);
		}

		if (mIsPhotoBound) {
			resetPlayer(mPhotoPlayer);
		}
		if (mIsAudioBound) {
			resetPlayer(mAudioPlayer);
		}
		if (mIsVideoBound) {
			resetPlayer(mVideoPlayer);
		}
	}

	/**
	 * Callbacks are unregistered before unbinding, while the proxy still works. The fields are
	 * cleared here because onServiceDisconnected is not called for an unbind the client requests,
	 * so the next setDataSource binds afresh.
	 */
	void unbindService() {
		if (DEBUG) {
			Log.v(TAG, "######## unbindService ########");
		}

		if (mIsPhotoBound) {
			if (mPhotoPlayer != null) {
				try {
					mPhotoPlayer.unregisterCallback(mInstanceID, mPlayerCallback);
				} catch (Throwable e) {
					Log.e(TAG, "Error occurred in DmrPhotoPlayer.unregisterCallback: ", e);
				}
			}
			mContext.unbindService(mPhotoConnection);
			mPhotoPlayer = null;
			mIsPhotoBound = false;
		}

		if (mIsAudioBound) {
			if (mAudioPlayer != null) {
				try {
					mAudioPlayer.unregisterCallback(mInstanceID, mPlayerCallback);
				} catch (Throwable e) {
					Log.e(TAG, "Error occurred in DmrAudioPlayer.unregisterCallback: ", e);
				}
			}
			mContext.unbindService(mAudioConnection);
			mAudioPlayer = null;
			mIsAudioBound = false;
		}
		if (mIsVideoBound) {
			if (mVideoPlayer != null) {
				try {
					mVideoPlayer.unregisterCallback(mInstanceID, mPlayerCallback);
				} catch (Throwable e) {
					Log.e(TAG, "Error occurred in DmrVideoPlayer.unregisterCallback: ", e);
				}
			}
			mContext.unbindService(mVideoConnection);
			mVideoPlayer = null;
			mIsVideoBound = false;
		}
	}

	/**
	 * The old player is stopped before mContentType changes, because stop reaches the player
	 * through getIDmrPlayer, which reads mContentType; updating first would stop the new player
	 * instead.
	 */
	private int startupPlayer(String mimeType) {

		int contentType = getContentType(mimeType);

		// Stop the current player when the content type changes.
		if (mContentType != CONTENT_TYPE_UNKNOWN && mContentType != contentType) {
			stop(mInstanceID);
		}
		// An unknown type is stored as well, so later commands find no player and return
		// HUEY_ERR_INVALID_STATE until a known type arrives.
		mContentType = contentType;

		if (mContentType == CONTENT_TYPE_UNKNOWN) {
			return HUEY_ERR_INVALID_ARG;
		}

		Intent intent = getIntent(mContentType);

		// Binds only if the player is not bound yet.
		bindService(mContentType, intent);

		return HUEY_ERR_NONE;
	}

	/**
	 * Empty URI and metadata are the same clear request setDataSource forwards for an empty URI.
	 */
	private void resetPlayer(IDmrPlayer player) {
		if (player != null) {
			try {
				player.setDataSource(mInstanceID, "", "");
			} catch (RemoteException e) {
				Log.e(TAG, "RemoteException occurred in resetPlayer: ", e);
				bindService();
			} catch (Throwable e) {
				Log.e(TAG, "Throwable occurred in resetPlayer: ", e);
			}
		}
	}

	/**
	 * Splits on "/" or ";": "audio/mpeg;x=1" gives ["audio", "mpeg", "x=1"] and maps to
	 * CONTENT_TYPE_AUDIO. " Video /mp4" also matches after trimming and case folding, while
	 * "audio" alone or "text/plain" gives CONTENT_TYPE_UNKNOWN.
	 */
	private int getContentType(String mimeType) {
		int type = CONTENT_TYPE_UNKNOWN;

		// Quick return, nothing to do.
		if (mimeType == null || mimeType.length() == 0) {
			return type;
		}

		// Determine the content type is audio, video, or image.
		// 'Video', 'Audio', 'Image' are supported.
		String[] contentArr = mimeType.split("/|;");
		if (DEBUG) {
			Log.v(TAG, "Content: " + contentArr[0]);
		}

		// A MIME type without a subtype is an invalid argument.
		if (contentArr.length < 2 || contentArr[0] == null || contentArr[0].length() == 0) {
			return type;
		}

		String content = contentArr[0].trim();
		if (content.equalsIgnoreCase(VIDEO)) {
			type = CONTENT_TYPE_VIDEO;
		} else if (content.equalsIgnoreCase(AUDIO)) {
			type = CONTENT_TYPE_AUDIO;
		} else if (content.equalsIgnoreCase(IMAGE)) {
			type = CONTENT_TYPE_IMAGE;
		}

		return type;
	}

	/**
	 * Binds only when the type's player is not bound, then polls getIDmrPlayer, which follows
	 * mContentType, so callers set mContentType first. Returns after about 10 s even if the
	 * connection has not arrived.
	 */
	private void bindService(int contentType, Intent intent) {

		if (contentType == CONTENT_TYPE_VIDEO && !mIsVideoBound) {
			mContext.bindService(intent, mVideoConnection, Context.BIND_AUTO_CREATE);
		} else if (contentType == CONTENT_TYPE_AUDIO && !mIsAudioBound) {
			mContext.bindService(intent, mAudioConnection, Context.BIND_AUTO_CREATE);
		} else if (contentType == CONTENT_TYPE_IMAGE && !mIsPhotoBound) {
			mContext.bindService(intent, mPhotoConnection, Context.BIND_AUTO_CREATE);
		} else {
			return;
		}

		/**
		 * Wait for bindService( and its callback is called)
		 */
		int retry = 0;
		while (getIDmrPlayer() == null && retry < MAX_RETRY_COUNT) {
			try {
				Thread.sleep(SLEEP_INTERVAL);
			} catch (InterruptedException e) {
				// Do nothing.
			}
			retry++;
		}
	}

	/**
	 * Does nothing while the content type is unknown.
	 */
	private void bindService() {
		if (mContentType != CONTENT_TYPE_UNKNOWN) {
			Intent intent = getIntent(mContentType);
			bindService(mContentType, intent);
		}
	}

	/**
	 * Builds the player action with a category per content type; returns null for any other type.
	 */
	private Intent getIntent(int type) {
		Intent intent = new Intent("com.draratro.huey.dlna.dmr.player");
		switch (type) {
			case CONTENT_TYPE_VIDEO:
				intent.addCategory("com.draratro.huey.dlna.dmr.video");
				break;
			case CONTENT_TYPE_AUDIO:
				intent.addCategory("com.draratro.huey.dlna.dmr.audio");
				break;
			case CONTENT_TYPE_IMAGE:
				intent.addCategory("com.draratro.huey.dlna.dmr.photo");
				break;
			default:
				return null;	// should not happen.
		}
		// Android 5 and later bind only explicit intents: the player service that answers this one.
		ServiceInfo player = mContext.getPackageManager().resolveService(intent, 0).serviceInfo;
		return intent.setClassName(player.packageName, player.name);
	}

	/**
	 * Returns null until the selected player's onServiceConnected has run, and again after its
	 * disconnect or unbindService.
	 */
	private IDmrPlayer getIDmrPlayer() {
		IDmrPlayer player = null;
		switch (mContentType) {
			case CONTENT_TYPE_UNKNOWN:
				return null;
			case CONTENT_TYPE_VIDEO:
				player = mVideoPlayer;
				break;
			case CONTENT_TYPE_AUDIO:
				player = mAudioPlayer;
				break;
			case CONTENT_TYPE_IMAGE:
				player = mPhotoPlayer;
				break;
			default:
				return null;	// should not happen.
		}
		return player;
	}

	/**
	 * Names transport states for the debug logs only; values outside 0..6 give "UNKNOWN_STATE".
	 */
	private static String getTransportStateString(int state) {
		String str = "";

		switch (state) {
			case 0:
				str = "STOPPED";
				break;
			case 1:
				str = "PLAYING";
				break;
			case 2:
				str = "TRANSITIONING";
				break;
			case 3:
				str = "PAUSED_PLAYBACK";
				break;
			case 4:
				str = "PAUSED_RECORDING";
				break;
			case 5:
				str = "RECORDING";
				break;
			case 6:
				str = "NO_MEDIA_PRESENT";
				break;
			default :
				str = "UNKNOWN_STATE";
				break;
		}
		return str;
	}

}
