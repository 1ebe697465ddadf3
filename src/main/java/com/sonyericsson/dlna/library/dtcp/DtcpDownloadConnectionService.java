/*
 * Entry point for DTCP download requests from the recorder app ("Recopla"). A request (any start
 * without the status extra) carries the DTCPIP_* extras. The service binds the DTCP-IP download
 * service through DtcpDownloadUtil and, once it is connected, starts RecoplaDownloadActivity with
 * the request's extras; the activity runs the checks and queues the download. When the activity
 * ends it starts this service again with DTCP_IP_DOWNLOAD_STATUS 5 and the id of the toast to show
 * (0 for none): the service shows the toast, unbinds and stops.
 */
package com.sonyericsson.dlna.library.dtcp;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.sonyericsson.dlna.library.view.DtcpDownloadUtil;
import com.sonyericsson.dtcpctrl.IDtcpIpServiceInterface;

import java.util.ArrayList;
import java.util.List;

public class DtcpDownloadConnectionService extends Service {

    private static final String TAG = "SemcDlna: DtcpDownloadConnectionService";

    private static final boolean DEBUG = true;

    private static final String EXTRA_STATUS =
            "com.sonyericsson.dlna.intent.extra.DTCP_IP_DOWNLOAD_STATUS";

    private static final String EXTRA_TOAST_RESID =
            "com.sonyericsson.dlna.intent.extra.DTCP_IP_DOWNLOAD_TOAST_RESID";

    /** The DTCP-IP service app. */
    private static final String DTCP_IP_SERVICE_PACKAGE = "com.sonyericsson.dtcpctrl";

    /** The activity has finished with the request. */
    private static final int STATUS_ACTIVITY_FINISHED = 5;

    private boolean mIsConnected = false;

    private boolean mIsBound = false;

    /** Download activities started that have not yet reported back. */
    private int mRunningActivities = 0;

    /** Requests that arrived before the DTCP-IP service was connected. */
    private final List<Intent> mPendingRequests = new ArrayList<Intent>();

    /**
     * Tells when the DTCP-IP service is up; DtcpDownloadUtil's own connection keeps the
     * interface that the activity's download uses.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (DEBUG) Log.d(TAG, "onServiceConnected");
            mIsConnected = true;
            for (Intent request : mPendingRequests) {
                startDownloadActivity(request);
            }
            mPendingRequests.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (DEBUG) Log.d(TAG, "onServiceDisconnected");
            mIsConnected = false;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DEBUG) Log.d(TAG, "onStartCommand: " + intent);
        if (intent == null) {
            return START_NOT_STICKY;
        }
        if (intent.getIntExtra(EXTRA_STATUS, 0) == STATUS_ACTIVITY_FINISHED) {
            int toastResId = intent.getIntExtra(EXTRA_TOAST_RESID, 0);
            if (toastResId != 0) {
                Toast.makeText(this, toastResId, Toast.LENGTH_SHORT).show();
            }
            if (mRunningActivities > 0) {
                mRunningActivities--;
            }
            if (mRunningActivities > 0) {
                return START_NOT_STICKY;
            }
            unbind();
            stopSelf();
            return START_NOT_STICKY;
        }

        if (mIsConnected) {
            startDownloadActivity(intent);
        } else {
            mPendingRequests.add(intent);
            if (!mIsBound) {
                Intent bindIntent = new Intent(IDtcpIpServiceInterface.class.getName())
                        .setPackage(DTCP_IP_SERVICE_PACKAGE);
                DtcpDownloadUtil.bindOdekakeDownloadService(getApplicationContext(), bindIntent);
                mIsBound = bindService(bindIntent, mConnection, BIND_AUTO_CREATE);
                if (!mIsBound) {
                    // no DTCP-IP service: the activity still runs its checks and reports back
                    Log.e(TAG, "DTCP-IP service not available");
                    startDownloadActivity(intent);
                    mPendingRequests.clear();
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unbind();
        super.onDestroy();
    }

    private void startDownloadActivity(Intent request) {
        Intent activityIntent = new Intent(this, RecoplaDownloadActivity.class);
        if (request.getExtras() != null) {
            activityIntent.putExtras(request.getExtras());
        }
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(activityIntent);
        mRunningActivities++;
    }

    private void unbind() {
        if (mIsBound) {
            mIsBound = false;
            mIsConnected = false;
            unbindService(mConnection);
            DtcpDownloadUtil.unBindOdekakeDownloadService(getApplicationContext());
        }
    }
}
