/*
 * Stand-in part: the phone's own DLNA devices as the native library huey runs them (the media
 * server DMS, the renderer DMR, the IRCC-IP device), for the huey stand-in's shadows of
 * DlnaDmsJni, DlnaDmrJni and IrccipJni. Each keeps its settings (UDN, friendly name, network
 * interface, registration mode), its client list keyed by MAC address (seeded from the clients of
 * stubs/data/network.json), its status (1 STOPPED, 2 RUNNING, -1 ERROR) and the callbacks the Java
 * side registers. A client access queued with HueyNetwork.queueAccess is handed to the
 * access-check callback by the next access-check wait, which otherwise blocks for up to 500 ms,
 * and is then reported to the status callback as an access notification.
 */
package com.draratro.huey.dlna;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
final class HueyLocalDevice {
    static final int STATUS_ERROR = -1;
    static final int STATUS_STOPPED = 1;
    static final int STATUS_RUNNING = 2;

    /** HueyNacAccessNotifyInfo access layer of an HTTP media request. */
    private static final int LAYER_STREAMIN = 3;

    final String mKind;
    boolean mInitialized;
    int mStatus = STATUS_STOPPED;
    /** The status last reported to the status callback; 0 before the first report. */
    private int mReportedStatus;
    String mUdn = "";
    String mFriendlyName = "";
    String mNwIf = "";
    int mRegMode;
    String mUdnFormat = "";
    String mRootDir = "";
    String mPluginPath = "";
    String mXAvServerInfo = "";
    /** Named values: the DMS's fixed container names, the DMR player's AVTransport state. */
    final Map<String, String> mValues = new LinkedHashMap<String, String>();
    final List<ClientInfo> mClients = new ArrayList<ClientInfo>();
    final Map<String, Object> mCallbacks = new LinkedHashMap<String, Object>();
    Object mCdsObject;
    int mUpdateId;
    HueyNacAccessNotifyInfo mLastAccess;
    private final LinkedBlockingQueue<String[]> mAccessQueue = new LinkedBlockingQueue<String[]>();
    private final List<HueyNacAccessNotifyInfo> mPendingNotify = new ArrayList<HueyNacAccessNotifyInfo>();

    HueyLocalDevice(String kind) {
        mKind = kind;
    }

    synchronized int initialize(String rootDir, String pluginPath, String udnFormat) {
        mRootDir = rootDir == null ? "" : rootDir;
        mPluginPath = pluginPath == null ? "" : pluginPath;
        mUdnFormat = udnFormat == null ? "" : udnFormat;
        if (mUdn.length() == 0) {
            mUdn = udnFrom(mUdnFormat);
        }
        mInitialized = true;
        return 0;
    }

    /** A UDN from a format such as "uuid:0000xxxx-1010-8000-<mac>" or "...%-12s". */
    private String udnFrom(String format) {
        String mac = "02001a0b0c0d";
        String udn = format.length() == 0 ? "uuid:00000000-0000-1010-8000-%-12s" : format;
        if (udn.contains("%")) {
            udn = String.format(udn, mac).replace(' ', '0');
        }
        int i = udn.indexOf("xxxx");
        if (i >= 0) {
            udn = udn.substring(0, i) + String.format("%04x", Math.abs(mKind.hashCode()) % 0x10000)
                    + udn.substring(i + 4);
        }
        return udn;
    }

    synchronized int finish() {
        mInitialized = false;
        mStatus = STATUS_STOPPED;
        // A finished device reports its status anew once initialized again.
        mReportedStatus = 0;
        return 0;
    }

    synchronized int start() {
        if (!mInitialized) {
            mStatus = STATUS_ERROR;
            return -1;
        }
        mStatus = STATUS_RUNNING;
        return 0;
    }

    synchronized int stop() {
        mStatus = STATUS_STOPPED;
        return 0;
    }

