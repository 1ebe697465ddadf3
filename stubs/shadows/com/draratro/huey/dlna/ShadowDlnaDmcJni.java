/*
 * Stand-in for the native library huey, renderer control side (DMC): the Robolectric shadow of
 * every native method of DlnaDmcJni. Each call goes to the renderer of HueyNetwork with that UDN
 * (HueyRenderer: AVTransport, RenderingControl, Party); GetProtocolInfo also answers for media
 * servers (their source list). A renderer that is not on the network gives error 2104.
 */
package com.draratro.huey.dlna;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(className = "com.draratro.huey.dlna.DlnaDmcJni", isInAndroidSdk = false)
public class ShadowDlnaDmcJni {
    private static final int ERROR_INVALID_ACTION = 401;

    private interface Call<T> {
        T run(HueyRenderer r);
    }

    /** Runs the call on the renderer under the network lock; def if it is not reachable. */
    private static <T> T on(String udn, T def, Call<T> call) {
        HueyNetwork n = HueyNetwork.get();
        synchronized (n) {
            HueyNetwork.Device d = n.reach(udn, false);
            return d == null ? def : call.run(d.renderer);
        }
    }

    /** Runs an action on the renderer; the error code (2104) if it is not reachable. */
    private static int act(String udn, Call<Integer> call) {
        HueyNetwork n = HueyNetwork.get();
        synchronized (n) {
            HueyNetwork.Device d = n.reach(udn, false);
            return d == null ? n.mLastError : call.run(d.renderer);
        }
    }

    @Implementation
    public int dlnadmcSetAVTransportURI(String udn, int iid, String uri, String meta) {
        return act(udn, r -> r.setUri(iid, uri, meta, false));
    }

    @Implementation
    public int dlnadmcSetNextAVTransportURI(String udn, int iid, String uri, String meta) {
        return act(udn, r -> r.setUri(iid, uri, meta, true));
    }

    @Implementation
    public MediaInfo dlnadmcGetMediaInfo(String udn, int iid) {
        return on(udn, null, r -> r.mediaInfo());
    }

    @Implementation
    public TransportInfo dlnadmcGetTransportInfo(String udn, int iid) {
        return on(udn, null, r -> r.transportInfo());
    }

    @Implementation
    public PositionInfo dlnadmcGetPositionInfo(String udn, int iid) {
        return on(udn, null, r -> r.positionInfo());
    }

    @Implementation
    public DmrDeviceCapabilities dlnadmcGetDeviceCapabilities(String udn, int iid) {
        return on(udn, null, r -> new DmrDeviceCapabilities(new String[] { "NETWORK" },
                new String[] { "NOT_IMPLEMENTED" }, new String[] { "NOT_IMPLEMENTED" }));
    }

    @Implementation
    public TransportSettings dlnadmcGetTransportSettings(String udn, int iid) {
        return on(udn, null, r -> {
            TransportSettings ts = new TransportSettings();
            HueyJni.set(ts, "mPlayMode", r.playMode());
            HueyJni.set(ts, "mRecQualityMode", "NOT_IMPLEMENTED");
            return ts;
        });
    }

    @Implementation
    public int dlnadmcStop(String udn, int iid) {
        return act(udn, r -> r.stop(iid));
    }

    @Implementation
    public int dlnadmcPlay(String udn, int iid, String speed) {
        return act(udn, r -> r.play(iid, speed));
    }

    @Implementation
    public int dlnadmcPause(String udn, int iid) {
        return act(udn, r -> r.pause(iid));
    }

    @Implementation
    public int dlnadmcSeek(String udn, int iid, int unit, String target) {
        return act(udn, r -> r.seek(iid, unit, target));
    }

    @Implementation
    public int dlnadmcNext(String udn, int iid) {
        return act(udn, r -> r.nextOrPrevious(iid, true));
    }

    @Implementation
    public int dlnadmcPrevious(String udn, int iid) {
        return act(udn, r -> r.nextOrPrevious(iid, false));
    }

    @Implementation
    public int dlnadmcSetPlayMode(String udn, int iid, String mode) {
        return act(udn, r -> r.setPlayMode(iid, mode));
    }

    @Implementation
    public String[] dlnadmcGetCurrentTransportActions(String udn, int iid) {
        return on(udn, null, r -> r.currentTransportActions());
    }

    @Implementation
    public ProtocolInfo dlnadmcGetProtocolInfo(String udn) {
        HueyNetwork n = HueyNetwork.get();
        synchronized (n) {
            HueyNetwork.Device d = udn == null ? null : n.find(udn, true);
            if (d == null) {
                d = n.reach(udn, false);
            } else if (!d.present) {
                d = n.reach(udn, true);
            }
            if (d == null) {
                return null;
            }
            n.clearError();
            return d.server ? new ProtocolInfo(d.protocols.clone(), new String[0])
                    : new ProtocolInfo(new String[0], d.protocols.clone());
        }
    }

    @Implementation
    public PresetNameList dlnadmcRcListPreset(String udn, int iid) {
        return on(udn, null, r -> new PresetNameList(new String[] { "FactoryDefaults" }));
    }

    @Implementation
    public int dlnadmcRcSelectPreset(String udn, int iid, String preset) {
        return act(udn, r -> r.selectPreset(preset));
    }

    @Implementation
    public int dlnadmcRcGetVolume(String udn, int iid, String channel) {
        return on(udn, -1, r -> r.getVolume());
    }

    @Implementation
    public int dlnadmcRcSetVolume(String udn, int iid, String channel, int volume) {
        return act(udn, r -> r.setVolume(volume));
    }

    @Implementation
    public int dlnadmcRcGetVolumeDB(String udn, int iid, String channel) {
        return on(udn, -1, r -> r.getVolumeDb());
    }

    @Implementation
    public int dlnadmcRcSetVolumeDB(String udn, int iid, String channel, int volume) {
        return act(udn, r -> r.setVolumeDb(volume));
    }

    @Implementation
    public int dlnadmcRcGetMute(String udn, int iid, String channel) {
        return on(udn, -1, r -> r.getMute());
    }

    @Implementation
    public int dlnadmcRcSetMute(String udn, int iid, String channel, boolean mute) {
        return act(udn, r -> r.setMute(mute));
    }

    /**
     * Party actions (service urn:schemas-sony-com:service:Party) fill out in place;
     * CHECK_SERVICE_EXIST answers 0 when the renderer has the service.
     */
    @Implementation
    public int dlnadmcCallSoapAction(boolean isDms, String udn, String serviceType, String action,
            String[] in, String[] out) {
        HueyNetwork n = HueyNetwork.get();
        synchronized (n) {
            HueyNetwork.Device d = n.reach(udn, isDms);
            if (d == null) {
                return n.mLastError;
            }
            boolean party = serviceType != null && serviceType.startsWith(DlnaDmcParty.SERVICE_TYPE);
            if (!party || !d.party) {
                n.setError(ERROR_INVALID_ACTION, "Invalid Action: " + serviceType + "#" + action);
                return ERROR_INVALID_ACTION;
            }
            if ("CHECK_SERVICE_EXIST".equals(action)) {
                n.clearError();
                return 0;
            }
            return d.renderer.party(action, in, out);
        }
    }
}
