/*
 * Stand-in for the native library huey, the phone's own media server (DMS): the Robolectric
 * shadow of every native method of DlnaDmsJni, over the "DMS" HueyLocalDevice of HueyNetwork.
 */
package com.draratro.huey.dlna;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Each call fetches the DMS device from the HueyNetwork singleton anew. It then either reads or
 * writes that device's fields while holding the device's monitor, or hands off to the device's own
 * start, stop, client and callback methods. Most setters return 0. The UDN, friendly-name and
 * container-name setters return -1 for input they reject, such as a null value or a UDN not
 * starting with "uuid:".
 */
@DoNotInstrument
@Implements(className = "com.draratro.huey.dlna.DlnaDmsJni", isInAndroidSdk = false)
public class ShadowDlnaDmsJni {
    private static HueyLocalDevice dms() {
        return HueyNetwork.get().mDms;
    }

    @Implementation
    public int dlnadmsGetStatus() {
        synchronized (dms()) {
            return dms().mStatus;
        }
    }

    @Implementation
    public String dlnadmsGetNwIf() {
        synchronized (dms()) {
            return dms().mNwIf;
        }
    }

    @Implementation
    public String dlnadmsGetUDN() {
        synchronized (dms()) {
            return dms().mUdn;
        }
    }

    @Implementation
    public int dlnadmsSetNwIf(String value) {
        synchronized (dms()) {
            dms().mNwIf = value == null ? "" : value;
        }
        return 0;
    }

    @Implementation
    public int dlnadmsSetUDN(String value) {
        if (value == null || !value.startsWith("uuid:")) {
            return -1;
        }
        synchronized (dms()) {
            dms().mUdn = value;
        }
        return 0;
    }

    @Implementation
    public void dlnadmsUpdateID() {
        synchronized (dms()) {
            dms().mUpdateId++;
        }
    }

    @Implementation
    public int dlnadmsGetRegMode() {
        synchronized (dms()) {
            return dms().mRegMode;
        }
    }

    @Implementation
    public int dlnadmsStart() {
        return dms().start();
    }

    @Implementation
    public int dlnadmsStop() {
        return dms().stop();
    }

    @Implementation
    public void dlnadmsSetRegMode(int value) {
        synchronized (dms()) {
            dms().mRegMode = value;
        }
    }

    @Implementation
    public int dlnadmsGetClientCount(int mode) {
        return dms().clientCount(mode);
    }

    @Implementation
    public ClientInfo dlnadmsGetClientInfo(int mode, int no) {
        return dms().client(mode, no);
    }

    @Implementation
    public int dlnadmsAddClient(ClientInfo value) {
        return dms().addClient(value);
    }

    @Implementation
    public int dlnadmsFinalize() {
        return dms().finish();
    }

    @Implementation
    public int dlnadmsInitialize(String rootDir, String format) {
        return dms().initialize(rootDir, null, format);
    }

    @Implementation
    public int dlnadmsRemoveClient(ClientInfo value) {
        return dms().removeClient(value);
    }

    @Implementation
    public int dlnadmsUpdateClient(ClientInfo value) {
        return dms().updateClient(value);
    }

    @Implementation
    public int dlnadmsSetXAvServerInfo(String av, String hn, String cn, String mn, String mv) {
        synchronized (dms()) {
            dms().mXAvServerInfo = "av=" + av + "; hn=\"" + hn + "\"; cn=\"" + cn + "\"; mn=\"" + mn
                    + "\"; mv=\"" + mv + "\";";
        }
        return 0;
    }

    @Implementation
    public int dlnadmsUpdateDmsStatus(Object context, Object callback) {
        return dms().updateStatus(context, callback);
    }

    @Implementation
    public int dlnadmsAccessCheckSync(Object context, Object callback) {
        return dms().accessCheck(context, callback);
    }

    private static int register(String key, Object callback) {
        synchronized (dms()) {
            if (callback == null) {
                dms().mCallbacks.remove(key);
            } else {
                dms().mCallbacks.put(key, callback);
            }
        }
        return 0;
    }

    @Implementation
    public int dlnadmsAddDmsCallback(Object callback) {
        return register("media", callback);
    }

    @Implementation
    public int dlnadmsRemoveDmsCallback() {
        return register("media", null);
    }

    @Implementation
    public int dlnadmsAddDmsSearchCallback(Object callback) {
        return register("search", callback);
    }

    @Implementation
    public int dlnadmsRemoveDmsSearchCallback() {
        return register("search", null);
    }

    @Implementation
    public int dlnadmsAddDmsContentHandlerCallback(Object callback) {
        return register("content", callback);
    }

    @Implementation
    public int dlnadmsRemoveDmsContentHandlerCallback() {
        return register("content", null);
    }

    @Implementation
    public int dlnadmsSetCDSObject(Object cdsInfo) {
        synchronized (dms()) {
            dms().mCdsObject = cdsInfo;
        }
        return 0;
    }

    @Implementation
    public int dlnadmsSetFN(String value) {
        if (value == null) {
            return -1;
        }
        synchronized (dms()) {
            dms().mFriendlyName = value;
            // a running server is announced anew under its new name: it stops (the STOPPED status
            // goes to the status callback) and the app starts it again
            if (dms().mStatus == HueyLocalDevice.STATUS_RUNNING) {
                dms().stop();
            }
        }
        return 0;
    }

    @Implementation
    public int dlnadmsSetFixedContainerName(String type, String name) {
        if (type == null || name == null) {
            return -1;
        }
        synchronized (dms()) {
            dms().mValues.put(type, name);
        }
        return 0;
    }

    @Implementation
    public String dlnadmsGetFN() {
        synchronized (dms()) {
            return dms().mFriendlyName;
        }
    }
}
