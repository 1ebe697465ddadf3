/*
 * Stand-in for the native library huey, the phone's own renderer (DMR): the Robolectric shadow of
 * every native method of DlnaDmrJni, over the "DMR" HueyLocalDevice of HueyNetwork. The player
 * notifications (state, content, completion, error) are kept as the renderer's AVTransport state.
 */
package com.draratro.huey.dlna;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(className = "com.draratro.huey.dlna.DlnaDmrJni", isInAndroidSdk = false)
public class ShadowDlnaDmrJni {
    static final String[] STATES = { "STOPPED", "PLAYING", "TRANSITIONING",
            "PAUSED_PLAYBACK", "PAUSED_RECORDING", "RECORDING", "NO_MEDIA_PRESENT" };

    private static HueyLocalDevice dmr() {
        return HueyNetwork.get().mDmr;
    }

    @Implementation
    public int dlandmrNotifyErrorOccurred(int systemId, int errorCode, String message) {
        synchronized (dmr()) {
            dmr().mValues.put("TransportStatus", "ERROR_OCCURRED");
            dmr().mValues.put("LastError", errorCode + " " + (message == null ? "" : message));
        }
        return 0;
    }

    @Implementation
    public int dlnadmrAccessCheckSync(Object context, Object callback) {
        return dmr().accessCheck(context, callback);
    }

    @Implementation
    public int dlnadmrAddCallback(Object obj) {
        synchronized (dmr()) {
            dmr().mCallbacks.put("renderer", obj);
        }
        return 0;
    }

    @Implementation
    public int dlnadmrAddClient(ClientInfo clientInfo) {
        return dmr().addClient(clientInfo);
    }

    @Implementation
    public int dlnadmrFinalize() {
        return dmr().finish();
    }

    @Implementation
    public int dlnadmrGetClientCount(int state) {
        return dmr().clientCount(state);
    }

    @Implementation
    public ClientInfo dlnadmrGetClientInfo(int state, int index) {
        return dmr().client(state, index);
    }

    @Implementation
    public String dlnadmrGetFN() {
        synchronized (dmr()) {
            return dmr().mFriendlyName;
        }
    }

    @Implementation
    public HueyNacAccessNotifyInfo dlnadmrGetLastAccessControlPoint() {
        synchronized (dmr()) {
            return dmr().mLastAccess;
        }
    }

    @Implementation
    public String dlnadmrGetNwIf() {
        synchronized (dmr()) {
            return dmr().mNwIf;
        }
    }

    @Implementation
    public int dlnadmrGetPluginInfo() {
        synchronized (dmr()) {
            return dmr().mPluginPath.length() > 0 ? 1 : 0;
        }
    }

    @Implementation
    public int dlnadmrGetRegMode() {
        synchronized (dmr()) {
            return dmr().mRegMode;
        }
    }

    /** serviceId 0 AVTransport, 1 RenderingControl, from the player's notifications. */
    @Implementation
    public StateVar[] dlnadmrGetStateVariables(int serviceId, int instanceId) {
        List<StateVar> vars = new ArrayList<StateVar>();
        synchronized (dmr()) {
            java.util.Map<String, String> m = dmr().mValues;
            if (serviceId == 0) {
                vars.add(var("TransportState", m.getOrDefault("TransportState", "NO_MEDIA_PRESENT")));
                vars.add(var("TransportStatus", m.getOrDefault("TransportStatus", "OK")));
                vars.add(var("AVTransportURI", m.getOrDefault("AVTransportURI", "")));
            } else if (serviceId == 1) {
                vars.add(var("PresetNameList", "FactoryDefaults"));
            }
        }
        return vars.toArray(new StateVar[0]);
    }

    private static StateVar var(String name, String value) {
        StateVar v = new StateVar();
        HueyJni.set(v, "mName", name);
        HueyJni.set(v, "mDataType", "string");
        HueyJni.set(v, "mValue", value);
        return v;
    }

    @Implementation
    public int dlnadmrGetStatus() {
        synchronized (dmr()) {
            return dmr().mStatus;
        }
    }

    @Implementation
    public String dlnadmrGetUDN() {
        synchronized (dmr()) {
            return dmr().mUdn;
        }
    }

    @Implementation
    public int dlnadmrInitialize(String pluginPath, String mappingConfig, String udnFormat) {
        return dmr().initialize(mappingConfig, pluginPath, udnFormat);
    }

    @Implementation
    public int dlnadmrNotifyContentChanged(int systemId, String mediaInfo) {
        synchronized (dmr()) {
            dmr().mValues.put("AVTransportURI", mediaInfo == null ? "" : mediaInfo);
        }
        return 0;
    }

    @Implementation
    public int dlnadmrNotifyPlaybackCompleted(int systemId, String mediaInfo) {
        synchronized (dmr()) {
            dmr().mValues.put("TransportState", "STOPPED");
        }
        return 0;
    }

    @Implementation
    public int dlnadmrNotifyStateChanged(int systemId, int playbackState) {
        if (playbackState < 0 || playbackState >= STATES.length) {
            return -1;
        }
        synchronized (dmr()) {
            dmr().mValues.put("TransportState", STATES[playbackState]);
            dmr().mValues.put("TransportStatus", "OK");
        }
        return 0;
    }

    @Implementation
    public int dlnadmrRemoveCallback() {
        synchronized (dmr()) {
            dmr().mCallbacks.remove("renderer");
        }
        return 0;
    }

    @Implementation
    public int dlnadmrRemoveClient(ClientInfo clientInfo) {
        return dmr().removeClient(clientInfo);
    }

    @Implementation
    public int dlnadmrSetFN(String name) {
        if (name == null) {
            return -1;
        }
        synchronized (dmr()) {
            dmr().mFriendlyName = name;
        }
        return 0;
    }

    @Implementation
    public int dlnadmrSetNwIf(String name) {
        synchronized (dmr()) {
            dmr().mNwIf = name == null ? "" : name;
        }
        return 0;
    }

    @Implementation
    public int dlnadmrSetRegMode(int mode) {
        synchronized (dmr()) {
            dmr().mRegMode = mode;
        }
        return 0;
    }

    @Implementation
    public int dlnadmrSetUDN(String udn) {
        if (udn == null || !udn.startsWith("uuid:")) {
            return -1;
        }
        synchronized (dmr()) {
            dmr().mUdn = udn;
        }
        return 0;
    }

    @Implementation
    public int dlnadmrStart() {
        return dmr().start();
    }

    @Implementation
    public int dlnadmrStop() {
        return dmr().stop();
    }

    @Implementation
    public int dlnadmrUpdateClient(ClientInfo clientInfo) {
        return dmr().updateClient(clientInfo);
    }

    @Implementation
    public int dlnadmrUpdateStatus(Object context, Object callback) {
        return dmr().updateStatus(context, callback);
    }
}
