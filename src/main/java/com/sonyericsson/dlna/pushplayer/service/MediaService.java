/*
 * Runs playback control as an Android service. Control broadcasts (which require a permission),
 * storage-eject broadcasts and player callbacks all become intents that invokeRequest puts, in
 * arrival order, on one request thread. On that thread each intent goes to the current state
 * object (mState) according to its action. The state objects call back into this service's
 * overridden methods and can swap themselves through changeState. Those methods drive the
 * DlnaPlayer and MediaContentsManager and report results as broadcasts through
 * MediaServiceNotifier. Errors are sent back through the same queue as ERROR intents, so the
 * current state handles them in order with every other request.
 */
package com.sonyericsson.dlna.pushplayer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.sonyericsson.dlna.pushplayer.gallery.MediaController;
import com.sonyericsson.dlna.pushplayer.gallery.MediaControllerImpl;
import com.sonyericsson.dlna.pushplayer.service.event.ActiveObject;
import com.sonyericsson.dlna.pushplayer.service.event.ActiveObjectFactory;
import com.sonyericsson.dlna.pushplayer.service.event.NullActiveObject;
import com.sonyericsson.dlna.pushplayer.service.event.Servant;
import com.sonyericsson.dlna.pushplayer.service.state.StateBase;
import com.sonyericsson.dlna.pushplayer.service.state.StateIdle;
import com.sonyericsson.dlna.pushplayer.util.PlayerBaseService;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Media Service.
 */
