/*
 * Drives a DLNA media-controller player through push playback by posting messages on a Handler,
 * polling the renderer's transport state until it reaches an expected value, and then advancing a
 * local player-state field. The handler reads and writes fields of the enclosing service: the
 * player, its current state, the current data source, the pending seek position and several flags.
 * Each step therefore depends on what earlier steps left in those fields. A prepare request waits
 * for the server, sets the data source, then polls until state 0 (to prepare) or state 1 (to mark
 * playback started). Pause and idle release use the same delayed-message pattern, and any failed
 * wait ends by calling handleError with a code.
 */
package com.sonyericsson.dlna.pushplayer2.service;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.draratro.huey.dlna.DlnaDmcPlayer;
import com.sonyericsson.dlna.common.ContentQueryUtil;
import com.sonyericsson.dlna.common.PlaybackStatusIntents;
import com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx;
import com.sonyericsson.dlna.datasource.DataSource2;
import com.sonyericsson.dlna.datasource.DataSourceList;
import com.sonyericsson.dlna.datasource.DlnaResControl;
import java.util.Map;

public class PushServiceImpl extends Service implements DlnaDmcPlayer.OnCompletionListener,
        DlnaDmcPlayer.OnErrorListener, PlaybackStatusIntents, ServiceConnection {

    /**
     * When true, setDataSource first tries the data-source call with the extra true argument, and
     * the stopped-state poll calls internalPlay after preparing instead of arming the release
     * timer.
     */
    private boolean mStartPlayingOnPrepared;
    /**
     * Holds the result of the last setDataSource call made for a prepare request; cleared once the
     * stopped-state poll prepares successfully.
     */
    private boolean mSkippingTrack;
    private DataSourceList mDataSourceList;
    private DmcEventHandler mDmcEventHandler;
    /**
     * Set when a prepare request arrives while still PREPARING, so the request is retried; cleared
     * after a data source is accepted.
     */
    private boolean mNewPrepareExists = false;
    /**
     * When true, the notify-starting loop stops waiting for the position to catch up and reports
     * playing at once.
     */
    private boolean mSeekFailed = false;
    /**
     * While true, transport state 1 is not accepted as playing until it has been seen on four
     * polls; state 2 clears it.
     */
    private boolean mNextPlayback = false;
    /**
     * If set when the state-0 count runs out, the playing wait ends quietly without an error and
     * the flag is cleared.
     */
    private boolean mIsCompletion = false;
    /**
     * Selects error 220 instead of 150 when the playing wait sees state 0 too often.
     */
    private boolean mThreeBoxPush = false;

    /**
     * Every delayed step is a message on this handler; sleep removes pending copies before
     * reposting, so at most one message of each polled kind is queued.
     */
    private class DmcEventHandler extends Handler {
      public static final int MSG_DELAY_EVENT_PREPARE = 0;
      private static final int MSG_DELAY_EVENT_PREPARE_TIMER = 1;
      public static final int MSG_DELAY_EVENT_RELEASE = 2;
      private static final int MSG_DELAY_EVENT_SINCE_LAST_PREPARE = 3;
      public static final int MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING = 4;
      public static final int MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PAUSED_PLAYBACK = 5;
      public static final int MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_STOPPED = 6;
      public static final int MSG_DELAY_EVENT_WAIT_FOR_STARTING_SERVER = 7;
      public static final int MSG_DELAY_EVENT_TIMEOUT_WAIT_FOR_PLAYING = 8;
      public static final int MSG_DELAY_EVENT_NOTIFY_STARTING = 10;

      /**
       * Delay before a prepare that is still PREPARING is reported as error 10.
       */
      private static final int DELAY_EVENT_PREPARE_TIMEOUT = 3 * 1000;
      /**
       * Delay used by sleep for the idle-release message.
       */
      private static final int DELAY_EVENT_RELEASE_TIMEOUT = 30 * 1000;
      private static final int DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING_TIMEOUT = 120 * 1000;

      public static final int MSG_EVENT_RELEASE_PLAYER = 9;

      public static final int MSG_EVENT_CHECK_RENDERER = 11;

      public static final int MSG_EVENT_STOP_PLAYER = 12;

      private static final String ERROR_HUEY_PREFERRED_RES_NOT_FOUND = "Preferred res not found";
      /**
       * Used both for retrying a prepare that arrived during PREPARING and for repeating the
       * notify-starting check.
       */
      private static final int TIMER_DELAY = 800;
      private static final int TIMER_DELAY_FOR_STARTING_SERVER = 700;
      private static final int TIMER_DELAY_FOR_TRANSPORT_STATE = 300;
      /**
       * Compared with each new poll to detect a renderer that has not moved; set to -1 on reaching
       * playing, so the next wait does not see a false match on its first poll.
       */
      private int mLastTransportState = 6;
      /**
       * Counts state-0 polls across the whole playing wait, not only consecutive ones; reset only
       * when playing is reached or when the count passes 5.
       */
      private int mStoppedCount = 0;
      private int mPlayingCount = 0;

      private ContextWrapper mContextWrapper;

      public DmcEventHandler(Looper looper, ContextWrapper contextWrapper) {
          super(looper);
          mContextWrapper = contextWrapper;
      }

      @Override
      public void handleMessage(Message msg) {
          Log.d("SemcDlna: PushServiceImpl: ", "DmcEventHandler#handleMessage : " + msg.what);

          // A null handler field means the service has dropped this handler, so messages still in
          // the queue are ignored.
          if (mDmcEventHandler == null) {
              return;
          }

          if (msg.what == MSG_DELAY_EVENT_WAIT_FOR_STARTING_SERVER) {
              // The message object must carry an Integer attempt count, because unboxing null
              // would throw.
              int count = (Integer)msg.obj;

              // Server state 10 ends the wait and posts the prepare step immediately. If the first
              // message carries 0, counts 0 to 6 repost every 700 ms, and the check at count 7
              // reports error 70, giving eight checks in about 4.9 s.
              if (getServerState() == 10) {
                  removeMessages(MSG_DELAY_EVENT_WAIT_FOR_STARTING_SERVER);
                  sendEmptyMessage(MSG_DELAY_EVENT_PREPARE);
              } else if (mDmcEventHandler != null && count < 7) {
                  removeMessages(MSG_DELAY_EVENT_WAIT_FOR_STARTING_SERVER);

                  Message tmpMsg = obtainMessage();
                  tmpMsg.what = MSG_DELAY_EVENT_WAIT_FOR_STARTING_SERVER;
                  tmpMsg.obj = count + 1;
                  sendMessageDelayed(tmpMsg, TIMER_DELAY_FOR_STARTING_SERVER);
              } else {
                  handleError(70);
              }
              return;
          }

          // When this fires, a transport state other than 0 or 1 stops the playing poll and
          // reports 180; states 0 and 1 leave the poll running.
          if (msg.what == MSG_DELAY_EVENT_TIMEOUT_WAIT_FOR_PLAYING) {
              int currentTransportState = getTransportState();
              if (currentTransportState != 0
                      && currentTransportState != 1) {
                  if (mDmcEventHandler != null) {
                      mDmcEventHandler
                              .removeMessages(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING);
                  }
                  handleError(180);
              }
              return;
          }

          // The two waits above run before this check because neither needs the player.
          if (mDlnaDmcPlayer == null) {
              Log.e("SemcDlna: PushServiceImpl: ", "mDlnaDmcPlayer is null");
              return;
          }

          switch (msg.what) {
              // Armed by sleep with a 3 s delay; it reports error 10 only if the state is still
              // PREPARING when it fires.
              case (MSG_DELAY_EVENT_PREPARE_TIMER):
                  if (mDlnaDmcPlayerState == DlnaDmcPlayerState.PREPARING) {
                      handleError(10);
                  }
                  break;

              case (MSG_DELAY_EVENT_PREPARE):
                  // A prepare that arrives while one is in progress is retried every 800 ms
                  // instead of being dropped.
                  if (mDlnaDmcPlayerState == DlnaDmcPlayerState.PREPARING) {
                      mNewPrepareExists = true;
                      sleep(MSG_DELAY_EVENT_PREPARE);
                  } else {
                      // The player is stopped first unless it is IDLE, INITIALIZED, PREPARING,
                      // STARTED or END. Leaving STARTED alone lets setDataSource switch tracks
                      // without a stop and move to STARTING.
                      if (mDlnaDmcPlayerState != DlnaDmcPlayerState.IDLE
                              && mDlnaDmcPlayerState != DlnaDmcPlayerState.INITIALIZED
                              && mDlnaDmcPlayerState != DlnaDmcPlayerState.PREPARING
                              && mDlnaDmcPlayerState != DlnaDmcPlayerState.STARTED
                              && mDlnaDmcPlayerState != DlnaDmcPlayerState.END
                              && mDlnaDmcPlayer != null) {
                          try {
                              mDlnaDmcPlayer.stop();
                              setDlnaDmcPlayerState(DlnaDmcPlayerState.STOPPED);
                          } catch (IllegalStateException e) {
                              // NOP.
                          }
                      }

                      mSkippingTrack = setDataSource();
                  }
                  break;

              case (MSG_DELAY_EVENT_RELEASE):
                  // Release only happens from states where nothing is in transit: not while
                  // starting, playing or pausing.
                  if (mDlnaDmcPlayerState == DlnaDmcPlayerState.IDLE
                          || mDlnaDmcPlayerState == DlnaDmcPlayerState.INITIALIZED
                          || mDlnaDmcPlayerState == DlnaDmcPlayerState.PREPARED
                          || mDlnaDmcPlayerState == DlnaDmcPlayerState.COMPLETED
                          || (mDlnaDmcPlayerState == DlnaDmcPlayerState.STOPPED)
                          || mDlnaDmcPlayerState == DlnaDmcPlayerState.PAUSED) {

                      // Saves the position so it can be restored later, unless playback completed
                      // or a position is already pending (value 0 or more).
                      if ((mDlnaDmcPlayerState != DlnaDmcPlayerState.COMPLETED)
                              && (mCurrentTrackTimeToSet < 0)) {
                          mCurrentTrackTimeToSet = getPlaybackPosition();
                      }
                      mReleasedToSavePower = true;
                      stopServer();
                      releasePlayer(false);
                  }
                  break;

              case (MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING):
                  // Polling continues only in STARTING or PAUSED; any other state lets the loop
                  // lapse without reposting.
                  if (mDlnaDmcPlayerState == DlnaDmcPlayerState.STARTING
                          || mDlnaDmcPlayerState == DlnaDmcPlayerState.PAUSED) {
                      int currentTransportState = getTransportState();
                      // The player's last error is checked only when the transport state has not
                      // changed since the previous poll; 501 ends the wait with error 150.
                      if (mLastTransportState == currentTransportState) {
                          if (mDlnaDmcPlayer != null) {
                              int error = mDlnaDmcPlayer.getLastError();
                              switch (error) {
                                  case 501:
                                      removeMessages(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING);
                                      handleError(150);
                                      return;
                                  default: // do nothing.
                              }
                          }
                      }

                      Log.d("SemcDlna: PushServiceImpl: ", "Waiting for playing[1] - TransportState: "
                              + currentTransportState);

                      if (currentTransportState == 0) {
                          mStoppedCount += 1;
                          // The sixth state-0 poll ends the wait. The timeout message is cancelled
                          // first, so it cannot report a second error.
                          if (mStoppedCount > 5) {
                              mStoppedCount = 0;
                              if (mDmcEventHandler != null) {
                                  mDmcEventHandler
                                          .removeMessages(MSG_DELAY_EVENT_TIMEOUT_WAIT_FOR_PLAYING);
                              }
                              if (mIsCompletion) {
                                  mIsCompletion = false;
                                  return;
                              }
                              if (mThreeBoxPush) {
                                    handleError(220);
                                    return;
                              }

                              handleError(150);
                              return;
                          }
                      }

                      if (currentTransportState == 2) {
                          mNextPlayback = false;
                      }
                      // With mNextPlayback set, polls 1 to 3 that see state 1 keep waiting. The
                      // fourth clears the flag, and the check below accepts playing on that same
                      // poll.
                      if (mNextPlayback
                              && currentTransportState == 1) {
                          mPlayingCount += 1;
                          if (mPlayingCount > 3) {
                              mNextPlayback = false;
                          }
                      }
                      if (!mNextPlayback
                              && currentTransportState == 1) {
                          mLastTransportState = -1;
                          mStoppedCount = 0;
                          mPlayingCount = 0;
                          setDlnaDmcPlayerState(DlnaDmcPlayerState.STARTED);
                          startPollingTransportState();
                          mPlayingState = true;
                          // A pending position is applied once the renderer is playing, then
                          // passed to the notify-starting check.
                          if (mCurrentTrackTimeToSet >= 0) {
                              setPlaybackPosition(mCurrentTrackTimeToSet);
                          }

                          if (mDmcEventHandler != null) {
                              mDmcEventHandler
                                      .removeMessages(MSG_DELAY_EVENT_TIMEOUT_WAIT_FOR_PLAYING);
                              mDmcEventHandler.removeMessages(MSG_DELAY_EVENT_NOTIFY_STARTING);
                              // The pending position is captured here before it is reset to -1
                              // below; swapping these steps would always send -1.
                              mDmcEventHandler.obtainMessage(MSG_DELAY_EVENT_NOTIFY_STARTING,
                                      Integer.valueOf(mCurrentTrackTimeToSet)).sendToTarget();
                          }
                          mCurrentTrackTimeToSet = -1;
                      } else {
                          // Stores the state for the stall check on the next poll, 300 ms later.
                          mLastTransportState = currentTransportState;
                          sleep(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING);
                      }
                  }
                  break;

              case (MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PAUSED_PLAYBACK):
                  int currentTransportState = getTransportState();
                  Log.d("SemcDlna: PushServiceImpl: ", "Waiting for paused[3] - TransportState: " + currentTransportState);

                  // Nothing is done if the state is already PAUSED, which also ends the poll.
                  if (mDlnaDmcPlayerState != DlnaDmcPlayerState.PAUSED)
                  {
                      if (currentTransportState == 3) {
                          // Records the position at the moment state 3 is first seen, then arms
                          // the release timer, since a paused player may later be released.
                          mCurrentTimeForPause = getPlaybackPosition();
                          setDlnaDmcPlayerState(DlnaDmcPlayerState.PAUSED);
                          notifyPaused(mCurrDataSource);

                          mPlayingState = false;
                          triggerReleaseTimer();
                      } else {
                          sleep(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PAUSED_PLAYBACK);
                      }
                  }
                  break;

              case (MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_STOPPED):
                  currentTransportState = getTransportState();
                  Log.d("SemcDlna: PushServiceImpl: ", "Waiting for stopped[0] - TransportState: " + currentTransportState);

                  // State 0 with a player present triggers a synchronous prepare; until then the
                  // poll repeats every 300 ms.
                  if (currentTransportState == 0
                          && mDlnaDmcPlayer != null) {

                      // INITIALIZED is set before prepare, and PREPARED only after it returns; any
                      // exception from prepare reports error 10.
                      setDlnaDmcPlayerState(DlnaDmcPlayerState.INITIALIZED);
                      try {
                          mDlnaDmcPlayer.prepare();
                          setDlnaDmcPlayerState(DlnaDmcPlayerState.PREPARED);
                          notifyOpened(mCurrDataSource);
                          mSkippingTrack = false;
                          if (mStartPlayingOnPrepared) {
                            internalPlay();
                          } else {
                              triggerReleaseTimer();
                          }
                      } catch (Exception e) {
                          handleError(10);
                      }
                  } else {
                      sleep(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_STOPPED);
                  }

                  break;

              case (MSG_EVENT_RELEASE_PLAYER):
                  releasePlayer(true);
                  break;

             // Skipped entirely while mNextPlayback is set. Otherwise it repeats every 800 ms
             // until the reported position reaches the target. With target 30000 and position
             // 12000 it reposts; once the position reads 30200 it notifies. A target of -1 is met
             // by any position of 0 or more.
             case (MSG_DELAY_EVENT_NOTIFY_STARTING):
                  if (!mNextPlayback) {
                      int position = (Integer) msg.obj;
                      int currentPosition = getPlaybackPosition();
                      if (!(currentPosition >= position) && !mSeekFailed) {
                          if (mDmcEventHandler != null) {
                              mDmcEventHandler
                                  .removeMessages(MSG_DELAY_EVENT_NOTIFY_STARTING);
                              Message notify = mDmcEventHandler.obtainMessage(
                                  MSG_DELAY_EVENT_NOTIFY_STARTING, position);
                              mDmcEventHandler.sendMessageDelayed(notify, TIMER_DELAY);
                          }
                      } else {
                          notifyPlaying(mCurrDataSource);
                      }
                  }
                  break;
             case (MSG_EVENT_CHECK_RENDERER):
                  // With no preferences the check does nothing. An empty or null renderer UDN
                  // gives error 140, and a UDN that is not connected gives 110.
                  if (mPersistencyPreferences != null) {
                      String rendererUdn = mPersistencyPreferences.getRendererUdn();
                      if (rendererUdn == null || rendererUdn.length() <= 0) {
                          handleError(140);
                      } else {
                         if (!ContentQueryUtil.isRendererConnected(
                                 mContextWrapper.getContentResolver(), rendererUdn)) {
                             handleError(110);
                         }
                      }
                  }
                  break;
            case (MSG_EVENT_STOP_PLAYER):
                  // Stop failures are ignored so that reset always runs; the local state field is
                  // not changed here.
                  if (mDlnaDmcPlayer != null) {
                      try {
                         mDlnaDmcPlayer.stop();
                      } catch (IllegalStateException e) {
                          // NOP.
                      }
                  }
                  if (mDlnaDmcPlayer != null) {
                      mDlnaDmcPlayer.reset();
                  }
                  break;
          }
      }

      /**
       * Returns true only when the transport URI was accepted (result 0). It picks the current
       * data source, or else the first entry of the list, and queues the first poll itself.
       */
      private boolean setDataSource() {
          Log.v("SemcDlna: PushServiceImpl: ", "setDataSource/in");

          boolean ret = false;
          // The URI and DRM checks run before any data source is chosen; an
          // IllegalArgumentException from the DRM check is treated like a bad URI (150).
          if (!checkUri()) {
              handleError(150);
              return ret;
          }

          try {
              if (checkDrm()) {
                  handleError(50);
                  return ret;
              }
          } catch (IllegalArgumentException e) {
              handleError(150);
              return ret;
          }

          Map<String, String> tmpResMap = null;
          String tmpMetadataUri = null;
          DataSource2 ds  = null;
          if (mCurrDataSource != null) {
              ds = mCurrDataSource;
          } else if (mDataSourceList != null) {
              ds = mDataSourceList.get(0);
          }
          if (ds != null) {

              // A disconnected device returns false without calling handleError here.
              if (!devicesConnected(ds.getLocator())) {
                  return ret;
              }

              DlnaResControl resControl = (DlnaResControl)ds
                      .getControl("DlnaResControl");
              if (resControl != null) {
                  tmpResMap = resControl.getResMap();
                  tmpMetadataUri = resControl.getMetadataUri(null);
              }
          } else {
              Log.d("SemcDlna: PushServiceImpl: ", "DataSource is null");
          }

          // Both the res map and the metadata URI are required; without either the result is error
          // 150.
          if (tmpResMap != null && tmpMetadataUri != null) {

              Log.d("SemcDlna: PushServiceImpl: ", "resMap:" + tmpResMap.keySet().iterator().next());
              Log.d("SemcDlna: PushServiceImpl: ", "metadataUri:" + tmpMetadataUri);

              // Stays true only if the first call, with the extra argument, returned 0. With
              // mStartPlayingOnPrepared false, setResult stays -1, so the fallback runs and this
              // becomes false.
              boolean fromStopped = true;
              int setResult = -1;
              try {

                  if (mDlnaDmcPlayer != null) {
                      if (mStartPlayingOnPrepared) {
                          Log.i("SemcDlna: PushServiceImpl: ", "invoking AVT#SetAVT without AVT#Stop...");
                          setResult = mDlnaDmcPlayer.setDataSource(mContextWrapper, tmpResMap,
                                  tmpMetadataUri, true);
                      }
                      // On any non-zero result, or when no first attempt was made, the state is
                      // set to STOPPED and the call is retried without the extra argument.
                      if (setResult != 0) {
                          Log.i("SemcDlna: PushServiceImpl: ", "error in AVT#SetAVT: " + setResult
                                  + ", So trying AVT#Stop and AVT#SetAVT action...");
                          setDlnaDmcPlayerState(DlnaDmcPlayerState.STOPPED);
                          setResult = mDlnaDmcPlayer.setDataSource(mContextWrapper, tmpResMap,
                                  tmpMetadataUri);
                          fromStopped = false;
                      }
                  }
                  Log.d("SemcDlna: PushServiceImpl: ", "result in AVT:SetAVTransportURI - " + setResult);

                  switch (setResult) {
                      case 0: {
                          // A track accepted while STARTED goes straight to STARTING and the
                          // playing poll. Otherwise it goes to INITIALIZING, and the stopped poll
                          // prepares it.
                          if (mDlnaDmcPlayerState == DlnaDmcPlayerState.STARTED
                                  && fromStopped) {
                              setDlnaDmcPlayerState(DlnaDmcPlayerState.STARTING);
                          } else {
                              setDlnaDmcPlayerState(DlnaDmcPlayerState.INITIALIZING);
                          }
                          ret = true;
                          break;
                      }

                      case 704:
                      case 716: {
                          // Error 50 is reported only when the data source in use is the current
                          // one; a list entry rejected with these codes just returns false.
                          if (ds == mCurrDataSource) {
                              handleError(50);
                          }
                          break;
                      }

                      default: {
                          handleError(150);
                          break;
                      }
                  }
              } catch (IllegalArgumentException e) {
                  // The exception text decides between error 50 and error 150.
                  if (ERROR_HUEY_PREFERRED_RES_NOT_FOUND.equals(e.getMessage())) {
                      handleError(50);
                  } else {
                      handleError(150);
                  }
              }

              if (ret) {
                  if (mDmcEventHandler != null) {
                      // Mirrors the choice above: STARTING from the first call polls for state 1,
                      // and everything else polls for state 0.
                      if (mDlnaDmcPlayerState == DlnaDmcPlayerState.STARTING && fromStopped) {
                          mDmcEventHandler
                                  .sendEmptyMessage(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING);
                      } else {
                          mDmcEventHandler
                                  .sendEmptyMessage(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_STOPPED);
                      }
                  }

                  mNewPrepareExists = false;
              }

          } else {
              handleError(150);
          }
          return ret;
      }

      /**
       * Reposts one polled message after removing queued copies, using 800 ms, 3 s, 300 ms or 30 s
       * by kind; unknown ids are ignored.
       */
      public void sleep(int msgId) {
          Log.d("SemcDlna: PushServiceImpl: ", "DmcEventHandler#sleep : " + msgId);

          if (mDmcEventHandler == null) {
              return;
          }

          switch (msgId) {
              case (MSG_DELAY_EVENT_PREPARE):
                  removeMessages(MSG_DELAY_EVENT_PREPARE);
                  sendEmptyMessageDelayed(MSG_DELAY_EVENT_PREPARE, TIMER_DELAY);
                  break;
              case (MSG_DELAY_EVENT_PREPARE_TIMER):
                  removeMessages(MSG_DELAY_EVENT_PREPARE_TIMER);
                  sendEmptyMessageDelayed(MSG_DELAY_EVENT_PREPARE_TIMER, DELAY_EVENT_PREPARE_TIMEOUT);
                  break;
              case (MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING):
                  removeMessages(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING);
                  sendEmptyMessageDelayed(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PLAYING,
                          TIMER_DELAY_FOR_TRANSPORT_STATE);
                  break;
              case (MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PAUSED_PLAYBACK):
                  removeMessages(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PAUSED_PLAYBACK);
                  sendEmptyMessageDelayed(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_PAUSED_PLAYBACK,
                          TIMER_DELAY_FOR_TRANSPORT_STATE);
                  break;
              case (MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_STOPPED):
                  removeMessages(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_STOPPED);
                  sendEmptyMessageDelayed(MSG_DELAY_EVENT_WAIT_FOR_TRANSPORT_STATE_STOPPED,
                          TIMER_DELAY_FOR_TRANSPORT_STATE);
                  break;
              case (MSG_DELAY_EVENT_RELEASE):
                  removeMessages(MSG_DELAY_EVENT_RELEASE);
                  sendEmptyMessageDelayed(MSG_DELAY_EVENT_RELEASE, DELAY_EVENT_RELEASE_TIMEOUT);
                  break;
              default:
                  break;
          }
      }
    }

    /**
     * -1 means no pending position. It is set when the player is released and applied once
     * playback reaches state 1, then reset.
     */
    private int mCurrentTrackTimeToSet = -1;
    /**
     * Position saved when the renderer first reports state 3 during a pause wait.
     */
    private int mCurrentTimeForPause = 0;
    /**
     * When null, the renderer-check message does nothing.
     */
    private PersistencyPreferences mPersistencyPreferences = null;
    /**
     * Set when the idle release stops the server and releases the player.
     */
    private boolean mReleasedToSavePower = false;

    /**
     * DlnaDmcPlayer state.
     */

    enum DlnaDmcPlayerState {
        IDLE, // 0
        INITIALIZING, // 1
        INITIALIZED, // 2
        PREPARING, // 3
        PREPARED, // 4
        STARTING, // 5
        STARTED, // 6
        STOPPED, // 7
        PAUSING, // 8
        PAUSED, // 9
        SKIPPED, // 10
        COMPLETED, // 11
        ERROR, // 12
        END, // 13
        RELEASED // 14
    }
    /**
     * Current state of playback (Playing, Pause, etc.)
     */
    private DlnaDmcPlayerState mDlnaDmcPlayerState = DlnaDmcPlayerState.END;

    /**
     * When null, the handler drops every message except the server wait and the playing timeout.
     */
    private DlnaDmcPlayerEx mDlnaDmcPlayer = null;

    /**
     * Currently played data source.
     */
    private DataSource2 mCurrDataSource = null;

    /**
     * Set true when playback reaches state 1 and false when the pause completes.
     */
    private boolean mPlayingState = false;

}