    synchronized int clientCount(int mode) {
        int n = 0;
        for (ClientInfo c : mClients) {
            if (mode == ClientInfo.ACCESS_MODE_ALL || c.getModeFlag() == mode) {
                n++;
            }
        }
        return n;
    }

    synchronized ClientInfo client(int mode, int index) {
        int n = 0;
        for (ClientInfo c : mClients) {
            if (mode == ClientInfo.ACCESS_MODE_ALL || c.getModeFlag() == mode) {
                if (n++ == index) {
                    return new ClientInfo(c);
                }
            }
        }
        return null;
    }

    private int indexOf(String mac) {
        for (int i = 0; i < mClients.size(); i++) {
            if (mClients.get(i).getMacAddress().equalsIgnoreCase(mac)) {
                return i;
            }
        }
        return -1;
    }

    synchronized int addClient(ClientInfo c) {
        if (c == null || indexOf(c.getMacAddress()) >= 0) {
            return -1;
        }
        mClients.add(new ClientInfo(c));
        return 0;
    }

    synchronized int removeClient(ClientInfo c) {
        int i = c == null ? -1 : indexOf(c.getMacAddress());
        if (i < 0) {
            return -1;
        }
        mClients.remove(i);
        return 0;
    }

    synchronized int updateClient(ClientInfo c) {
        int i = c == null ? -1 : indexOf(c.getMacAddress());
        if (i < 0) {
            return -1;
        }
        mClients.set(i, new ClientInfo(c));
        return 0;
    }

    /**
     * Reports the status to the status callback when it changed since the last report (the
     * library's callback is meant for a change), then the pending access notifications.
     */
    int updateStatus(Object context, Object callback) {
        int status;
        boolean changed;
        List<HueyNacAccessNotifyInfo> notify;
        synchronized (this) {
            status = mStatus;
            changed = callback != null && status != mReportedStatus;
            if (changed) {
                mReportedStatus = status;
            }
            notify = new ArrayList<HueyNacAccessNotifyInfo>(mPendingNotify);
            mPendingNotify.clear();
        }
        if (callback != null) {
            if (context == null) {
                if (changed) {
                    HueyJni.call(callback, "updateStatus", status);
                }
            } else {
                if (changed) {
                    HueyJni.call(callback, "updateStatus", context, status);
                }
                for (HueyNacAccessNotifyInfo n : notify) {
                    HueyJni.call(callback, "updateAccessNotifyInfo", context, n);
                }
            }
        }
        return status;
    }

    void queueAccess(String mac, String ip, String method, String uri) {
        mAccessQueue.add(new String[] { mac, ip, method, uri });
    }

    /** Blocks up to 500 ms for a client access; hands it to the access-check callback. */
    int accessCheck(Object context, Object callback) {
        String[] a;
        try {
            a = mAccessQueue.poll(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // as the native wait: an interrupt ends this wait only, the caller's loop decides
            return -1;
        }
        if (a == null) {
            return 0;
        }
        HueyNacAccessCheckInfo info = new HueyNacAccessCheckInfo(a[0], a[1], 50000, a[2], a[3],
                "127.0.0.1", 9000, false);
        int result = callback == null ? -1 : HueyJni.callInt(callback, "accessCheckByJavaSyncMethod", context, info);
        synchronized (this) {
            int i = indexOf(a[0]);
            if (i < 0) {
                mClients.add(new ClientInfo(ClientInfo.ACCESS_MODE_PENDING, a[0], a[1], "", ""));
                i = mClients.size() - 1;
            }
            ClientInfo c = mClients.get(i);
            mLastAccess = new HueyNacAccessNotifyInfo(LAYER_STREAMIN,
                    c.getModeFlag() == ClientInfo.ACCESS_MODE_ALLOWED ? 1 : 0, c.getAvClientInfo(),
                    c.getFriendlyName(), c.getMacAddress(), c.getIpAddress());
            mPendingNotify.add(mLastAccess);
        }
        return result;
    }
}
