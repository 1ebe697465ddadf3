/*
 * Stand-in for the native library huey, the phone's IRCC-IP device (remote-control commands over
 * IP): the Robolectric shadow of every native method of IrccipJni, over the "IRCC" HueyLocalDevice
 * of HueyNetwork. Sent IRCC codes are kept; only loopback destinations are accepted.
 */
package com.draratro.huey.dlna;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Each call fetches the IRCC device from the HueyNetwork singleton anew. It then either reads or
 * writes that device's fields under the device's monitor, or hands off to the device's lifecycle
 * and client methods. irccipGetPluginInfo gives 1 only when the device's plugin path is non-empty.
 * irccipUpdateStatus passes a null context.
 */
@DoNotInstrument
@Implements(className = "com.draratro.huey.dlna.IrccipJni", isInAndroidSdk = false)
public class ShadowIrccipJni {
    private static HueyLocalDevice ircc() {
        return HueyNetwork.get().mIrcc;
    }

    @Implementation
    public int irccipGetPluginInfo() {
        synchronized (ircc()) {
            return ircc().mPluginPath.length() > 0 ? 1 : 0;
        }
    }

    @Implementation
    public int irccipInitialize(String devPath, String repPath, String udnFormat) {
        return ircc().initialize(repPath, devPath, udnFormat);
    }

    @Implementation
    public int irccipFinalize() {
        return ircc().finish();
    }

    @Implementation
    public int irccipStart() {
        return ircc().start();
    }

    @Implementation
    public int irccipStop() {
        return ircc().stop();
    }

    @Implementation
    public int irccipGetStatus() {
        synchronized (ircc()) {
            return ircc().mStatus;
        }
    }

    @Implementation
    public String irccipGetUDN() {
        synchronized (ircc()) {
            return ircc().mUdn;
        }
    }

    @Implementation
    public int irccipSetUDN(String udn) {
        if (udn == null || !udn.startsWith("uuid:")) {
            return -1;
        }
        synchronized (ircc()) {
            ircc().mUdn = udn;
        }
        return 0;
    }

    @Implementation
    public String irccipGetFN() {
        synchronized (ircc()) {
            return ircc().mFriendlyName;
        }
    }

    @Implementation
    public int irccipSetFN(String fn) {
        if (fn == null) {
            return -1;
        }
        synchronized (ircc()) {
            ircc().mFriendlyName = fn;
        }
        return 0;
    }

    @Implementation
    public String irccipGetNwIf() {
        synchronized (ircc()) {
            return ircc().mNwIf;
        }
    }

    @Implementation
    public int irccipSetNwIf(String addr) {
        synchronized (ircc()) {
            ircc().mNwIf = addr == null ? "" : addr;
        }
        return 0;
    }

    @Implementation
    public int irccipGetRegMode() {
        synchronized (ircc()) {
            return ircc().mRegMode;
        }
    }

    @Implementation
    public int irccipSetRegMode(int mode) {
        synchronized (ircc()) {
            ircc().mRegMode = mode;
        }
        return 0;
    }

    @Implementation
    public int irccipGetClientCount(int type) {
        return ircc().clientCount(type);
    }

    @Implementation
    public ClientInfo irccipGetClientInfo(int type, int nth) {
        return ircc().client(type, nth);
    }

    @Implementation
    public int irccipAddClient(ClientInfo client) {
        return ircc().addClient(client);
    }

    @Implementation
    public int irccipRemoveClient(ClientInfo client) {
        return ircc().removeClient(client);
    }

    @Implementation
    public int irccipUpdateClient(ClientInfo client) {
        return ircc().updateClient(client);
    }

    @Implementation
    public int irccipUpdateStatus(Object callback) {
        return ircc().updateStatus(null, callback);
    }

    @Implementation
    public int irccipAccessCheckSync(Object context, Object callback) {
        return ircc().accessCheck(context, callback);
    }

    @Implementation
    public int irccipSendIrcc(String destIp, String irccCode) {
        if (!"127.0.0.1".equals(destIp) || irccCode == null) {
            return -1;
        }
        synchronized (ircc()) {
            ircc().mValues.put("LastIrcc", irccCode);
        }
        return 0;
    }
}
