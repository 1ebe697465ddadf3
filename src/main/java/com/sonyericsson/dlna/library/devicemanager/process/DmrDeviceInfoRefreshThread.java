package com.sonyericsson.dlna.library.devicemanager.process;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.sonyericsson.dlna.common.UpnpServiceCpUtil;
import com.sonyericsson.dlna.library.devicemanager.ServiceStarter;

import java.util.List;
import java.util.Map;

/**
 * Thread that permits continuous refresh
 */
public class DmrDeviceInfoRefreshThread extends Thread {

    /* Main tag name */
    private static final String TAG = "SemcDlnaPlayer";

    /* Sub tag name */
    private static final String SUB_TAG = "DmrDeviceInfoRefreshThread :";

    /* Key of the event in the message data */
    public static final String EVENT = "event";

    /* The event when the device is found */
    public static final int EVENT_FIND_DEVICE = 1;

    /* The event when the device is lossed */
    public static final int EVENT_LOSSED_DEVICE = 2;

    /* The event when it fails in the find of the device */
    public static final int EVENT_REFRESH_ERROR = 3;

    private static final int TIME_IN_SECOND = 2;

    /**
     * 2 * 2000 = 4000 ms between eternal refreshes. TIME_IN_SECOND is also the value passed to
     * refreshDmrList.
     */
    private static final long POLLING_INTERVAL = TIME_IN_SECOND*2000;

    private boolean mIsEternal = false;

    private boolean mIsStop;

    private Handler mHandler;

    private int mCount;

    private long mInterval = POLLING_INTERVAL;

    private List<Map<String, String>> mDeviceList;

    /**
     * The constructor. (eternal)
     *
     * @param interval of the thread
     */
    public DmrDeviceInfoRefreshThread(long interval) {
        // This constructor leaves mHandler null, so refreshes send no events.
        mInterval = interval;
    }

    /**
     * The constructor. (once)
     *
     * @param handler The handler
     * @param list The device list
     */
    public DmrDeviceInfoRefreshThread(Handler handler,
            List<Map<String, String>> list) {
        mHandler = handler;
        // Starting from the list's current size means the first refresh reports only a change from
        // that size.
        mCount = list.size();
        mDeviceList = list;
    }

    @Override
    public void run() {
        // mIsEternal is read once here, so setIsEternal must be called before start().
        if (mIsEternal) {
            eternalRefresh();
            mIsStop = true;
        } else {
            singleRefresh();
        }
    }

    private void singleRefresh() {
        try {
            refresh();
        } catch (Exception e) {
            Log.e(TAG, SUB_TAG + "run():" + e.getMessage());
        }
    }

    private void eternalRefresh() {
        while (!mIsStop) {
            try {
                // With no handler an error cannot be reported, so the loop keeps refreshing even
                // when the service is disconnected.
                if (ServiceStarter.isServiceConnected() || mHandler == null) {
                    refresh();
                    // stopReflesh interrupts this sleep. The exception is caught below and ends
                    // the loop.
                    Thread.sleep(mInterval);
                } else {
                    // the service is not connected, report the refresh error
                    sendMessage(EVENT_REFRESH_ERROR);
                    break;
                }
            } catch (Exception e) {
                Log.e(TAG, SUB_TAG + "run():" + e.getMessage());
                break;
            }
        }
    }

    private void refresh() throws RemoteException {
        UpnpServiceCpUtil.refreshDmrList(TIME_IN_SECOND);
        if (mHandler != null) {
            // FIND is sent only when the list goes from empty to non-empty, for example a size of
            // 0 becoming 2. LOSSED is sent on every refresh that finds the list empty, including 0
            // staying 0.
            if (mCount == 0 && mDeviceList.size() > mCount) {
                sendMessage(EVENT_FIND_DEVICE);
            } else {
                if (mDeviceList.size() == 0) {
                    sendMessage(EVENT_LOSSED_DEVICE);
                }
            }
            mCount = mDeviceList.size();
        }
    }

    /**
     * Stops the refresh
     */
    public void stopReflesh() {
        mIsStop = true;
        interrupt();
    }

    /**
     * mHandler must be non-null here. Every caller checks it or runs only when it is set.
     */
    private void sendMessage(int event) {
        Message msg = mHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt(EVENT, event);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Sets the flag of the eternal refresh
     *
     * @param isEternal truth value
     */
    public void setIsEternal(boolean isEternal) {
        mIsEternal = isEternal;
    }
}
