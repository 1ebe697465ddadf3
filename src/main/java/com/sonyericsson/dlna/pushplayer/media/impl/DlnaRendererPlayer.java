/*
 * Drives a remote DLNA media renderer through the UPnP control point service, while a local HTTP
 * streaming server serves the content. doRealize binds the service; on connection a background
 * thread builds the controller wrappers, starts a transport state polling thread and the streaming
 * server, then moves the player to state 200 and fires deviceAvailable. Start, pause, next and
 * seek send a request, start an expiry timer and wait for the renderer to reach the expected
 * transport state. Polled state changes, wrapper callbacks, timer expiry and streaming server
 * broadcasts become player events, and doClose tears everything down on a separate thread.
 */
package com.sonyericsson.dlna.pushplayer.media.impl;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import com.draratro.huey.dlna.DlnaDmcPlayer;
import com.draratro.huey.dlna.IUpnpServiceCp;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.common.UpnpServiceCpUtil;
import com.sonyericsson.dlna.common.stub.PlayerStubFactory;
import com.sonyericsson.dlna.datasource.DataSource;
import com.sonyericsson.dlna.pushplayer.media.MediaException;
import com.sonyericsson.dlna.pushplayer.media.NanoHTTPD;
import com.sonyericsson.dlna.pushplayer.media.impl.wrapper.DlnaDmcPlayerEx;
import com.sonyericsson.dlna.pushplayer.media.impl.wrapper.DlnaDmcRcEx;
import com.sonyericsson.dlna.pushplayer.media.impl.wrapper.MediaInfoEx;
import com.sonyericsson.dlna.pushplayer.media.impl.wrapper.PositionInfoEx;
import com.sonyericsson.dlna.pushplayer.media.impl.wrapper.TransportInfoEx;
import com.sonyericsson.dlna.pushplayer.media.util.DlnaResUtil;
import com.sonyericsson.dlna.pushplayer.media.util.MediaExceptionUtil;

import java.io.IOException;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;

/**
 * DLNA MediaRenderer controller class.<br>
 * This class depends on Huey UPnP Control Point Service.<br>
 *
 */
public final class DlnaRendererPlayer extends PlayerBase implements ScheduledExecutionService.timerListener {
    /** Log tag info for debugging. */
    private static final String TAG = "dlna-media";

    /** Player name tag for debugging. */
    private static final String SUB_TAG = "DlnaRendererPlayer :";

    /** Manufacturer name of Samsung renderers. */
    private static final String MANUFACTURER_SAMSUNG = "Samsung Electronics";

    /**
     * Default track duration time value.
     */
    private static final int DEFAULT_TRACK_DURATION = 268435455;

    /**
     * Expiry passed to the ScheduledExecutionService built in createDlnaDmcInstance; when it runs
     * out before the polled transport state leaves 2, onTimerExpired reports transitionComplete
     * with the cached state instead.
     */
    private static final int OPERATION_EXPIRED_TIME = 10000;

    /**
     * Seek target offset time. 1 sec.
     */
    private static final int SEEK_TARGET_OFFSET_TIME = 1000;

    /**
     * Pause in milliseconds between checks in waitingStateChangedTo, waitForDmsStatus and
     * waitForStopDlnaDmsService; with TRY_COUNT 60 the streaming server wait lasts at least about
     * 6 seconds.
     */
    private static final int SLEEP_INTERVAL = 100;

    /**
     * Retry count for waiting on the streaming server status.
     */
    private static final int TRY_COUNT = 60;

    /**
     * Checks used when waiting for the stopped or paused state; 250 checks at SLEEP_INTERVAL give
     * at least about 25 seconds, more in practice because each check also queries the renderer.
     */
    private static final int STATE_CHANGE_RETRY_COUNT = 250;

    /**
     * Checks used when waiting for playing on most renderers and during doSetDataSource's
     * wind-down sequence: 70 × 100 ms, at least about 7 seconds.
     */
    private static final int OTHER_RENDER_STATE_CHANGE_RETRY_COUNT = 70;

    /**
     * Used by doStart instead of OTHER_RENDER_STATE_CHANGE_RETRY_COUNT when mTargetRenderer is 1:
     * 80 × 100 ms, at least about 8 seconds.
     */
    private static final int SUMSUNG_TV_STATE_CHANGE_RETRY_COUNT = 80;

    /**
     * Retry count for binding the streaming server socket.
     */
    private static final int SOCKET_BIND_RETRY_COUNT = 5;

    /** Error message. */
    private static final String ERROR_ILLEGAL_ARGUMENT_NO_PREFERRED_RES = "Preferred res not found";

    /**
     * Builds the controller wrappers and is passed back to the wrapper on each query (transport
     * info, current URI, position).
     */
    private PlayerStubFactory mStubFactory = null;

    /**
     * Player wrapper; stays null until the initialize thread has run createDlnaDmcInstance, and
     * the do* commands and wrapper listeners use it without a null check, so they rely on
     * initialization having finished.
     */
    private DlnaDmcPlayerEx mHueyDlnaDmcPlayer = null;

    /**
     * Held by the polling thread while it reads transport info, and by doStart, doNext and
     * doSeekTo while they issue a command and force the cached state to 2 (transitioning), so a
     * poll cannot slip in between the request and that forced state.
     */
    private Object mTransportInfoSyncLock = new Object();

    /**
     * Controller wrapper built before the player wrapper; a null result makes
     * createDlnaDmcInstance fail with 30001.
     */
    private DlnaDmcRcEx mDmcRc = null;

    // UDN of the device to which this player is connected.
    private String mUdn = null;

    /**
     * Streaming server status written by the status receiver: 2 after RUNNING, 1 after STOPPED, -1
     * for a missing or unknown status. Startup waits for 2 and close waits for 1.
     */
    private int mDlnaDmsServiceStatus = 1;

    /**
     * Operation expiry timer. Start, pause, next and seek start it before sending their request; a
     * polled change to any state other than 2 stops it, as do the error paths, otherwise it ends
     * in onTimerExpired.
     */
    private ScheduledExecutionService mScheduleEexServ;

    /**
     * Profile name to priority maps filled by setupProfilePriority and handed to the player
     * wrapper in createDlnaDmcInstance.
     */
    private Map<String, Integer> mProfilePriorityImage = new HashMap<String, Integer>();
    private Map<String, Integer> mProfilePriorityAudio = new HashMap<String, Integer>();
    private Map<String, Integer> mProfilePriorityVideo = new HashMap<String, Integer>();

    /**
     * Background thread started by initializeDlnaDmcInstance; doClose's cleanup thread interrupts
     * and joins it before tearing down anything else.
     */
    private Thread mInitializeThread;
    /**
     * Set before the initialize thread starts so a repeated onServiceConnected does not start a
     * second one; nothing here resets it.
     */
    private boolean mIsInitialized = false;
    /**
     * Created by the initialize thread; the commands call it without a null check, so they depend
     * on initialization having completed.
     */
    private TransportStatePollingThread mTransportStatePollingThread;

    /**
     * 0 unless getTargetRendererType finds the renderer's manufacturer equal to
     * MANUFACTURER_SAMSUNG, then 1; passed to resource and metadata generation and used by doStart
     * to pick its playing-state wait length.
     */
    private int mTargetRenderer = 0;
    /**
     * Local streaming server created on a fixed port by waitForStartDlnaDmsService and stopped by
     * the status receiver, the startup retry loop or waitForStopDlnaDmsService.
     */
    private NanoHTTPD mNanoHTTPD;

    /**
     * Playing-state wait length, chosen in doStart from mTargetRenderer before each wait.
     */
    private int mStateChangeRetryCount = OTHER_RENDER_STATE_CHANGE_RETRY_COUNT;

    /**
     * Raised by waitingStateChangedTo for the length of a wait; doClose clears it so a wait
     * running on another thread stops at its next check instead of using up its retries.
     */
    private volatile boolean isWaitingForChangeState = false;

