/*
 * Wraps a DlnaDmcPlayerEx in an Android service and reacts to the events around it. Broadcast
 * receivers for shutdown, server state, storage removal, low storage and Wi-Fi turn system events
 * into handleError codes, pause or release calls. A content observer and the server-state receiver
 * post numbered messages to the shared DmcEventHandler. PollingHandler re-posts itself every
 * second to read the transport state, report position jumps and signal changes between states 1
 * and 3. The flags mReleased, mHueyServerStopped and mStartingServer are shared by the receivers
 * so that server shutdown and the release notice follow a release in the right order.
 */
package com.sonyericsson.dlna.pushplayer2.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.draratro.huey.dlna.DlnaDmcPlayer;
import com.sonyericsson.dlna.common.NetworkUtil;
import com.sonyericsson.dlna.common.PlaybackStatusIntents;
import com.sonyericsson.dlna.common.stub.ConnectivityManagerEx;
import com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx;
import com.sonyericsson.dlna.common.stub.NetworkInterfaceEx;
import com.sonyericsson.dlna.common.stub.NetworkStubFactory;

public class PushServiceImpl extends Service implements DlnaDmcPlayer.OnCompletionListener,
        DlnaDmcPlayer.OnErrorListener, ServiceConnection, PlaybackStatusIntents {

    private DlnaDmcPlayerEx mDlnaDmcPlayer = null;
    private DmcEventHandler mDmcEventHandler;

    /**
     * Position from the previous poll, in the units getPlaybackPosition returns; each poll
     * compares the new reading against it to detect jumps.
     */
    private int mCurrentTimeForPlaying = 0;
    private ContextWrapper mContextWrapper = null;

    private boolean mIsServerEnabled = false;
    private boolean mReleased = false;
    /**
     * Starts true, so the server counts as stopped until a RUNNING status arrives.
     */
    private boolean mHueyServerStopped = true;
    /**
     * While set, a server state of 0 (stopped) raises no error; a RUNNING status clears it.
     */
    private boolean mStartingServer = false;
    /**
     * Target of a pending seek, or -1 when there is none; while it is set, polling measures
     * against it instead of the previous reading.
     */
    private int mSeekPosition = -1;

    private PollingHandler mPollingHandler;
    private NetworkStubFactory mNetworkStubFactory;

    enum DlnaDmcPlayerState {
        IDLE,
        INITIALIZING,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTING,
        STARTED,
        STOPPED,
        PAUSING,
        PAUSED,
        SKIPPED,
        COMPLETED,
        ERROR,
        END,
        RELEASED
    }

    private class ServiceHandler extends Handler {
        /**
         * Delay executing stopSelf()
         */
        private static final int MSG_DELAY_STOP_SERVICE = 1;

        @Override
        public void handleMessage(final Message msg) {
            // A null message maps to 0, which matches no case and is ignored.
            final int msgwhat = (msg != null) ? msg.what : 0;
            Log.d("SemcDlna: PushServiceImpl: ", "ServiceHandler#handleMessage : " + msgwhat);
            switch (msgwhat) {
                case MSG_DELAY_STOP_SERVICE:
                    stopSelf();
                    break;
                default:
                    break;
            }
        }
    }

    private class PlaybackBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_SHUTDOWN.equals(action)) {
                Log.d("SemcDlna: PushServiceImpl: ", "PlaybackBroadcastReceiver onReceive ACTION_SHUTDOWN in");
                // Release request, release and cleanUp run in this order on the receiver's thread
                // before the device shuts down.
                requestReleasePlayer();
                release();
                cleanUp();
            } else if ("com.sonyericsson.dlna.intent.action.ACTION_PARTY_CONTROLLER_MY_PARTY_ABORTED"
                    .equals(intent.getAction())) {
                pause();
            }
        }
    }

    private class ServerStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null) {
                if ("com.sonyericsson.dlna.server.intent.action.STATE_CHANGED".equals(intent.getAction())) {
                    // A missing STATE extra defaults to -1 and is logged as SERVER_STATE_UNKNOWN;
                    // codes not listed are logged as null.
                    final int serverState = intent.getIntExtra("STATE", -1);
                    String state = null;
                    switch (serverState) {
                        case 10:
                            state = "SERVER_STATE_RUNNING";
                            break;
                        case 0:
                            state = "SERVER_STATE_STOPPED";
                            break;
                        case 1:
                            state = "SERVER_STATE_STOPPED_NETWORK_NOT_CONNECTED";
                            break;
                        case 2:
                            state = "SERVER_STATE_STOPPED_SDCARD_NOT_MOUNTED";
                            break;
                        case 5:
                            state = "SERVER_STATE_TURNING_ON";
                            break;
                        case 20:
                            state = "SERVER_STATE_TURNING_OFF";
                            break;
                        case -1:
                            state = "SERVER_STATE_UNKNOWN";
                            break;
                        default:
                            break;
                    }
                    Log.i("SemcDlna: PushServiceImpl: ", "Server state : " + state);
                    switch (serverState) {
                        case 10:
                            // If message 7 is already queued, it is removed and replaced by one
                            // sent at once with obj 0, so the waiting work runs now. This happens
                            // only when both the player and the event handler exist.
                            mIsServerEnabled = true;
                            if (mDlnaDmcPlayer != null && mDmcEventHandler != null
                                    && mDmcEventHandler.hasMessages(7)) {
                                mDmcEventHandler.removeMessages(7);
                                final Message msg = mDmcEventHandler
                                        .obtainMessage(7);
                                msg.obj = 0;
                                msg.sendToTarget();
                            }
                            break;
                        case 0:
                            // A running server that stops reports error 70 unless the stop happens
                            // while mStartingServer is set.
                            if (mIsServerEnabled && !mStartingServer) {
                                handleError(70);
                            }
                            mIsServerEnabled = false;
                            break;
                        case 20:
                            // Turning off reports error 70 whenever the server had been enabled,
                            // whatever mStartingServer says.
                            if (mIsServerEnabled) {
                                handleError(70);
                            }
                            mIsServerEnabled = false;
                            break;
                        default:
                            // Turning on, network or SD card stops, unknown and unlisted codes all
                            // count as disabled without raising an error.
                            mIsServerEnabled = false;
                            break;
                    }
                } else if ("com.draratro.huey.dlna.DMS_STATUS_CHANGED".equals(intent.getAction())) {
                    final String status = intent.getStringExtra("dms_status");
                    Log.d("SemcDlna: PushServiceImpl: ", "Huey state  : " + status);
                    if (status != null) {
                        if (status.equals("RUNNING")) {
                            mHueyServerStopped = false;
                            mStartingServer = false;
                            // If the player was released while the server was still starting, the
                            // server is stopped as soon as it reports RUNNING.
                            if (mReleased) {
                                stopServer();
                            }
                        } else if (status.equals("STOPPED")) {
                            mHueyServerStopped = true;
                            // The release notice is sent only after a release, while finishService
                            // runs on every STOPPED status.
                            if (mReleased) {
                                notifyReleased();
                            }
                            finishService();
                        }
                    }
                }
            }
        }
    }

    private class UpnpServiceCpContentObserver extends ContentObserver {

        public UpnpServiceCpContentObserver(final Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(final boolean selfChange) {
            if (mDmcEventHandler != null) {
                // Removing before sending collapses a burst of change notifications into a single
                // pending message 11.
                mDmcEventHandler.removeMessages(11);
                mDmcEventHandler.sendEmptyMessage(11);
            }
        }
    }

    private class ExternalMediaStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Any of the four removal or unmount actions reports error 100.
            if (Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)
                    || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
                    || Intent.ACTION_MEDIA_EJECT.equals(action)
                    || Intent.ACTION_MEDIA_REMOVED.equals(action)) {
                handleError(100);
            }
        }
    }

    private class LowMemoryConditionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(action)) {
                handleError(90);
            }
        }
    }

    private class WifiStateChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("android.net.wifi.WIFI_STATE_CHANGED".equals(action)
                    || "android.net.wifi.STATE_CHANGE".equals(action)) {
                final ConnectivityManagerEx connectManagerEx = NetworkUtil.getConnectivityManagerEx(
                        mNetworkStubFactory, mContextWrapper);
                final NetworkInterfaceEx networkInterfaceEx = NetworkUtil
                        .getNetworkInterface(mNetworkStubFactory);
                final String networkInterfaceName = NetworkUtil
                        .getNetworkInterfaceName(networkInterfaceEx);

                // Error 80 is raised only when there is no interface name or no access point, and
                // Wi-Fi Direct is not connected either.
                if (networkInterfaceName == null || networkInterfaceName.length() == 0
                        || !NetworkUtil.isAccessPointConnected(connectManagerEx)) {
                    // A Wifi Direct connection keeps the session alive
                    if (!NetworkUtil.isWifiDirectConnected()) {
                        handleError(80);
                    }
                }
            }
        }
    }

    private class PollingHandler extends Handler {

        private static final int MSG_CHECK_TRANSPORT_STATE = 10;
        private static final int TIME_DELAY = 1000;

        /**
         * Starts at 6, which is neither 1 nor 3, so the first poll cannot post message 4 or 5.
         */
        private int mLastTransportState = 6;

        public PollingHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Once mDlnaDmcPlayer is null, the handler does not re-post, so polling ends until a
            // new message 10 is sent.
            if (msg != null && msg.what == MSG_CHECK_TRANSPORT_STATE && mDlnaDmcPlayer != null) {

                final int transportState = getTransportState();

                switch (transportState) {
                    case 1:
                        final int oldTime = mCurrentTimeForPlaying;
                        mCurrentTimeForPlaying = getPlaybackPosition();
                        boolean isChanged = false;

                        // Example: mSeekPosition 30000 and a reading of 30500 differ by 500, so
                        // nothing is reported and the seek stays pending. A reading of 33000
                        // differs by 3000, so it is reported and the seek is cleared. While a seek
                        // is pending and the reading is near it, the comparison with oldTime is
                        // skipped. Without a seek, a change of at most 2*1000 from the previous
                        // poll is not reported.
                        if (mSeekPosition >= 0
                                && Math.abs(mCurrentTimeForPlaying - mSeekPosition) > 2 * 1000) {
                            isChanged = true;
                            mSeekPosition = -1;
                        } else if (Math.abs(mCurrentTimeForPlaying - oldTime) > 2 * 1000) {
                            isChanged = true;
                        }
                        if (isChanged) {
                            notifyPositionChanged(mCurrentTimeForPlaying);
                        }
                        // Moving from state 3 to state 1 posts message 4; any older copy is
                        // removed first so only one is pending.
                        if (mLastTransportState == 3
                                && mDmcEventHandler != null) {
                            mDmcEventHandler.removeMessages(4);
                            mDmcEventHandler.sendEmptyMessage(4);
                        }
                        break;
                    case 3:
                        // Moving from state 1 to state 3 posts message 5, with any older copy
                        // removed first.
                        if (mLastTransportState == 1
                                && mDmcEventHandler != null) {
                            mDmcEventHandler.removeMessages(5);
                            mDmcEventHandler.sendEmptyMessage(5);
                        }
                        break;
                    default:
                        break;
                }

                // State 2 does not replace the last remembered state
                if (transportState != 2) {
                    // Because state 2 is never stored, the sequence 1, 2, 3 still counts as a move
                    // from 1 to 3 and posts message 5.
                    mLastTransportState = transportState;
                }

                if (mPollingHandler != null) {
                    // Removing before the delayed re-post keeps exactly one pending poll, spaced
                    // TIME_DELAY (1000 ms) apart.
                    mPollingHandler.removeMessages(MSG_CHECK_TRANSPORT_STATE);
                    mPollingHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSPORT_STATE, TIME_DELAY);
                }
            }
        }
    }
}