public class MediaService extends PlayerBaseService implements Servant, MediaContentsManager.PlaylistListener,
		StateBase.StateOwner {

	/**
	 * Device Available.
	 */
	public static final String LOCAL_ACTION_EVENT_DEVICE_AVAILABLE = "MediaService.Local.action.DEVICE_AVAILABLE";
	/**
	 * Auto start flag of the device available event.
	 */
	public static final String LOCAL_EXTRA_DEVICE_AVAILABLE_AUTOSTART = "MediaService.Local.extra.DEVICE_AVAILABLE_AUTOSTART";
	/**
	 * Track Changed.
	 */
	public static final String LOCAL_ACTION_EVENT_TRACK_CHANGED = "MediaService.Local.action.TRACK_CHANGED";
	/**
	 * List number of the track changed event.
	 */
	public static final String LOCAL_EXTRA_TRACK_CHANGED_LIST_NO = "MediaService.Local.extra.TRACK_CHANGED_LIST_NO";

	private static final String SUB_TAG = "MediaService: ";
	private static final String TAG = "SemcDlnaPlayer";

	/**
	 * Starts as a do-nothing object. A SETUP in state 0 or 2 replaces it with one from
	 * ActiveObjectFactory, and terminate(true) puts a NullActiveObject back.
	 */
	private ActiveObject mActiveObject = new NullActiveObject();

	// Requests run one at a time in arrival order; the thread ends when no request is left.
	private final ExecutorService mRequestExecutor = new ThreadPoolExecutor(0, 1, 1L,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private DlnaPlayer mDlnaPlayer;
	private MediaContentsManager mMediaContentsManager;
	private MediaServiceNotifier mNotifier;
	private ControlReceiver mReciver;
	private StorageReceiver mStorageReceiver;

	/**
	 * Both filters are built once in the static block below and shared by every instance of the
	 * service.
	 */
	private static IntentFilter mFilter;
	private static IntentFilter mStorageFilter;
	/**
	 * Set at the start of onDestroy; invokeRequest reads it to drop late requests.
	 */
	private boolean mDestroyed = false;

	/**
	 * Reset to 0 by setup and updated by trackChanged only after its range check. The eject
	 * receiver reports this number.
	 */
	private int mCurrentContentsNo;

	static {
		mFilter = new IntentFilter();
		mFilter.addAction("com.sonyericsson.dlna.pushplayer.action.SETUP");
		mFilter.addAction("com.sonyericsson.dlna.pushplayer.action.PLAY");
		mFilter.addAction("com.sonyericsson.dlna.pushplayer.action.PAUSE");
		mFilter.addAction("com.sonyericsson.dlna.pushplayer.action.NEXT");
		mFilter.addAction("com.sonyericsson.dlna.pushplayer.action.PREV");
		mFilter.addAction("com.sonyericsson.dlna.pushplayer.action.SKIP");
		mFilter.addAction("com.sonyericsson.dlna.pushplayer.action.SEEK");
		mFilter.addAction("com.sonyericsson.dlna.pushplayer.action.TERMINATE");
		mFilter.addAction("com.sonyericsson.dlna.pushplayer.action.GET_CURRENT_TIME");

		mStorageFilter = new IntentFilter();
		// An IntentFilter without a data scheme matches only intents that carry no data, and eject
		// intents carry a file URI, so the scheme is needed here.
		mStorageFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		mStorageFilter.addDataScheme("file");

	}

	/**
	 * The state that handles every queued request. The state objects replace it through
	 * changeState.
	 */
	private StateBase mState;

	@Override
	public void changeState(StateBase state) {
		mState = state;
	}

	/**
	 * Subclasses can override this and the two factory methods below to supply other instances.
	 */
	protected DlnaPlayer createDlnaPlayer(Context context, MediaService ms, MediaContentsManager mcm) {
		return DlnaPlayer.create(context, ms, mcm);
	}

	protected MediaContentsManager createMediaContentsManager() {
		return MediaContentsManager.getInstance();
	}

	protected MediaServiceNotifier createMediaServiceNotifier(Context context) {
		return new MediaServiceNotifier(context);
	}

	/**
	 * Define LocalBinder.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Get Controller.
		 * 
		 * @return MediaController
		 */
		MediaController getController() {
			// Each call wraps this running service in a new MediaControllerImpl.
			return new MediaControllerImpl(MediaService.this);
		}
	}

	@Override
	public void onCreate() {
		mDestroyed = false;

		mReciver = new ControlReceiver();
		mStorageReceiver = new StorageReceiver();
		// Only senders that hold this permission can reach ControlReceiver.
		registerReceiver(mReciver, mFilter,
				"com.sonyericsson.dlna.permission.PUSHPLAYER_CONTROL", null);
		registerReceiver(mStorageReceiver, mStorageFilter);

		mNotifier = createMediaServiceNotifier(this.getApplicationContext());
		// Starts idle with the do-nothing active object. The first SETUP in state 0 or 2 gives the
		// state a real one.
		mState = new StateIdle();
		mState.setExecutor(mActiveObject);
		mState.setOwner(this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		LocalBinder binder = new LocalBinder();
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind, rather than onBind, when a client binds
		// again.
		return true;
	}

	@Override
	public void onDestroy() {
		// Set first so that requests arriving during teardown are dropped by invokeRequest, except
		// TERMINATE.
		mDestroyed = true;

		if (mReciver != null) {
			unregisterReceiver(mReciver);
		}

		if (mStorageReceiver != null) {
			unregisterReceiver(mStorageReceiver);
		}

		if (mDlnaPlayer != null) {
			mDlnaPlayer.terminate();
		}

		if (mMediaContentsManager != null) {
			mMediaContentsManager.terminate();
		}

		// The final flag is passed here, while SETUP passes false when it replaces the object.
		mActiveObject.terminate(true);
	}

	@Override
	public void filledUp(ArrayList<Bundle> playlist) {
		// An empty playlist is only logged and is still broadcast.
		if (playlist.size() == 0) {
			Log.w(TAG, SUB_TAG + "Playlist is 0");
		}
		mNotifier.sendPlaylist(playlist);
	}

	@Override
	public void empty() {
		// Broadcasts a zero-size list, so receivers get a PLAYLIST_NUM of 0.
		ArrayList<Bundle> nullPlaylist = new ArrayList<Bundle>(0);
		mNotifier.sendPlaylist(nullPlaylist);
	}

	@Override
	public void errorOccurred(int errorLevel, int errorCode) {
		// At level 1 the player is stopped at once. The error itself is queued as an ERROR intent
		// for the current state.
		if (mDlnaPlayer != null && errorLevel == 1) {
			mDlnaPlayer.terminate();
		}
		setNoticeError(errorCode, errorLevel, -1);
	}

	@Override
	public void setup(Bundle setupData) {

		// Both the contents manager and the player are rebuilt, each old one terminated first. The
		// manager comes first because the new player is created with it.
		mCurrentContentsNo = 0;

		if (mMediaContentsManager != null) {
			mMediaContentsManager.terminate();
		}
		mMediaContentsManager = createMediaContentsManager();
		mMediaContentsManager.initialize(getApplicationContext());
		mMediaContentsManager.addListener(this);

		if (mDlnaPlayer != null) {
			mDlnaPlayer.terminate();
		}
		mDlnaPlayer = createDlnaPlayer(getApplicationContext(), this, mMediaContentsManager);
		mDlnaPlayer.initialize();
		// The listener is attached before setup, so events raised during setup reach the request
		// queue.
		mDlnaPlayer.addListener(mPlayerListener);
		mDlnaPlayer.setup(setupData);
	}

	@Override
	public void play() {
		if (mDlnaPlayer != null) {
			mDlnaPlayer.start();
		} else {
			// Without a player, which only setup creates, error 90906 at level 1 is queued. seek,
			// skip, pause and getCurrentTime do the same.
			this.setNoticeError(90906, 1, -1);
		}

		return;
	}

	@Override
	public void pause() {
		if (mDlnaPlayer != null) {
			mDlnaPlayer.stop();
		} else {
			this.setNoticeError(90906, 1, -1);
		}

		return;
	}

	@Override
	public void terminate(boolean isFinal) {
		// A non-final terminate changes nothing. A final one drops the player so that later
		// commands report 90906, and resets the active object.
		if (isFinal) {
			if (mDlnaPlayer != null) {
				mDlnaPlayer.terminate();
				mDlnaPlayer = null;
			}

			if (mMediaContentsManager != null) {
				mMediaContentsManager.terminate();
			}

			mActiveObject = new NullActiveObject();
		}

		return;
	}

	@Override
	public void skip(int listNo) {
		if (mDlnaPlayer != null) {
			mDlnaPlayer.skip(listNo);
		} else {
			this.setNoticeError(90906, 1, -1);
		}

		return;
	}

	@Override
	public void seek(int time) {
		if (mDlnaPlayer != null) {
			mDlnaPlayer.seek(time);
		} else {
			this.setNoticeError(90906, 1, -1);
		}

		return;
	}

	@Override
	public void trackChanged(int listNo) {
		// List numbers must be below the contents size. With 3 entries, listNo 3 queues error
		// 90001, while listNo 1 becomes current and its Bundle is broadcast.
		if (listNo >= mMediaContentsManager.getContentsSize()) {
			Log.e(TAG, SUB_TAG + "Out Of Range: " + String.valueOf(listNo));
			setNoticeError(90001, 1, -1);
		} else {
			mCurrentContentsNo = listNo;

			Bundle data = mMediaContentsManager.getContents(mCurrentContentsNo);
			if (data == null) {
				Log.e(TAG, SUB_TAG + "data is null :" + String.valueOf(listNo));
				// A missing entry is reported at level 2 together with its list number.
				setNoticeError(790905, 2, listNo);
			} else {
				mNotifier.sendTrackChanged(data);
			}
		}
		return;
	}

	@Override
	public void transitionComplete(int transportState, int contentsListNo) {
		mNotifier.sendTransitionComplete(transportState, contentsListNo);
	}

	/**
	 * Send the current playback time, or -1 if it is not available.
	 */
	public void getCurrentTime() {
		if (mDlnaPlayer != null) {
			int time = mDlnaPlayer.getCurrentTime();
			// Any negative time is sent as -1. For example, -250 is broadcast as -1.
			if (time < 0) {
				time = -1;
			}
			mNotifier.sendCurrentTime(time);
		} else {
			this.setNoticeError(90906, 1, -1);
		}

		return;
	}

	@Override
	public void noticeError(int errorCode, int errorLevel, int contentsListNo) {
		// Unlike setNoticeError, this broadcasts to outside receivers directly. Level 1 stops the
		// player first.
		if (mDlnaPlayer != null && errorLevel == 1) {
			mDlnaPlayer.terminate();
		}
		mNotifier.sendError(errorCode, errorLevel, contentsListNo);
	}

	@Override
	public void started() {
		mNotifier.sendStarted();
		return;
	}

	@Override
	public void stopped() {
		mNotifier.sendStopped();
		return;
	}

	@Override
	public void endOfMedia() {
		mNotifier.sendEndOfMedia();
		return;
	}

	/**
	 * Get Current Contents No.
	 * 
	 * @return int current contents number
	 */
	public int getCurrentContentsNo() {
		return mCurrentContentsNo;
	}

	/**
	 * Builds an ERROR intent and queues it rather than broadcasting, so mState.error handles it
	 * after earlier requests. Its extras match those of MediaServiceNotifier.sendError.
	 */
	private void setNoticeError(int errorCode, int errorLevel, int contentsListNo) {
		Intent intent = new Intent();

		intent.setAction("com.sonyericsson.dlna.pushplayer.action.ERROR");
		intent.putExtra("com.sonyericsson.dlna.pushplayer.extra.ERROR_CODE", errorCode);
		intent.putExtra("com.sonyericsson.dlna.pushplayer.extra.ERROR_LEVEL", errorLevel);
		intent.putExtra("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_LIST_NO", contentsListNo);

		this.invokeRequest(intent);
	}

	private class ControlReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each permitted control broadcast is queued unchanged.
			invokeRequest(intent);
		}
	}

	private class StorageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (context != null && intent != null) {
				// Any eject of a file-scheme volume is reported as error 90907 at level 1 for the
				// current list number.
				MediaService.this.setNoticeError(90907, 1, mCurrentContentsNo);
			}
		}
	}

	/**
	 * Turns player callbacks into intents on the same queue as control requests, so the state sees
	 * them in order with those requests.
	 */
	private DlnaPlayerListener mPlayerListener = new DlnaPlayerListener() {

		@Override
		public void started(int listNo) {
			Intent intent = new Intent();
			intent.setAction("com.sonyericsson.dlna.pushplayer.action.STARTED");
			// The list number is stored under the track-changed extra key.
			intent.putExtra(LOCAL_EXTRA_TRACK_CHANGED_LIST_NO, listNo);
			invokeRequest(intent);
		}

		@Override
		public void stopped() {
			Intent intent = new Intent();
			intent.setAction("com.sonyericsson.dlna.pushplayer.action.STOPPED");
			invokeRequest(intent);
		}

		@Override
		public void deviceAvailable(boolean autoStart) {
			Intent intent = new Intent();
			intent.setAction(LOCAL_ACTION_EVENT_DEVICE_AVAILABLE);
			intent.putExtra(LOCAL_EXTRA_DEVICE_AVAILABLE_AUTOSTART, autoStart);
			invokeRequest(intent);
		}

		@Override
		public void endOfMedia() {
			Intent intent = new Intent();
			intent.setAction("com.sonyericsson.dlna.pushplayer.action.END_OF_MEDIA");
			invokeRequest(intent);
		}

		@Override
		public void transitionComplete(int transportState, int listNo) {
			Intent intent = new Intent();
			intent.setAction("com.sonyericsson.dlna.pushplayer.action.TRANSITION_COMPLETE");
			intent.putExtra("com.sonyericsson.dlna.pushplayer.extra.TRANSPORT_STATE", transportState);
			intent.putExtra("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_LIST_NO", listNo);
			invokeRequest(intent);
		}

		@Override
		public void trackChanged(int listNo) {
			Intent intent = new Intent();
			intent.setAction(LOCAL_ACTION_EVENT_TRACK_CHANGED);
			intent.putExtra(LOCAL_EXTRA_TRACK_CHANGED_LIST_NO, listNo);
			invokeRequest(intent);
		}

		@Override
		public void errorNotice(int errorCode, int errorLevel, int listNo) {
			MediaService.this.setNoticeError(errorCode, errorLevel, listNo);
		}
	};

	/**
	 * Synchronized so that the destroyed check and the submission happen as one step for callers
	 * on different threads.
	 */
	private synchronized void invokeRequest(Intent intent) {
		final Intent i = intent;
		final String action = i.getAction();
		// After destruction only a terminate request is still handled
		if (mDestroyed && !"com.sonyericsson.dlna.pushplayer.action.TERMINATE".equals(action)) {
			return;
		}

		Runnable r = new Runnable() {
			public void run() {
				if ("com.sonyericsson.dlna.pushplayer.action.SETUP".equals(action)) {
					// In any state other than 0 or 2 the current active object is kept. In state 0
					// or 2 the old one is ended without the final flag, and the new one is handed
					// to the state before setup runs.
					if ((mState.getState() != 0) && (mState.getState() != 2)) {
						mState.setup(i);
					} else {
						mActiveObject.terminate(false);
						mActiveObject = ActiveObjectFactory.createActiveObject(MediaService.this);
						mState.setExecutor(mActiveObject);
						mState.setup(i);
					}
				} else if ("com.sonyericsson.dlna.pushplayer.action.PLAY".equals(action)) {
					mState.play(i);
				} else if ("com.sonyericsson.dlna.pushplayer.action.PAUSE".equals(action)) {
					mState.pause(i);
				} else if ("com.sonyericsson.dlna.pushplayer.action.SKIP".equals(action)) {
					mState.skip(i);
				} else if ("com.sonyericsson.dlna.pushplayer.action.SEEK".equals(action)) {
					mState.seek(i);
				} else if (LOCAL_ACTION_EVENT_TRACK_CHANGED.equals(action)) {
					mState.trackChanged(i);
				} else if (LOCAL_ACTION_EVENT_DEVICE_AVAILABLE.equals(action)) {
					mState.deviceAvailable(i);
				} else if ("com.sonyericsson.dlna.pushplayer.action.STARTED".equals(action)) {
					mState.started(i);
				} else if ("com.sonyericsson.dlna.pushplayer.action.STOPPED".equals(action)) {
					mState.stopped(i);
				} else if ("com.sonyericsson.dlna.pushplayer.action.TRANSITION_COMPLETE".equals(action)) {
					mState.transitionComplete(i);
				} else if ("com.sonyericsson.dlna.pushplayer.action.TERMINATE".equals(action)) {
					mState.terminate(i);
				} else if ("com.sonyericsson.dlna.pushplayer.action.END_OF_MEDIA".equals(action)) {
					mState.endOfMedia(i);
				} else if ("com.sonyericsson.dlna.pushplayer.action.ERROR".equals(action)) {
					mState.error(i);
				} else if ("com.sonyericsson.dlna.pushplayer.action.GET_CURRENT_TIME".equals(action)) {
					// Skips the state object and answers straight from the player.
					getCurrentTime();
				} else {
					// NEXT and PREV are in the control filter but have no branch here, so they
					// only reach this log.
					Log.e(TAG, SUB_TAG + "Invalid action: " + action);
				}
			}
		};

		mRequestExecutor.execute(r);
	}
}