    /**
     * ServiceConnection implementation for UpnpServiceCp.
     */
    private ServiceConnection mUpnpServiceCpConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, SUB_TAG + "onServiceConnected: UpnpServiceCpConnection ComponentName " + name);
            // State 0 means the player went to an error state, so the connection is then ignored;
            // otherwise initialization runs, once only, guarded by mIsInitialized.
            int state = getState();
            if (state != 0) {
                initializeDlnaDmcInstance();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs; the wrappers and the polling thread are left as they are.
            Log.d(TAG, SUB_TAG + "onServiceDisconnected: UpnpServiceCpConnection ComponentName " + name);
        }
    };

    /**
     * Initialize thread.
     */
    private void initializeDlnaDmcInstance() {
        // Only the first call does any work; it runs on mInitializeThread so the service
        // connection callback returns at once.
        if (!mIsInitialized) {
            Log.v(TAG, SUB_TAG + "initialize() enter");
            mIsInitialized = true;
            mInitializeThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Checked again on the new thread because the player may have failed
                        // between the callback and this thread starting.
                        int state = DlnaRendererPlayer.this.getState();
                        if (state == 0) {
                            // If MediaPlayer change the state to ERROR during
                            // initialization,
                            // it returns immediately.
                        } else {
                            /* Create DlnaDmcPlayerEx instance */
                            createDlnaDmcInstance();

                            /* MediaPlayer Initialize complete */
                            mTransportStatePollingThread = new TransportStatePollingThread();
                            // The polling thread starts before the streaming server wait, so
                            // transport changes are already reported while that wait runs.
                            mTransportStatePollingThread
                                    .setOnTransportStateChangedListener(mTransportStateChangedListener);
                            mTransportStatePollingThread.setActive(true);
                            mTransportStatePollingThread.start();

                            // Blocks until the streaming server reports running, up to about 6
                            // seconds per bind attempt, and throws MediaException 30002 when the
                            // server cannot be started.
                            waitForStartDlnaDmsService();

                            // The player moves to state 200 and announces the device only after
                            // the wrappers, the polling thread and the server are up.
                            changeState(200);
                            fireEvent("deviceAvailable", null);
                        }

                    } catch (InterruptedException e) {
                        // The interrupt comes from doClose's cleanup thread; initialization is
                        // abandoned without an error event.
                        Log.w(TAG, "Interrupted at initialize that UPnP controller");
                    } catch (Exception e) {
                        // Default code for unexpected failures; a MediaException keeps its own
                        // code only when its error level is 0.
                        int errorCode = 30000;
                        if (e instanceof MediaException) {
                            MediaException me = (MediaException)e;
                            if (me.getErrorLevel() == 0) {
                                errorCode = me.getErrorCode();
                            }
                        }
                        Log.w(TAG, "error occurred when initializing ! : code = " + errorCode + ", message = " + e.getMessage());
                        fireErrorEvent(errorCode, e.getMessage());
                    }
                }
            };
            mInitializeThread.start();
            Log.v(TAG, SUB_TAG + "initialize() exit");
        }
    }

    /**
     * Creates DlnaDmcPlayerEx instance.
     *
     * @throws MediaException
     */
    private void createDlnaDmcInstance() throws MediaException {

        // The control point service must already be bound; without it creation fails with 30000.
        if (UpnpServiceCpUtil.getsUpnpServiceCp() != null) {
            // Resolved before the wrappers are built, because resource and metadata generation
            // later take it as an argument.
            mTargetRenderer = getTargetRendererType(mContext, mUdn);
            mDmcRc = mStubFactory.createDlnaDmcRcEx(mContext, (IUpnpServiceCp) UpnpServiceCpUtil.getsUpnpServiceCp(),
                    mUdn);
            if (mDmcRc != null) {
                /* Create DlnaDmcPlayerEx instance */
                mHueyDlnaDmcPlayer = mStubFactory.createDlnaDmcPlayerEx(mContext,
                        (IUpnpServiceCp) UpnpServiceCpUtil.getsUpnpServiceCp(), mUdn);
                if (mHueyDlnaDmcPlayer != null) {
                    // DEFAULT_TRACK_DURATION becomes the wrapper's default duration; the three
                    // listeners set next route the wrapper's change, completion and error
                    // callbacks back into this player.
                    mHueyDlnaDmcPlayer.setDefaultTrackDuration(DEFAULT_TRACK_DURATION);
                    mHueyDlnaDmcPlayer.setOnChangeListener(mOnDlnaDmcPlayerChangedListener);
                    mHueyDlnaDmcPlayer.setOnCompletionListener(mOnDlnaDmcPlayerCompletionListener);
                    mHueyDlnaDmcPlayer.setOnErrorListener(mOnDlnaDmcPlayerErrorListener);
                    // Set the profile priority values.
                    setupProfilePriority();
                    mHueyDlnaDmcPlayer.setProfilePriorityImage(mProfilePriorityImage);
                    mHueyDlnaDmcPlayer.setProfilePriorityAudio(mProfilePriorityAudio);
                    mHueyDlnaDmcPlayer.setProfilePriorityVideo(mProfilePriorityVideo);
                    /* Operation scheduler is excecuted. */
                    mScheduleEexServ = new ScheduledExecutionService(OPERATION_EXPIRED_TIME, this);
                } else {
                    // The player wrapper could not be built for this UDN.
                    MediaExceptionUtil.throwMediaException(30001);
                }
            } else {
                MediaExceptionUtil.throwMediaException(30001);
            }
        } else {
            // Reached when the control point service is not available.
            MediaExceptionUtil.throwMediaException(30000);
        }
    }

    /**
     * Setup Priority for Image/Audio/Video.
     */
    private void setupProfilePriority() {
        /*
         * Image
         */
        mProfilePriorityImage.put("JPEG_LRG", 6);
        // With the entry above, image profiles rank from JPEG_LRG at 6 down to PNG_TN at 1.
        mProfilePriorityImage.put("JPEG_MED", 5);
        mProfilePriorityImage.put("JPEG_SM", 4);
        mProfilePriorityImage.put("JPEG_TN", 3);
        mProfilePriorityImage.put("PNG_LRG", 2);
        mProfilePriorityImage.put("PNG_TN", 1);

        /*
         * Audio
         */
        mProfilePriorityAudio.put("ATRAC3plus", 8);
        // Audio ranks start at 8 for the entry above. A repeated key keeps only its last value, so
        // MP3X ends at 2, not 5.
        mProfilePriorityAudio.put("MP3", 7);
        mProfilePriorityAudio.put("AAC_ISO_320", 6);
        mProfilePriorityAudio.put("MP3X", 5);
        mProfilePriorityAudio.put("WMAFULL", 4);
        mProfilePriorityAudio.put("WMABASE", 3);
        mProfilePriorityAudio.put("MP3X", 2);
        mProfilePriorityAudio.put("LPCM", 1);

        /*
         * Video
         */
        mProfilePriorityVideo.put("AVC_3GPP_BL_QCIF15_AAC", 1);
        // Every video profile gets the same priority 1, so no video profile ranks above another.
        mProfilePriorityVideo.put("AVC_3GPP_BL_QCIF15_HEAAC", 1);
        mProfilePriorityVideo.put("AVC_MP4_BL_CIF15_AAC", 1);
        mProfilePriorityVideo.put("AVC_MP4_BL_CIF15_AAC_350", 1);
        mProfilePriorityVideo.put("AVC_MP4_BL_CIF15_AAC_520", 1);
        mProfilePriorityVideo.put("AVC_MP4_BL_CIF15_HEAAC", 1);
        mProfilePriorityVideo.put("AVC_MP4_BL_CIF15_HEAAC_350", 1);
        mProfilePriorityVideo.put("AVC_MP4_BL_CIF30_AAC_940", 1);
        mProfilePriorityVideo.put("AVC_MP4_BL_CIF30_AAC_MULT5", 1);
        mProfilePriorityVideo.put("AVC_MP4_BL_CIF30_HEAAC_L2", 1);
        mProfilePriorityVideo.put("AVC_MP4_BL_CIF30_MPEG1_L3", 1);
        mProfilePriorityVideo.put("AVC_MP4_BL_L12_CIF15_HEAAC", 1);
        mProfilePriorityVideo.put("AVC_MP4_BL_L12_CIF15_HEAACv2", 1);
        mProfilePriorityVideo.put("AVC_MP4_BL_L12_CIF15_HEAACv2_350", 1);
        mProfilePriorityVideo.put("AVC_MP4_BL_L1B_QCIF15_HEAAC", 1);
        mProfilePriorityVideo.put("AVC_MP4_BL_L1B_QCIF15_HEAACv2", 1);
        mProfilePriorityVideo.put("AVC_MP4_BL_L2_CIF30_AAC", 1);
        mProfilePriorityVideo.put("AVC_MP4_BL_L31_HD_AAC", 1);
        mProfilePriorityVideo.put("AVC_MP4_BL_L32_HD_AAC", 1);
        mProfilePriorityVideo.put("AVC_MP4_BL_L3L_SD_AAC", 1);
        mProfilePriorityVideo.put("AVC_MP4_BL_L3L_SD_HEAAC", 1);
        mProfilePriorityVideo.put("AVC_MP4_BL_L3_SD_AAC", 1);
        mProfilePriorityVideo.put("AVC_MP4_MP_SD_AAC_LC", 1);
        mProfilePriorityVideo.put("AVC_MP4_MP_SD_AAC_MULT5", 1);
        mProfilePriorityVideo.put("AVC_MP4_MP_SD_HEAAC_L2", 1);
        mProfilePriorityVideo.put("AVC_MP4_MP_SD_HEAAC_L4", 1);
        mProfilePriorityVideo.put("AVC_MP4_MP_SD_MPEG1_L3", 1);
        mProfilePriorityVideo.put("AVC_TS_BL_CIF15_AAC", 1);
        mProfilePriorityVideo.put("AVC_TS_BL_CIF15_AAC_540", 1);
        mProfilePriorityVideo.put("AVC_TS_BL_CIF15_AAC_540_ISO", 1);
        mProfilePriorityVideo.put("AVC_TS_BL_CIF15_AAC_540_T", 1);
        mProfilePriorityVideo.put("AVC_TS_BL_CIF15_AAC_ISO", 1);
        mProfilePriorityVideo.put("AVC_TS_BL_CIF15_AAC_T", 1);
        mProfilePriorityVideo.put("AVC_TS_BL_CIF30_AAC_940", 1);
        mProfilePriorityVideo.put("AVC_TS_BL_CIF30_AAC_940_ISO", 1);
        mProfilePriorityVideo.put("AVC_TS_BL_CIF30_AAC_940_T", 1);
        mProfilePriorityVideo.put("AVC_TS_BL_CIF30_AAC_MULT5", 1);
        mProfilePriorityVideo.put("AVC_TS_BL_CIF30_AAC_MULT5_ISO", 1);
        mProfilePriorityVideo.put("AVC_TS_BL_CIF30_AAC_MULT5_T", 1);
        mProfilePriorityVideo.put("AVC_TS_BL_CIF30_AC3", 1);
        mProfilePriorityVideo.put("AVC_TS_BL_CIF30_AC3_ISO", 1);
        mProfilePriorityVideo.put("AVC_TS_BL_CIF30_AC3_T", 1);
        mProfilePriorityVideo.put("AVC_TS_BL_CIF30_MPEG1_L3", 1);
        mProfilePriorityVideo.put("AVC_TS_BL_CIF30_MPEG1_L3_ISO", 1);
        mProfilePriorityVideo.put("AVC_TS_BL_CIF30_MPEG1_L3_T", 1);
        mProfilePriorityVideo.put("AVC_TS_JP_AAC_T", 1);
        mProfilePriorityVideo.put("AVC_TS_MP_HD_AAC_MULT5", 1);
        mProfilePriorityVideo.put("AVC_TS_MP_HD_AAC_MULT5_ISO", 1);
        mProfilePriorityVideo.put("AVC_TS_MP_HD_AAC_MULT5_T", 1);
        mProfilePriorityVideo.put("AVC_TS_MP_HD_AC3", 1);
        mProfilePriorityVideo.put("AVC_TS_MP_HD_AC3_ISO", 1);
        mProfilePriorityVideo.put("AVC_TS_MP_HD_AC3_T", 1);
        mProfilePriorityVideo.put("AVC_TS_MP_HD_MPEG1_L3", 1);
        mProfilePriorityVideo.put("AVC_TS_MP_HD_MPEG1_L3_ISO", 1);
        mProfilePriorityVideo.put("AVC_TS_MP_HD_MPEG1_L3_T", 1);
        mProfilePriorityVideo.put("AVC_TS_MP_SD_AAC_MULT5", 1);
        mProfilePriorityVideo.put("AVC_TS_MP_SD_AAC_MULT5_ISO", 1);
        mProfilePriorityVideo.put("AVC_TS_MP_SD_AAC_MULT5_T", 1);
        mProfilePriorityVideo.put("AVC_TS_MP_SD_AC3", 1);
        mProfilePriorityVideo.put("AVC_TS_MP_SD_AC3_ISO", 1);
        mProfilePriorityVideo.put("AVC_TS_MP_SD_AC3_T", 1);
        mProfilePriorityVideo.put("AVC_TS_MP_SD_MPEG1_L3", 1);
        mProfilePriorityVideo.put("AVC_TS_MP_SD_MPEG1_L3_ISO", 1);
        mProfilePriorityVideo.put("AVC_TS_MP_SD_MPEG1_L3_T", 1);
        mProfilePriorityVideo.put("MPEG1", 1);
        mProfilePriorityVideo.put("MPEG4_P2_3GPP_SP_L0B_AAC", 1);
        mProfilePriorityVideo.put("MPEG4_P2_MP4_ASP_AAC", 1);
        mProfilePriorityVideo.put("MPEG4_P2_MP4_ASP_HEAAC", 1);
        mProfilePriorityVideo.put("MPEG4_P2_MP4_ASP_HEAAC_MULT5", 1);
        mProfilePriorityVideo.put("MPEG4_P2_MP4_SP_AAC", 1);
        mProfilePriorityVideo.put("MPEG4_P2_MP4_SP_HEAAC", 1);
        mProfilePriorityVideo.put("MPEG4_P2_MP4_SP_L2_AAC", 1);
        mProfilePriorityVideo.put("MPEG4_P2_MP4_SP_VGA_AAC", 1);
        mProfilePriorityVideo.put("MPEG4_P2_MP4_SP_VGA_HEAAC", 1);
        mProfilePriorityVideo.put("MPEG4_P2_TS_SP_AC3", 1);
        mProfilePriorityVideo.put("MPEG4_P2_TS_SP_AC3_ISO", 1);
        mProfilePriorityVideo.put("MPEG4_P2_TS_SP_AC3_T", 1);
        mProfilePriorityVideo.put("MPEG4_P2_TS_SP_MPEG1_L3", 1);
        mProfilePriorityVideo.put("MPEG4_P2_TS_SP_MPEG1_L3_ISO", 1);
        mProfilePriorityVideo.put("MPEG4_P2_TS_SP_MPEG1_L3_T", 1);
        mProfilePriorityVideo.put("MPEG4_P2_TS_SP_MPEG2_L2", 1);
        mProfilePriorityVideo.put("MPEG4_P2_TS_SP_MPEG2_L2_ISO", 1);
        mProfilePriorityVideo.put("MPEG4_P2_TS_SP_MPEG2_L2_T", 1);
        mProfilePriorityVideo.put("MPEG_PS_NTSC", 1);
        mProfilePriorityVideo.put("MPEG_PS_NTSC_XAC3", 1);
        mProfilePriorityVideo.put("MPEG_PS_PAL", 1);
        mProfilePriorityVideo.put("MPEG_PS_PAL_XAC3", 1);
        mProfilePriorityVideo.put("MPEG_TS_HD_KO", 1);
        mProfilePriorityVideo.put("MPEG_TS_HD_KO_ISO", 1);
        mProfilePriorityVideo.put("MPEG_TS_HD_KO_T", 1);
        mProfilePriorityVideo.put("MPEG_TS_HD_KO_XAC3", 1);
        mProfilePriorityVideo.put("MPEG_TS_HD_KO_XAC3_ISO", 1);
        mProfilePriorityVideo.put("MPEG_TS_HD_KO_XAC3_T", 1);
        mProfilePriorityVideo.put("MPEG_TS_HD_NA", 1);
        mProfilePriorityVideo.put("MPEG_TS_HD_NA_ISO", 1);
        mProfilePriorityVideo.put("MPEG_TS_HD_NA_T", 1);
        mProfilePriorityVideo.put("MPEG_TS_HD_NA_XAC3", 1);
        mProfilePriorityVideo.put("MPEG_TS_HD_NA_XAC3_ISO", 1);
        mProfilePriorityVideo.put("MPEG_TS_HD_NA_XAC3_T", 1);
        mProfilePriorityVideo.put("MPEG_TS_JP_T", 1);
        mProfilePriorityVideo.put("MPEG_TS_MP_LL_AAC", 1);
        mProfilePriorityVideo.put("MPEG_TS_MP_LL_AAC_ISO", 1);
        mProfilePriorityVideo.put("MPEG_TS_MP_LL_AAC_T", 1);
        mProfilePriorityVideo.put("MPEG_TS_SD_EU", 1);
        mProfilePriorityVideo.put("MPEG_TS_SD_EU_ISO", 1);
        mProfilePriorityVideo.put("MPEG_TS_SD_EU_T", 1);
        mProfilePriorityVideo.put("MPEG_TS_SD_KO", 1);
        mProfilePriorityVideo.put("MPEG_TS_SD_KO_ISO", 1);
        mProfilePriorityVideo.put("MPEG_TS_SD_KO_T", 1);
        mProfilePriorityVideo.put("MPEG_TS_SD_KO_XAC3", 1);
        mProfilePriorityVideo.put("MPEG_TS_SD_KO_XAC3_ISO", 1);
        mProfilePriorityVideo.put("MPEG_TS_SD_KO_XAC3_T", 1);
        mProfilePriorityVideo.put("MPEG_TS_SD_NA", 1);
        mProfilePriorityVideo.put("MPEG_TS_SD_NA_ISO", 1);
        mProfilePriorityVideo.put("MPEG_TS_SD_NA_T", 1);
        mProfilePriorityVideo.put("MPEG_TS_SD_NA_XAC3", 1);
        mProfilePriorityVideo.put("MPEG_TS_SD_NA_XAC3_ISO", 1);
        mProfilePriorityVideo.put("MPEG_TS_SD_NA_XAC3_T", 1);
        mProfilePriorityVideo.put("VC1_ASF_AP_L1_WMA", 1);
        mProfilePriorityVideo.put("VC1_ASF_AP_L2_WMA", 1);
        mProfilePriorityVideo.put("WMDRM_VC1_ASF_AP_L1_WMA", 1);
        mProfilePriorityVideo.put("WMDRM_VC1_ASF_AP_L2_WMA", 1);
        mProfilePriorityVideo.put("WMDRM_WMVHIGH_FULL", 1);
        mProfilePriorityVideo.put("WMDRM_WMVHIGH_PRO", 1);
        mProfilePriorityVideo.put("WMDRM_WMVHM_BASE", 1);
        mProfilePriorityVideo.put("WMDRM_WMVMED_BASE", 1);
        mProfilePriorityVideo.put("WMDRM_WMVMED_FULL", 1);
        mProfilePriorityVideo.put("WMDRM_WMVMED_PRO", 1);
        mProfilePriorityVideo.put("WMDRM_WMVSPLL_BASE", 1);
        mProfilePriorityVideo.put("WMDRM_WMVSPML_BASE", 1);
        mProfilePriorityVideo.put("WMDRM_WMVSPML_MP3", 1);
        mProfilePriorityVideo.put("WMVHIGH_FULL", 1);
        mProfilePriorityVideo.put("WMVHIGH_PRO", 1);
        mProfilePriorityVideo.put("WMVHM_BASE", 1);
        mProfilePriorityVideo.put("WMVMED_BASE", 1);
        mProfilePriorityVideo.put("WMVMED_FULL", 1);
        mProfilePriorityVideo.put("WMVMED_PRO", 1);
        mProfilePriorityVideo.put("WMVSPLL_BASE", 1);
        mProfilePriorityVideo.put("WMVSPML_BASE", 1);
        mProfilePriorityVideo.put("WMVSPML_MP3", 1);
    }

    /**
     * Throws MediaException.
     *
     * @param lastError Error code, -1 to derive it from the player's last error
     * @param lastErrorMsg Error Message
     * @throws MediaException Thrown always.
     */
    private void throwMediaException(int lastError, String lastErrorMsg) throws MediaException {
        Log.v(TAG, "throwMediaException(lastError= [" + lastError + "], lastErrorMsg = [" + lastErrorMsg + "])");
        // Any code other than -1 is thrown as given, with the supplied message.
        if (lastError != -1) {
            throw new MediaException(lastError, lastErrorMsg);
        } else {
            // With -1 the code comes from the wrapper's last error message: a prefix of
            // SelectRenderer or Invalid MediaRenderer gives 30001, anything else 30000.
            String error = mHueyDlnaDmcPlayer.getLastErrorMsg();
            if (error.startsWith("SelectRenderer") || error.startsWith("Invalid MediaRenderer")) {
                MediaExceptionUtil.throwMediaException(30001);
            } else {
                MediaExceptionUtil.throwMediaException(30000);
            }
        }
    }

    /**
     * Builds the MediaException through throwMediaException and catches it at once, so callers get
     * an error event rather than an exception; the event data is the exception followed by the
     * playlist id, or "-1" when there is no data source or id.
     */
    private void fireErrorEvent(int lastError, String lastErrorMsg) {
        try {
            throwMediaException(lastError, lastErrorMsg);
        } catch (MediaException e) {
            String listId = "-1";

            // The array copies the default id when created, so a looked-up id has to be written
            // into slot 1 afterwards.
            Object[] eventData = new Object[] {
                    e, listId
            };
            if (mCurrentDataSource != null) {
                listId = mCurrentDataSource.getKeyValue("playlistId");
                if (listId == null) {
                    listId = "-1";
                }
                eventData[1] = listId;
            }

            fireEvent("error", eventData);
        }
    }

    /**
     * Maps transport state codes 0 to 6 to log text, e.g. 3 gives paused_play; other values such
     * as 7 give "unknown state [7]". It is only used in log messages.
     */
    private String convertTransportState(int trasportState) {
        String message = "unknown state [" + trasportState + "]";

        if (0 <= trasportState && trasportState <= 6) {
            final String[] stateMessage = new String[] {
                    "stopped",
                    "playing",
                    "transitioning",
                    "paused_play",
                    "paused_rec",
                    "recording",
                    "no media present"
            };
            message = stateMessage[trasportState];
        }

        return message;
    }

    /**
     * Player transport state changed listener. (The listener is occurred when
     * player state is changed.)
     * This listener is driven by the transport state polling thread.
     */
    private OnTransportStateChangedListener mTransportStateChangedListener = new OnTransportStateChangedListener() {
        private static final String SUB_TAG = "dlna-media$OnTransportStateChangedListener";

        // Called from setTransportState, on the polling thread or on the thread of a command or
        // callback that forces the cached state, with the old and new cached states.
        @Override
        public void onChange(int from, int to) {
            Log.v(TAG, SUB_TAG + "#onChange() : from = [" + convertTransportState(from) + "]");
            Log.v(TAG, SUB_TAG + "#onChange() : to = [" + convertTransportState(to) + "]");
            String listId = "-1";
            Integer state = to;

            if (mCurrentDataSource != null) {
                listId = mCurrentDataSource.getKeyValue("playlistId");
                if (listId == null) {
                    listId = "-1";
                }
            }

            // State 2 means an operation is still in progress, so only a change to another state
            // ends the timer and reports transitionComplete with the new state and playlist id.
            if (to != 2) {
                mScheduleEexServ.stop();
                fireEvent("transitionComplete", new Object[] {
                        state, listId
                });
                Log.v(TAG, SUB_TAG + "#onChange() : TRANSITION_COMPLETE");
            }
            Log.v(TAG, SUB_TAG + "#onChange() : State:" + state + "["
                    + convertTransportState(state) + "]");
            Log.v(TAG, SUB_TAG + "#onChange() : ListId:" + listId);
        }

        @Override
        public void onError(int error, String errorMsg) {
            Log.v(TAG, SUB_TAG + "#onError(error = [" + error + "]) " + errorMsg);
            // Errors from the polling thread, either the wrapper's last error code or 30100 after
            // an exception, become error events.
            fireErrorEvent(error, errorMsg);
        }

        @Override
        public void onNoError() {
            // Called when a successful poll follows an error; only logged.
            Log.v(TAG, SUB_TAG + "#onNoError()");
        }
    };

    /**
     * Tracks streaming server status broadcasts. Every status other than RUNNING also reports the
     * server as lost through sendSeverDiedEvent, which only fires once the player state is above
     * 100.
     */
    private BroadcastReceiver mDmsServiceStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String status = intent.getStringExtra("streaming_server_status");

                if (status == null) {
                    mDlnaDmsServiceStatus = -1;

                    sendSeverDiedEvent();
                } else if (status.equals("STOPPED")) {
                    mDlnaDmsServiceStatus = 1;

                    sendSeverDiedEvent();
                } else if (status.equals("RUNNING")) {
                    mDlnaDmsServiceStatus = 2;
                } else {
                    // An unknown status while the status was 2 stops and drops the local server
                    // here; the STOPPED and missing-status branches leave mNanoHTTPD as it is.
                    if (mNanoHTTPD != null && mDlnaDmsServiceStatus == 2) {
                        // stop the NanoHTTPD instance that is still running
                        mNanoHTTPD.stop();
                        mNanoHTTPD = null;
                    }
                    mDlnaDmsServiceStatus = -1;

                    sendSeverDiedEvent();
                }
            } else {
                // nothing to do
            }
        }
    };

    private BroadcastReceiver mDmsServerErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // A missing extra falls back to NanoHTTPD.HTTP_INTERNALERROR_CODE before the HTTP
                // code is translated into a media error code.
                Integer errorCode = intent.getIntExtra("server_error_status_code",
                        NanoHTTPD.HTTP_INTERNALERROR_CODE);

                fireErrorEvent(MediaExceptionUtil.transferNanoHttpErrorCode(errorCode));
            } else {
                // nothing to do
            }
        }
    };

    /**
     * Constructor.
     *
     * @param udn
     * @param context Receive a Context instance.
     * @param stubFactory
     * @throws MediaException
     */
    public DlnaRendererPlayer(String udn, Context context, PlayerStubFactory stubFactory) throws MediaException {
        super(context);
        mUdn = udn;
        mStubFactory = stubFactory;

        // The constructor only stores the UDN and factory and registers the two receivers; the
        // service binding waits for doRealize. The receivers stay registered until doClose's
        // cleanup thread unregisters them.
        IntentFilter dmsStatusFilter = new IntentFilter();
        dmsStatusFilter.addAction("com.sonyericsson.dlnamedia.util.STREAMING_SERVER_STATUS_CHANGED");
        mContext.registerReceiver(mDmsServiceStatusReceiver, dmsStatusFilter);

        IntentFilter dmsErrorFilter = new IntentFilter();
        dmsErrorFilter.addAction("com.sonyericsson.dlnamedia.util.STREAM_SERVER_ERROR");
        mContext.registerReceiver(mDmsServerErrorReceiver, dmsErrorFilter);
    }

    /**
     * Listener that is called when the change is by ChangeNotice.
     */
    private DlnaDmcPlayer.OnChangeListener mOnDlnaDmcPlayerChangedListener = new DlnaDmcPlayer.OnChangeListener() {
        private static final String SUB_TAG = "dlna-media$DlnaDmcPlayer.OnChangeListener";

        // Reacts only to changes from this player's own underlying player: the source queued by
        // doSetNextDataSource becomes current and trackChanged fires with its playlist id, or
        // "-1".
        @Override
        public void onChange(DlnaDmcPlayer dlnaDmcPlayer) {
            Log.v(SUB_TAG, "onChange() enter");

            // Only handle to DmcPlayer event
            if (dlnaDmcPlayer == mHueyDlnaDmcPlayer.getDlnaDmcPlayer()) {
                // Without a queued source the current one is kept, and trackChanged still fires
                // with its playlist id.
                if (mNextDataSource == null) {
                    Log.w(TAG, SUB_TAG
                            + "mNextDataSource is null.  This root is illegal case(Error).");
                    String listId = mCurrentDataSource.getKeyValue("playlistId");
                    if (listId == null) {
                        listId = "-1";
                    }
                    fireEvent("trackChanged", listId);
                    return;
                }

                // Clearing mNextDataSource means a second change without a new doSetNextDataSource
                // takes the branch above.
                mCurrentDataSource = mNextDataSource;
                mNextDataSource = null;

                String listId = mCurrentDataSource.getKeyValue("playlistId");
                if (listId != null) {
                    fireEvent("trackChanged", listId);
                } else {
                    listId = "-1";
                    fireEvent("trackChanged", listId);
                }
            }
            Log.v(SUB_TAG, "onChange() exit");
        }
    };

    /**
     * Listener that is called when the player stopped.
     */
    private DlnaDmcPlayer.OnCompletionListener mOnDlnaDmcPlayerCompletionListener = new DlnaDmcPlayer.OnCompletionListener() {
        private static final String SUB_TAG = "DlnaRendererPlayer :$mOnDlnaDmcPlayerCompletionListener";

        @Override
        public void onCompletion(DlnaDmcPlayer dlnaDmcPlayer) {
            if (dlnaDmcPlayer == mHueyDlnaDmcPlayer.getDlnaDmcPlayer()) {
                Log.v(TAG, SUB_TAG
                        + "onCompletion() enter");
                // Forcing cached state 0 makes the state listener fire transitionComplete for
                // stopped right away; a later poll that reads 0 then finds no change.
                if (mTransportStatePollingThread != null) {
                    mTransportStatePollingThread.setTransportState(0);
                }
                try {
                    // The player moves to state 300 before endOfMedia, so listeners see the new
                    // state when the event arrives; a rejected change is reported as error 20002.
                    changeState(300);
                } catch (MediaException e) {
                    fireErrorEvent(20002,
                            "onCompletion: IllegalStateException occurred");
                }
                fireEvent("endOfMedia", null);
            }
            // Logged for every completion, including those from other players, which are otherwise
            // ignored.
            Log.v(TAG, SUB_TAG + "onCompletion() exit");
        }
    };

    /**
     * Listener that is called in case of any errors.
     */
    private DlnaDmcPlayer.OnErrorListener mOnDlnaDmcPlayerErrorListener = new DlnaDmcPlayer.OnErrorListener() {
        private static final String SUB_TAG = "DlnaRendererPlayer :$DlnaDmcPlayer.OnErrorListener ";

        @Override
        public void onError(DlnaDmcPlayer dlnaDmcPlayer, int what, int extra) {
            Log.v(TAG, SUB_TAG + "onError() enter");
            Log.v(TAG, SUB_TAG + "onError() what : " + what + " extra : " + extra);

            if (dlnaDmcPlayer == mHueyDlnaDmcPlayer.getDlnaDmcPlayer()) {
                Log.w(TAG, SUB_TAG + "LastError : " + mHueyDlnaDmcPlayer.getLastError());
                Log.w(TAG, SUB_TAG + "LastMsg : " + mHueyDlnaDmcPlayer.getLastErrorMsg());
                // A positive extra is the error code itself; extras 10002 to 10005 first move the
                // player to state 300, and then every positive extra is reported as an error
                // event.
                if (extra > 0) {
                    if (extra == 10002
                            || extra == 10003
                            || extra == 10004
                            || extra == 10005) {
                        try {
                            changeState(300);
                        } catch (MediaException e) {
                            fireErrorEvent(20002,
                                    "onCompletion: IllegalStateException occurred");
                        }
                    }
                    fireErrorEvent(extra, "");
                } else {
                    // Without an extra the wrapper's last error is reported, or 30100 when that is
                    // not positive either.
                    if (mHueyDlnaDmcPlayer.getLastError() > 0) {
                        fireErrorEvent(mHueyDlnaDmcPlayer.getLastError(),
                                mHueyDlnaDmcPlayer.getLastErrorMsg());
                    } else {
                        Log.w(TAG, SUB_TAG + "onError() getLastError()and extra is 0");
                        fireErrorEvent(30100, "");
                    }
                }
            } else {
                /*
                 * Event from another player.
                 */
                fireErrorEvent(30100, "");
            }
            Log.v(TAG, SUB_TAG + "onError() exit");
        }
    };

    /** IPlayer#doClose() */
    @Override
    protected void doClose() throws MediaException {
        Log.v(TAG, "doClose() enter" + " Thread :" + Thread.currentThread().getName()
                + "(" + Thread.currentThread().getId() + ")");
        // Creation stays blocked until the cleanup thread's finally block allows it again, and
        // clearing the flag ends any waitingStateChangedTo loop at its next check.
        setCreationAllowing(false);
        isWaitingForChangeState = false;

        // Cleanup runs on its own thread so doClose returns at once, in this order: initialize
        // thread, polling thread, timer, renderer, streaming server, receivers, service binding.
        new Thread() {
            @Override
            public void run() {

                Log.v(TAG, SUB_TAG + "CloseTask enter");
                try {
                    // The initialize thread is interrupted and joined first, so it cannot create
                    // wrappers or start the polling thread after they have been torn down.
                    if (mInitializeThread != null) {
                        mInitializeThread.interrupt();
                        if (mInitializeThread.isAlive()) {
                            mInitializeThread.join();
                        }
                        mInitializeThread = null;
                    }
                } catch (InterruptedException e) {
                    Log.w(TAG, "RuntimeException occured at closing initializer");
                } catch (RuntimeException e) {
                    Log.w(TAG, "RuntimeException occured at closing initializer");
                }
                /*
                 * Stop media if it is already playing, release Dmr control.
                 */
                int currentState = 6;
                // currentState starts at 6 (no media present), so the renderer is sent no stop
                // when the polling thread was never created.
                try {
                    if (mTransportStatePollingThread != null) {
                        // The cached state is captured before the polling thread stops; mActive
                        // false plus the interrupt ends its loop, since an interrupted sleep
                        // breaks out of it.
                        currentState = mTransportStatePollingThread.getCurrentState();
                        mTransportStatePollingThread.setActive(false);
                        mTransportStatePollingThread.interrupt();
                        if (mTransportStatePollingThread.isAlive()) {
                            mTransportStatePollingThread.join();
                        }

                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, SUB_TAG + "error occurred at closing task ! : " + e.toString());
                } catch (RuntimeException e) {
                    Log.w(TAG, "RuntimeException occured when stopping monitor");
                }

                try {
                    if (mScheduleEexServ != null) {
                        mScheduleEexServ.shutdown();
                    }
                } catch (RuntimeException e) {
                    Log.w(TAG, "RuntimeException occured at closing scheduler");
                }

                try {
                    if (mHueyDlnaDmcPlayer != null) {
                        // Only stop when the renderer still plays our resource
                        MediaInfoEx info = mHueyDlnaDmcPlayer.getCurrentUri(mStubFactory);
                        // Stop and release only when the renderer's current URI belongs to the
                        // current data source, or when either side is unknown; a renderer showing
                        // content from another source is left alone.
                        boolean isCurrentRes = true;
                        if (info != null && mCurrentDataSource != null) {
                            isCurrentRes = mCurrentDataSource.isResUri(info.getCurrentUri());
                        }
                        if(isCurrentRes){
                            // No stop is sent when the last cached state was 6 (no media present).
                            if (currentState != 6) {
                                mHueyDlnaDmcPlayer.stop();
                            }
                            mHueyDlnaDmcPlayer.release();
                        }
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, SUB_TAG + "error occurred at closing task ! : " + e.toString());
                }

                try {
                    // Waits for the server to stop before unregistering the status receiver,
                    // because that receiver is what moves the status to 1.
                    waitForStopDlnaDmsService();
                    mContext.unregisterReceiver(mDmsServiceStatusReceiver);
                    mContext.unregisterReceiver(mDmsServerErrorReceiver);
                    // Unbinding comes last and clears mUpnpServiceCpConnection.
                    stopUpnpServiceCp();
                } catch (RuntimeException e) {
                    Log.w(TAG, "RuntimeException occured 3");
                    fireErrorEvent(30100, e.getMessage());
                } finally {
                    setCreationAllowing(true);
                }
                Log.v(TAG, SUB_TAG + "CloseTask exit");
            }
        }.start();

        Log.v(TAG, "doClose() exit");
    }

    /** IPlayer#doDeallocate() */
    @Override
    protected void doDeallocate() throws MediaException {
        // Nothing is held per allocation; all teardown happens in doClose.
        Log.v(TAG, SUB_TAG + "doDeallocate() Nothing to do.");
    }

    /** IPlayer#doRealize() */
    @Override
    protected void doRealize() throws MediaException {
        Log.v(TAG, SUB_TAG + "doRealize() enter");
        // Binding is asynchronous: the rest of initialization starts in onServiceConnected, so the
        // player is not ready when doRealize returns.
        startUpnpServiceCp();
        Log.v(TAG, SUB_TAG + "doRealize() exit");
    }

    /** IPlayer#doStart() */
    @Override
    protected void doStart() throws MediaException {

        Log.v(TAG, "doStart() enter");

        // Requires doSetDataSource to have succeeded.
        if (mCurrentDataSource == null) {
            throwMediaException(30000, "Current DataSource is null");
        }

        // Reads the live renderer state, falling back to the cached state when the query returns
        // nothing.
        int state = mTransportStatePollingThread.getTransportState(mHueyDlnaDmcPlayer, mStubFactory);
        // A restart is forced when the wrapper reports playing but the renderer is not in
        // paused_play (3); paused_play alone resumes without stopping.
        boolean isNecessaryRestart = false;
        // in case of video playing, the restart shall be done
        if (mHueyDlnaDmcPlayer.isPlaying()
                && state != 3) {
            isNecessaryRestart = true;
        }

        // Playing (1), transitioning (2) or a forced restart: stop first and wait up to
        // STATE_CHANGE_RETRY_COUNT checks for stopped (0), else 30000. From stopped, prepare is
        // sent and stopped is confirmed. No media present (6) fails with 30006, and other states
        // such as paused_play go straight to start.
        if (state == 1
                || state == 2
                || isNecessaryRestart) {
            // plaing->stop and wait for transport state stop
            mHueyDlnaDmcPlayer.stop();
            if (!waitingStateChangedTo(0, STATE_CHANGE_RETRY_COUNT)) {
                // MediaRenderer may can not transit STOP state, so throw
                // MediaException
                MediaExceptionUtil.throwMediaException(30000);
            }
        } else if (state == 0) {
            // stop->prepair
            mHueyDlnaDmcPlayer.prepare();
            if(!waitingStateChangedTo(0, STATE_CHANGE_RETRY_COUNT)){
                MediaExceptionUtil.throwMediaException(30000);
            }
        } else if (state == 6) {
            MediaExceptionUtil.throwMediaException(30006);
        }

        // Timer start, play request and forced transitioning state happen under the lock so the
        // polling thread cannot report a stale state between them; the later polled change away
        // from 2 ends the timer with transitionComplete.
        synchronized (mTransportInfoSyncLock) {
            mScheduleEexServ.start();
            mHueyDlnaDmcPlayer.start();
            mTransportStatePollingThread.setTransportState(2);
        }

        // for slow Samsung TV
        if (mTargetRenderer == 1) {
            // Renderers from MANUFACTURER_SAMSUNG get 80 checks, others 70.
            mStateChangeRetryCount = SUMSUNG_TV_STATE_CHANGE_RETRY_COUNT;
        } else {
            mStateChangeRetryCount = OTHER_RENDER_STATE_CHANGE_RETRY_COUNT;
        }

        // Waits for playing; on failure the timer is stopped so no transitionComplete follows
        // MediaException 30007.
        if (!waitingStateChangedTo(1, mStateChangeRetryCount)) {
            // MediaRenderer may can not transit start state, so throw
            // MediaException
            mScheduleEexServ.stop();
            MediaExceptionUtil.throwMediaException(30007);
        }

        Log.v(TAG, "doStart() exit");
    }

    /** IPlayer#doPause() */
    @Override
    protected void doPause() throws MediaException {
        Log.v(TAG, "doPause() enter");

        int state = mTransportStatePollingThread.getTransportState(mHueyDlnaDmcPlayer, mStubFactory);
        // Pause is only accepted while playing (1); any other state fails with 30006.
        if (state == 1) {
            try {
                // The timer starts before the request so the state change or the expiry reports
                // transitionComplete; a rejected request stops it and fails with 30000.
                mScheduleEexServ.start();
                mHueyDlnaDmcPlayer.pause();
            } catch (IllegalStateException e) {
                mScheduleEexServ.stop();
                MediaExceptionUtil.throwMediaException(30000);
            }
            // Must reach paused_play (3) within STATE_CHANGE_RETRY_COUNT checks.
            if (!waitingStateChangedTo(3, STATE_CHANGE_RETRY_COUNT)) {
                // MediaRenderer may can not transit pause state, so throw
                // MediaException
                mScheduleEexServ.stop();
                MediaExceptionUtil.throwMediaException(30000);
            }
        } else {
            MediaExceptionUtil.throwMediaException(30006);
        }

        Log.v(TAG, "doPause() exit");
    }

    /** IPlayer#doNext() */
    @Override
    protected void doNext() throws MediaException {
        Log.v(TAG, "doNext() enter");

        int state = mTransportStatePollingThread.getTransportState(mHueyDlnaDmcPlayer, mStubFactory);
        // Skipping to the next source is refused when no media is present.
        if (state == 6) {
            Log.w(TAG, "doNext() unsupported state TRANSPORT_STATE_NO_MEDIA_PRESENT");
            MediaExceptionUtil.throwMediaException(30000);
        }

        synchronized (mTransportInfoSyncLock) {
            mScheduleEexServ.start();
            // A failed skip fires error event 703 and also throws the wrapper's last error, so the
            // caller gets both.
            if (mHueyDlnaDmcPlayer.nextDataSource() == false) {
                String errMessage = mHueyDlnaDmcPlayer.getLastErrorMsg();
                Log.w(TAG, SUB_TAG + "doNext ret : " + errMessage);
                fireErrorEvent(703, errMessage);
                mScheduleEexServ.stop();
                throw new MediaException(mHueyDlnaDmcPlayer.getLastError(), errMessage);
            }
            // Waits only 10 checks for transitioning, while holding the lock; if the renderer
            // passed through it too quickly, the cached state is forced to 2 so the next poll's
            // settled state counts as a change and fires transitionComplete.
            if(!waitingStateChangedTo(2, 10)){
                mTransportStatePollingThread.setTransportState(2);
            }
        }

        Log.v(TAG, "doNext() exit");
    }

    /** IPlayer#doSetDataSource() */
    @Override
    protected void doSetDataSource(DataSource ds) throws MediaException {

        Log.d(TAG, SUB_TAG + "doSetDataSource enter");
        // Before loading a new source the renderer is brought to a state that accepts one;
        // playing, stopped and other states pass straight through.
        int state = mTransportStatePollingThread.getTransportState(mHueyDlnaDmcPlayer, mStubFactory);
        // While transitioning, only player states 300 and 200 are accepted; other player states
        // fail with 30006.
        if (state == 2) {
            if (getState() == 300 || getState() == 200) {
                // If playing is not reached within 70 checks, a renderer that is now stopped is
                // accepted and anything else fails with 30006; if it is reached, playback is wound
                // down through pause and then stop, each step confirmed by a wait.
                if (!waitingStateChangedTo(
                        1,
                        OTHER_RENDER_STATE_CHANGE_RETRY_COUNT)) {
                    int current_state = mTransportStatePollingThread.getTransportState(
                            mHueyDlnaDmcPlayer, mStubFactory);
                    if (current_state != 0) {
                        MediaExceptionUtil.throwMediaException(30006);
                    }
                } else {
                    // transiting -> playing -> pause -> stop
                    try {
                        mHueyDlnaDmcPlayer.pause();
                    } catch (Exception e) {
                        MediaExceptionUtil.throwMediaException
                                (30006);
                    }
                    if (!waitingStateChangedTo(
                            3,
                            OTHER_RENDER_STATE_CHANGE_RETRY_COUNT)) {
                        MediaExceptionUtil.throwMediaException(30006);
                    } else {

                        try {
                            mHueyDlnaDmcPlayer.stop();
                        } catch (Exception e) {
                            MediaExceptionUtil.throwMediaException
                                    (30006);
                        }
                        if (!waitingStateChangedTo(
                                0,
                                OTHER_RENDER_STATE_CHANGE_RETRY_COUNT)) {
                            MediaExceptionUtil.throwMediaException
                                    (30006);
                        }
                    }
                }
            } else {
                MediaExceptionUtil.throwMediaException(30006);
            }
        } else if (state == 3) {
            // Paused (3) is stopped and must reach stopped within STATE_CHANGE_RETRY_COUNT checks,
            // else 30000.
            mHueyDlnaDmcPlayer.stop();
            if (!waitingStateChangedTo(0,
                    STATE_CHANGE_RETRY_COUNT)) {
                // MediaRenderer may can not transit STOP state, so throw
                // MediaException
                MediaExceptionUtil.throwMediaException(30000);
            }
         }

        if (ds != null) {

            try {
                // The resource map is built from locator, content type and renderer type. A null
                // map, a null source or an IllegalArgumentException with another message fail with
                // 30004; the ERROR_ILLEGAL_ARGUMENT_NO_PREFERRED_RES message gives 704.
                Map<String, String> resList = DlnaResUtil.generateRes(ds.getLocator(),
                        ds.getContentType(), mTargetRenderer);
                if (resList != null) {
                    int ret = mHueyDlnaDmcPlayer.setDataSource(mContext, resList,
                            ds.getMetadataUri(mTargetRenderer));

                    // A non-zero result is thrown as the error code with the wrapper's last
                    // message; mCurrentDataSource changes only on success, so a failure keeps the
                    // previous source.
                    if (ret != 0) {
                        String errMessage = mHueyDlnaDmcPlayer.getLastErrorMsg();
                        Log.w(TAG, SUB_TAG + "doSetDataSource ret : " + errMessage);
                        throw new MediaException(ret, errMessage);
                    } else {
                        mCurrentDataSource = ds;
                    }
                } else {
                    MediaExceptionUtil.throwMediaException(30004);
                }
            } catch (IllegalArgumentException e) {
                Log.d(TAG, SUB_TAG + " doSetDataSource : " + e.toString());
                if (e.getMessage().equals(ERROR_ILLEGAL_ARGUMENT_NO_PREFERRED_RES)) {
                    MediaExceptionUtil.throwMediaException(704);
                } else {
                    MediaExceptionUtil.throwMediaException(30004);
                }
            }
        } else {
            MediaExceptionUtil.throwMediaException(30004);
        }

        Log.d(TAG, SUB_TAG + "doSetDataSource exit");
    }

    /** IPlayer#doSetNextDataSource() */
    @Override
    protected void doSetNextDataSource(DataSource ds) throws MediaException {

        Log.d(TAG, SUB_TAG + "doSetNextDataSource enter");

        // Only no media present (6) blocks queuing; the source is accepted in any other transport
        // state.
        int state = mTransportStatePollingThread.getTransportState(mHueyDlnaDmcPlayer, mStubFactory);
        if (state == 6) {
            MediaExceptionUtil.throwMediaException(30006);
        }

        if (ds != null) {
            try {
                Map<String, String> resList = DlnaResUtil.generateRes(ds.getLocator(),
                        ds.getContentType(), mTargetRenderer);
                if (resList != null) {
                    // mNextDataSource is recorded after the request and becomes current in the
                    // change listener when the wrapper reports the switch.
                    mHueyDlnaDmcPlayer.setNextDataSource(mContext, resList,
                            ds.getMetadataUri(mTargetRenderer));
                    mNextDataSource = ds;
                } else {
                    MediaExceptionUtil.throwMediaException(30004);
                }
            } catch (IllegalArgumentException e) {
                Log.d(TAG, SUB_TAG + " doSetNextDataSource : " + e.toString());
                if (e.getMessage().equals(ERROR_ILLEGAL_ARGUMENT_NO_PREFERRED_RES)) {
                    MediaExceptionUtil.throwMediaException(704);
                } else {
                    MediaExceptionUtil.throwMediaException(30004);
                }
            }
        } else {
            MediaExceptionUtil.throwMediaException(30004);
        }

        Log.d(TAG, SUB_TAG + "doSetNextDataSource exit");
    }

    /**
     * This method moves the current play position to the specified time.<br>
     * The target is limited to one second before the end of the content and
     * rounded down to whole seconds; targets below one second seek to the
     * start.<br>
     * Seeking is only done in the stopped or playing transport state. If the
     * duration of the content is unknown, the request is ignored.
     */
    @Override
    protected void doSeekTo(int mediaTime) throws MediaException {

        Log.v(TAG, SUB_TAG + "seek(mediaTime = [" + mediaTime + "]) enter");

        // Player states below 400 reject seeking with 30005.
        if (getState() < 400) {
            MediaExceptionUtil.throwMediaException(30005);
        } else {

            int duration = 0;
            // The duration comes from the data source's duration key in milliseconds; a missing or
            // empty value leaves 0, and 0 or -1 makes the seek do nothing.
            String durationStrings = mCurrentDataSource.getKeyValue("duration");
            if (durationStrings != null && !durationStrings.equals("")) {
                duration = Integer.valueOf(durationStrings);
            } else {
                Log.w(TAG, SUB_TAG + "seek() : It was not able to acquire durationStrings");
            }
            if (duration != -1 && duration != 0)
            {
                // Example: duration 60000 and mediaTime 59800 clamp to 59000; mediaTime 12345
                // becomes 12000; mediaTime 800 becomes 0.
                if (mediaTime >= (duration - SEEK_TARGET_OFFSET_TIME)) {
                    mediaTime = (duration - SEEK_TARGET_OFFSET_TIME);
                }

                /*
                 * Round down to whole seconds.
                 */
                if (mediaTime < SEEK_TARGET_OFFSET_TIME) {
                    mediaTime = 0;
                } else {
                    mediaTime = (mediaTime / 1000) * 1000;
                }

                int state = mTransportStatePollingThread.getTransportState
                        (mHueyDlnaDmcPlayer, mStubFactory);
                // Only stopped (0) or playing (1) renderers are seeked; paused or transitioning
                // fail with 30006.
                if (state != 0
                        && state != 1) {
                    MediaExceptionUtil.throwMediaException(30006);
                } else {

                    try {
                        synchronized (mTransportInfoSyncLock) {
                            mScheduleEexServ.start();
                            mHueyDlnaDmcPlayer.seekTo(mediaTime);
                            // A single check for transitioning; if missed, the cached state is
                            // forced to 2 so the state the renderer settles in after the seek
                            // still produces transitionComplete.
                            if(!waitingStateChangedTo(2, 1)){
                                mTransportStatePollingThread.setTransportState(2);
                            }
                        }
                    } catch (IllegalStateException e) {
                        Log.w(TAG, SUB_TAG + e.toString());
                        mScheduleEexServ.stop();
                        MediaExceptionUtil.throwMediaException(30005);
                    } catch (IOException e) {
                        Log.w(TAG, SUB_TAG + e.toString());
                        mScheduleEexServ.stop();
                        // An I/O failure maps to 30009 when the wrapper's last error is 710 and to
                        // 30008 otherwise; each failure path stops the timer first.
                        if (mHueyDlnaDmcPlayer.getLastError() == 710) {
                            MediaExceptionUtil
                                    .throwMediaException(30009);
                        } else {
                            MediaExceptionUtil.throwMediaException(30008);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, SUB_TAG + e.toString());
                        Log.e(TAG, SUB_TAG + "getLastError =" + mHueyDlnaDmcPlayer.getLastError());
                        Log.e(TAG, SUB_TAG + "getLastErrorMsg =" + mHueyDlnaDmcPlayer.getLastErrorMsg());
                        mScheduleEexServ.stop();
                        MediaExceptionUtil.throwMediaException(30000);
                    }
                }
            } else {
                Log.w(TAG, SUB_TAG + "duration is un-gettable now, so ignored.");
            }
        }
        Log.v(TAG, SUB_TAG + "seek() exit");
    }

    private void startUpnpServiceCp() {
        // The result arrives in mUpnpServiceCpConnection.onServiceConnected, which starts
        // initialization.
        UpnpServiceCpUtil.bindToService(mContext, mUpnpServiceCpConnection);
    }

    private void stopUpnpServiceCp() {
        // Runs as the last step of the close thread; the connection field is cleared afterwards.
        UpnpServiceCpUtil.unbindFromService(mContext, mUpnpServiceCpConnection);
        mUpnpServiceCpConnection = null;
    }

    /**
     * IPlayer#doGetCurrentTime()
     */
    @Override
    protected int doGetCurrentTime() throws MediaException {

        Log.v(TAG, "doGetCurrentTime() enter");
        // -1 when no position info is returned; otherwise the relative time parsed into
        // milliseconds.
        int currentTime = -1;

        PositionInfoEx positioninfo = mHueyDlnaDmcPlayer.getCurrentPosition(mStubFactory);
        if (positioninfo != null) {
            String trackCurrenTime = positioninfo.getRelTime();
            currentTime = parseTime(trackCurrenTime);
        }

        Log.v(TAG, "doGetCurrentTime() exit - [" + currentTime + "]");
        return currentTime;
    }

    /**
     * Parse the specified string time to ms time.
     *
     * @param timeInString
     * @return val
     */
    private static int parseTime(String timeInString) {

        // Returns milliseconds, or 0 when the text cannot be parsed.
        int val = 0;

        // NOT_IMPLEMENTED in any letter case gives -1, the same value doGetCurrentTime returns
        // when there is no position.
        if (timeInString.equalsIgnoreCase("NOT_IMPLEMENTED")) {
            val = -1;
        } else {
            Log.d(TAG, SUB_TAG + "parseTime() : " + timeInString);
            try {
                // Splits on '.', ':' and '/': one field is seconds, two are mm:ss, three are
                // hh:mm:ss, and a fourth field is added as plain milliseconds. Example: "01:02:03"
                // gives (3600 + 120 + 3) × 1000 = 3723000; "00:00:05.250" gives 5250.
                String v[] = timeInString.split("[.:/]");

                switch (v.length) {
                    case 1:
                        val = Integer.parseInt(v[0]) * 1000;
                        break;
                    case 2:
                        // sec mm:ss
                        val = ((Integer.parseInt(v[0]) * 60 + Integer.parseInt(v[1])) * 1000);
                        break;
                    case 3:
                        // sec hh:mm:ss
                        val = ((Integer.parseInt(v[0]) * 60 * 60) + (Integer.parseInt(v[1]) * 60) + Integer.parseInt(v[2])) * 1000;
                        break;
                    case 4:
                        // ms hh:mm:ss:ms
                        val = (((Integer.parseInt(v[0]) * 60 * 60) + (Integer.parseInt(v[1]) * 60) + Integer.parseInt(v[2])) * 1000);
                        val += Integer.parseInt(v[3]);
                        break;
                    // Zero fields occur when the text holds only separators, e.g. ":", since split
                    // drops trailing empty strings; the result stays 0.
                    case 0:
                        break;
                    default:
                        Log.e(TAG, "parseTime() Format error : " + timeInString);
                        break;
                }
            } catch (NumberFormatException e) {
                // An empty string splits into one empty field that fails to parse and leaves 0; in
                // the four-field case a bad last field keeps the value already computed from the
                // first three.
                Log.e(TAG, timeInString + ": " + e.toString());
            }
            Log.d(TAG, SUB_TAG + "parseTime() val : " + val);
        }
        return val;
    }

    private void sendSeverDiedEvent() {
        Log.d(TAG, SUB_TAG + "sendSeverDiedEvent enter");
        final int status = getState();
        Log.d(TAG, SUB_TAG + "sendSeverDiedEvent status:" + status);

        // Reported only once the player state is above 100, so status broadcasts before that do
        // not become errors.
        if (status > 100) {
            fireErrorEvent(30003);
        }
        Log.d(TAG, SUB_TAG + "sendSeverDiedEvent exit");
    }

    /**
     * Runs when the timer expires before a polled change to a state other than 2; reports
     * transitionComplete with the cached state, which can still be 2 when the renderer never
     * settled.
     */
    @Override
    public void onTimerExpired() {

        int currentState = mTransportStatePollingThread.getCurrentState();
        Log.d(TAG, SUB_TAG
                + "#onTimerExpired() TRANSITION_COMPLETE - timer expiered!! State : " + currentState);
        // The timer is stopped before the event, as the state listener does.
        mScheduleEexServ.stop();
        String listId = "-1";
        Integer state = currentState;

        if (mCurrentDataSource != null) {
            listId = mCurrentDataSource.getKeyValue("playlistId");
            if (listId == null) {
                listId = "-1";
            }
        }
        fireEvent("transitionComplete", new Object[] {
                state, listId
        });
        Log.v(TAG, SUB_TAG + "#onTimerExpired() TRANSITION_COMPLETE : State:" + state + "["
                + convertTransportState(state) + "]");
        Log.v(TAG, SUB_TAG + "#onTimerExpired() TRANSITION_COMPLETE : ListId:" + listId);
    }

    /**
     * Queries the control point's device provider for rows whose device type contains the renderer
     * type and looks for this UDN; returns 1 when that row's manufacturer equals
     * MANUFACTURER_SAMSUNG. A null UDN, no cursor, no match or a RuntimeException give 0.
     */
    private int getTargetRendererType(Context context, String uuid) {

        int targetRender = 0;
        final String selection = UpnpServiceCp.DEVICE_TYPE + " like '%:"
                + UpnpServiceCp.MEDIA_RENDERER + ":%'";
        Cursor cr = context.getContentResolver().query(UpnpServiceCp.CONTENT_URI,
                UpnpServiceCp.PROJECTION, selection, null, null);

        try {
            // moveToFirst also rejects an empty cursor; the loop then moves by index.
            if (uuid != null && cr != null && cr.moveToFirst()) {
                for (int i = 0; i < cr.getCount(); i++) {
                    cr.moveToPosition(i);
                    int idx = cr.getColumnIndex(UpnpServiceCp.UDN);
                    String udn = cr.getString(idx);
                    if (uuid.equals(udn)) {
                        idx = cr.getColumnIndex(UpnpServiceCp.MANUFACTURER);
                        // The scan stops at the matching row only when it has a manufacturer
                        // column; the cursor is closed in the finally block on every path.
                        if (idx >= 0) {
                            String manufacturer = cr.getString(idx);
                            if (manufacturer != null && manufacturer.equals(MANUFACTURER_SAMSUNG)) {
                                targetRender = 1;
                            }
                            break;
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "DlnaRendererPlayer : getting DMR manufacturer was failed.");
        } finally {
            if (cr != null) {
                cr.close();
            } else {
                // nothing need to close
            }
        }

        return targetRender;
    }

    /**
     * Polling thread for UPnP.<br>
     * (Check transport state with a fixed period of time regularly.)
     */
    private class TransportStatePollingThread extends Thread {

        /** The polling interval time. ( mSec ) */
        private static final int POLLING_INTERVAL = 1000;

        /** In case the polling thread is active, it is used for polling. */
        private boolean mActive = false;

        /** Previously Transport State */
        private int mPrevTransportState = 6;

        /** Transport State */
        private int mTransportState = 6;

        /* Polling error */
        private int mError = 0;

        /* Listener */
        private OnTransportStateChangedListener mListener = null;

        /**
         * Setter.<br>
         * It specifies polling request by the passed state.
         *
         * @param active
         */
        public void setActive(boolean active) {
            // Read by run on each cycle; false suspends polling without ending the thread.
            this.mActive = active;
        }

        /**
         * setOnTransportStateChangedListener.
         *
         * @param listener listener
         */
        public void setOnTransportStateChangedListener(
                OnTransportStateChangedListener listener) {
            this.mListener = listener;
        }

        /**
         * Getter.
         *
         * @return mTransportState transport state
         */
        public int getCurrentState() {
            // Cached state only; no renderer query.
            return mTransportState;
        }

        /**
         * Getter.
         *
         * @return state transport state.
         */
        public int getTransportState(DlnaDmcPlayerEx hueyDlnaDmcPlayer, PlayerStubFactory stubFactory) {
            // Live query of the renderer; the cached state is returned when either argument is
            // null or no info comes back, and the cache is not updated.
            int state = mTransportState;

            if(hueyDlnaDmcPlayer != null && stubFactory != null){
                TransportInfoEx info = hueyDlnaDmcPlayer.getTransportInfo(stubFactory);
                if(info != null){
                    state = info.getState();
                }
            }

            return state;
        }

        public boolean setTransportState(int nextTransportState){
            boolean isUpdate = false;

            // Only a real change updates the cache and calls the listener, synchronously on the
            // caller's thread. Example: cached 1, call with 2 gives onChange(1, 2) and true; a
            // second call with 2 returns false.
            if(mTransportState != nextTransportState){
                mPrevTransportState = mTransportState;
                int from = mPrevTransportState;

                mTransportState = nextTransportState;
                int to = mTransportState;

                if(mListener != null){
                    mListener.onChange(from, to);
                }
                isUpdate = true;
            }

            return isUpdate;
        }

        private boolean updateTransportState(TransportInfoEx info) throws Exception{
            boolean isUpdateSuccess = false;
            // Null info returns false, the same as an unchanged state; non-null info after an
            // error first clears mError and calls onNoError.
            if(info != null){
                if (mError != 0) {
                    mError = 0;
                    if (mListener != null) {
                        mListener.onNoError();
                    }
                }

                isUpdateSuccess = setTransportState(info.getState());
            }
            return isUpdateSuccess;
        }

        /**
         * Polling thread method.
         */
        @Override
        public void run() {
            // Polls once a second; an interrupt during the sleep is the loop's only break.
            while (true) {
                try {
                    if (mActive) {
                        synchronized (mTransportInfoSyncLock) {
                            // Transport info and current URI are read under the lock that commands
                            // hold while forcing state 2.
                            TransportInfoEx info = mHueyDlnaDmcPlayer.getTransportInfo(mStubFactory);
                            MediaInfoEx mediaInfoEx = mHueyDlnaDmcPlayer.getCurrentUri(mStubFactory);

                            boolean isCurrentRes = true;
                            if (mediaInfoEx != null && mCurrentDataSource != null) {
                                isCurrentRes = mCurrentDataSource.isResUri(mediaInfoEx.getCurrentUri());
                            }
                            // State is tracked only while the renderer plays this player's
                            // resource, or when either URI side is unknown. When the update
                            // returns false (no info or an unchanged state), the wrapper's last
                            // error is compared with mError and reported once per new value; equal
                            // values, both 0 included, report nothing.
                            if (isCurrentRes && !updateTransportState(info)) {
                                int nextError = mHueyDlnaDmcPlayer.getLastError();
                                if (mError != nextError) {
                                    mError = mHueyDlnaDmcPlayer.getLastError();
                                    if (mListener != null) {
                                        String message = mHueyDlnaDmcPlayer.getLastErrorMsg();
                                        mListener.onError(mError, message);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    if (mListener != null) {
                        // Any exception during a poll is reported as 30100 with its message, on
                        // every cycle in which it occurs.
                        mError = 30100;
                        mListener.onError(mError, ex.getMessage());
                    }
                }

                try {
                    sleep(POLLING_INTERVAL);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Callbacks raised by the polling thread and by setTransportState callers; the player
     * implements them in mTransportStateChangedListener.
     */
    private interface OnTransportStateChangedListener {

        /**
         * The listener is called as a parameter by the transport status.<br>
         * It is called when it changes from the original transport status to the
         * distinct transport status.
         *
         * @param from before TransportStatus
         * @param to after changed TransportStatus
         */
        void onChange(int from, int to);

        /**
         * Constant: no error
         */
        int NO_ERROR = 0;

        /**
         * The listener is called when the UPnP returns the handleable error.
         */
        void onError(int error, String message);

        /**
         * The listener is called when the no error state change event fired by UPnP.<br>
         * Called when the device state goes back to normal state.
         */
        void onNoError();
    }

    /**
     * Polls the live renderer state up to retryCount times, SLEEP_INTERVAL apart, and returns true
     * as soon as it matches; returns false after the last try or when doClose clears
     * isWaitingForChangeState. Example: retryCount 70 waits at least about 7 seconds. The cached
     * state is left unchanged.
     */
    private boolean waitingStateChangedTo(int state, int retryCount) {
        boolean isChanged = false;

        isWaitingForChangeState = true;

        for (int i = 0; i < retryCount; i++) {
            int currentState = mTransportStatePollingThread.getTransportState(mHueyDlnaDmcPlayer, mStubFactory);

            if(state == currentState){
                isChanged = true;
                break;
            }

            if(isWaitingForChangeState == false){
                break;
            }

            try {
                // An interrupt does not end the wait; the loop goes on to the next check.
                Thread.sleep(SLEEP_INTERVAL);
            } catch (InterruptedException e) {
                // pass
            }
        }

        isWaitingForChangeState = false;

        return isChanged;
    }

    /**
     * Creates the local HTTP server and waits for the streaming server to report running, retrying
     * up to SOCKET_BIND_RETRY_COUNT times when the port cannot be bound. Throws MediaException
     * 30002 when all five binds fail or another exception occurs, and rethrows an interrupt after
     * stopping the server.
     */
    private void waitForStartDlnaDmsService() throws MediaException,
            InterruptedException {
        int count = 0;
        boolean isSuccess = true;
        while (count < SOCKET_BIND_RETRY_COUNT) {
            try {
                // An instance left from an earlier attempt or run is stopped before a new one
                // takes the port.
                if (mNanoHTTPD != null) {
                    mNanoHTTPD.stop();
                    mNanoHTTPD = null;
                }
                int port = Integer.parseInt("49250");
                mNanoHTTPD = new NanoHTTPD(port, mContext);
                // Returns after status 2 or after TRY_COUNT checks, whichever comes first; a
                // timeout is not treated as a failure here.
                waitForDmsStatus(mNanoHTTPD, 2);
                break;
            } catch (InterruptedException e) {
                Log.w(TAG, SUB_TAG + " waitForStartDlnaDmsService : setup interrupted !");
                if (mNanoHTTPD != null) {
                    mNanoHTTPD.stop();
                    mNanoHTTPD = null;
                }
                throw(e);
            } catch (BindException be){
                // retry binding until the last attempt fails
                if (count >= (SOCKET_BIND_RETRY_COUNT - 1)) {
                    // Only the fifth failed bind (count 4) marks failure; earlier ones just loop
                    // to another attempt.
                    isSuccess = false;
                    mDlnaDmsServiceStatus = -1;
                    Log.e(TAG, SUB_TAG + " NanoHTTPD Exception : " + be.toString());
                }
            }catch (Exception e) {
                // Any other exception ends the loop at once and stops the server.
                isSuccess = false;
                mDlnaDmsServiceStatus = -1;
                Log.e(TAG, SUB_TAG + " NanoHTTPD Exception : " + e.toString());
                if (mNanoHTTPD != null) {
                    mNanoHTTPD.stop();
                    mNanoHTTPD = null;
                }
                break;
            }
            count++;
        }

        if (isSuccess == false) {
            MediaExceptionUtil.throwMediaException(30002);
        }
    }

    /**
     * Waits up to TRY_COUNT × SLEEP_INTERVAL, about 6 seconds, for mDlnaDmsServiceStatus, which
     * only the status receiver changes, and returns normally either way. A null server is rejected
     * with IllegalArgumentException, which the caller treats as a plain failure.
     */
    private void waitForDmsStatus(NanoHTTPD dms, int status)
            throws InterruptedException, IllegalArgumentException {
        Log.v(TAG, SUB_TAG + " waitForDmsStatus enter");
        if (dms == null) {
            throw new IllegalArgumentException("dms is not exist !");
        }
        int count = 0;
        while (count < TRY_COUNT) {
            if (mDlnaDmsServiceStatus == status) {
                break;
            }
            count++;
            Thread.sleep(SLEEP_INTERVAL);
        }
        Log.v(TAG, SUB_TAG + " waitForDmsStatus exit");
    }

    private void waitForStopDlnaDmsService() {
        Log.v(TAG, "waitForStopDlnaDmsService() enter");
        try {
            // When the status is running, the server is stopped and the loop sleeps, with no retry
            // limit, until the status receiver reports STOPPED (1); otherwise any instance present
            // is just stopped. Exceptions are logged and swallowed so the close thread can carry
            // on.
            if (mDlnaDmsServiceStatus == 2) {
                mNanoHTTPD.stop();
                while (mDlnaDmsServiceStatus != 1) {
                    try {
                        Thread.sleep(SLEEP_INTERVAL);
                    } catch (InterruptedException e) {
                        // pass
                    }
                }
            } else {
                if (mNanoHTTPD != null) {
                    mNanoHTTPD.stop();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, SUB_TAG + "waitForStopDlnaDmsService() " + e.toString());
        }
        Log.v(TAG, "waitForStopDlnaDmsService() exit");
    }
}
