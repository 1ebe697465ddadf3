/*
 * Stand-in for the native library huey, control point side (DMP): the Robolectric shadow of
 * every native method of DlnaJni. It answers from the in-memory network of HueyNetwork: device
 * lists through the DeviceListCallback, device descriptions, services and state variables, CDS
 * Browse and Search rows through the DbAccessCallback (HueyCds), the last UPnP error.
 */
package com.draratro.huey.dlna;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Calls that take isDms and index look the device up through HueyNetwork.published and return null
 * when it finds none. Calls that take a UDN go through reach and fail with null or -1, or, in
 * dlnaSelectServer, with the network's last error. The control-point callback, the DB callback,
 * the property map and the selected server are shared with HueyNetwork and are read or written
 * under its monitor. The list calls only pass their callback on to updateList or clearAndRefresh.
 * dlnaIoctl answers command 1 and command 2, and for any other command it records error 402 and
 * returns -1.
 */
@DoNotInstrument
@Implements(className = "com.draratro.huey.dlna.DlnaJni", isInAndroidSdk = false)
public class ShadowDlnaJni {
    private static final String[] SEARCH_CAPABILITIES = { "@id", "@parentID", "upnp:class",
            "dc:title", "dc:creator", "upnp:artist", "upnp:album", "upnp:genre", "dc:date" };
    private static final String[] SORT_CAPABILITIES = { "dc:title", "dc:creator", "upnp:artist",
            "upnp:album", "upnp:genre", "dc:date", "upnp:originalTrackNumber" };

    private static HueyNetwork net() {
        return HueyNetwork.get();
    }

    @Implementation
    public int dlnaStart(Object obj, int cpType) {
        HueyNetwork n = net();
        synchronized (n) {
            n.mCpCallback = obj;
        }
        return n.controlPoint(UpnpServiceCp.IOCTL_START_CONTROL_POINT | (cpType & 3));
    }

    /** Stops the control points: their device lists empty out. */
    @Implementation
    public int dlnaStop() {
        HueyNetwork n = net();
        Object cb;
        synchronized (n) {
            cb = n.mCpCallback;
            n.mCpCallback = null;
        }
        n.controlPoint(UpnpServiceCp.IOCTL_STOP_CONTROL_POINT | UpnpServiceCp.DMS_CP | UpnpServiceCp.DMR_CP);
        if (cb != null) {
            n.updateList(true, cb, false);
            n.updateList(false, cb, false);
        }
        return 0;
    }

    @Implementation
    public String dlnaGetLastErrorMsg() {
        HueyNetwork n = net();
        synchronized (n) {
            return n.mLastErrorMsg;
        }
    }

    @Implementation
    public int dlnaGetLastError() {
        HueyNetwork n = net();
        synchronized (n) {
            return n.mLastError;
        }
    }

    @Implementation
    public int dlnaSetSoapNum(int soapNum) {
        return soapNum > 0 ? 0 : -1;
    }

    @Implementation
    public DeviceMetadata dlnaGetDeviceMetadata(boolean isDms, int index) {
        HueyNetwork n = net();
        HueyNetwork.Device d = n.published(isDms, index);
        if (d == null) {
            return null;
        }
        DeviceMetadata dm = new DeviceMetadata();
        String base = n.baseUrlOf();
        dm.setLocation(base + "/description/" + d.udn.substring(5) + ".xml");
        dm.setHost(n.mHost);
        dm.setMacAddress(d.mac);
        dm.setDeviceType(d.deviceType());
        dm.setServiceType(String.join(",", d.services()));
        dm.setFriendlyName(d.friendlyName);
        dm.setManufacturer(d.manufacturer);
        dm.setManufacturerUrl(d.manufacturerUrl);
        dm.setModelDescription(d.modelDescription);
        dm.setModelName(d.modelName);
        dm.setModelNumber(d.modelNumber);
        dm.setModel_url(d.manufacturerUrl);
        dm.setSerialNumber(d.serialNumber);
        dm.setUdn(d.udn);
        dm.setUpc("");
        dm.setXDlnaDoc(d.dlnaDoc);
        dm.setXDlnaCap("");
        IconList icons = new IconList();
        if (d.iconFile != null) {
            icons.add(d.iconMime, d.iconWidth, d.iconHeight, d.iconDepth, n.mediaUrl(d.iconFile));
        }
        dm.setIconList(icons);
        dm.setXAvPhysicalUnitInfo("pa=\"" + d.friendlyName + "\";");
        dm.setXAvServerInfo("av=5.0; cn=\"" + d.manufacturer + "\"; mn=\"" + d.modelName
                + "\"; mv=\"" + d.modelNumber + "\";");
        dm.setStandardCds(d.server ? "1" : "");
        dm.setVideoRoot(d.videoRoot);
        dm.setMusicRoot(d.musicRoot);
        dm.setPhoto_root(d.photoRoot);
        dm.setMaxBgmCount(d.maxBgmCount == null ? "" : d.maxBgmCount);
        dm.setStandardDmr(d.server ? "" : "1");
        dm.setDeviceState(d.present ? HueyNetwork.DEVICE_STATE_ONLINE : HueyNetwork.DEVICE_STATE_OFFLINE);
        dm.setDeviceErrorCode(d.present ? HueyNetwork.DEVICE_ERROR_CODE_NONE
                : UpnpServiceCp.DEVICE_ERROR_CODE_NO_RESPONSE);
        dm.setBTinyMode(false);
        return dm;
    }

    @Implementation
    public String[] dlnaGetServices(boolean isDms, int index) {
        HueyNetwork.Device d = net().published(isDms, index);
        return d == null ? null : d.services();
    }

    @Implementation
    public StateVariables dlnaGetStateVariables(boolean isDms, int index, int service) {
        HueyNetwork n = net();
        HueyNetwork.Device d = n.published(isDms, index);
        if (d == null) {
            return null;
        }
        java.util.List<StateVar> vars = new java.util.ArrayList<StateVar>();
        synchronized (n) {
            switch (service) {
            case UpnpServiceCp.SERVICE_CONTENT_DIRECTORY:
                if (d.server) {
                    vars.add(var("SystemUpdateID", "ui4", null, String.valueOf(d.systemUpdateId)));
                    vars.add(var("SearchCapabilities", "string", null, String.join(",", SEARCH_CAPABILITIES)));
                    vars.add(var("SortCapabilities", "string", null, String.join(",", SORT_CAPABILITIES)));
                }
                break;
            case UpnpServiceCp.SERVICE_CONNECTION_MANAGER:
                vars.add(var(d.server ? "SourceProtocolInfo" : "SinkProtocolInfo", "string", null,
                        String.join(",", d.protocols)));
                vars.add(var(d.server ? "SinkProtocolInfo" : "SourceProtocolInfo", "string", null, ""));
                vars.add(var("CurrentConnectionIDs", "string", null, "0"));
                break;
            case UpnpServiceCp.SERVICE_AV_TRANSPORT:
                if (!d.server) {
                    MediaInfo mi = d.renderer.mediaInfo();
                    TransportInfo ti = d.renderer.transportInfo();
                    vars.add(var("TransportState", "string", new String[] { "STOPPED", "PLAYING",
                            "TRANSITIONING", "PAUSED_PLAYBACK", "PAUSED_RECORDING", "RECORDING",
                            "NO_MEDIA_PRESENT" }, new String[] { "STOPPED", "PLAYING", "TRANSITIONING",
                            "PAUSED_PLAYBACK", "PAUSED_RECORDING", "RECORDING", "NO_MEDIA_PRESENT" }[ti.getState()]));
                    vars.add(var("AVTransportURI", "string", null, mi.getCurrentUri()));
                    vars.add(var("NextAVTransportURI", "string", null, mi.getNextUri()));
                    vars.add(var("CurrentTrackDuration", "string", null, mi.getMediaDuration()));
                }
                break;
            case UpnpServiceCp.SERVICE_RENDERING_CONTROL:
                if (!d.server) {
                    StateVar v = var("Volume", "ui2", null, String.valueOf(d.renderer.getVolume()));
                    HueyJni.set(v, "mHasAllowedRange", 1);
                    HueyJni.set(v, "mAllowedRangeMin", 0);
                    HueyJni.set(v, "mAllowedRangeMax", 100);
                    HueyJni.set(v, "mAllowedRangeStep", 1);
                    vars.add(v);
                    vars.add(var("Mute", "boolean", null, String.valueOf(d.renderer.getMute())));
                    vars.add(var("PresetNameList", "string", null, "FactoryDefaults"));
                }
                break;
            default:
                break;
            }
        }
        StateVariables sv = new StateVariables();
        HueyJni.set(sv, "mVariables", vars.toArray(new StateVar[0]));
        return sv;
    }

    private static StateVar var(String name, String type, String[] allowed, String value) {
        StateVar v = new StateVar();
        HueyJni.set(v, "mName", name);
        HueyJni.set(v, "mDataType", type);
        HueyJni.set(v, "mAllowedValues", allowed == null ? new String[0] : allowed);
        HueyJni.set(v, "mValue", value == null ? "" : value);
        return v;
    }

    @Implementation
    public String[] dlnaGetActions(boolean isDms, int index, int service) {
        HueyNetwork.Device d = net().published(isDms, index);
        if (d == null) {
            return null;
        }
        switch (service) {
        case UpnpServiceCp.SERVICE_CONTENT_DIRECTORY:
            return d.server ? new String[] { "Browse", "Search", "GetSearchCapabilities",
                    "GetSortCapabilities", "GetSystemUpdateID" } : new String[0];
        case UpnpServiceCp.SERVICE_CONNECTION_MANAGER:
            return new String[] { "GetProtocolInfo", "GetCurrentConnectionIDs",
                    "GetCurrentConnectionInfo" };
        case UpnpServiceCp.SERVICE_AV_TRANSPORT:
            return d.server ? new String[0] : new String[] { "SetAVTransportURI",
                    "SetNextAVTransportURI", "GetMediaInfo", "GetTransportInfo", "GetPositionInfo",
                    "GetDeviceCapabilities", "GetTransportSettings", "Stop", "Play", "Pause", "Seek",
                    "Next", "Previous", "SetPlayMode", "GetCurrentTransportActions" };
        case UpnpServiceCp.SERVICE_RENDERING_CONTROL:
            return d.server ? new String[0] : new String[] { "ListPresets", "SelectPreset",
                    "GetMute", "SetMute", "GetVolume", "SetVolume", "GetVolumeDB", "SetVolumeDB" };
        default:
            return new String[0];
        }
    }

    @Implementation
    public int dlnaSetXAvClientInfo(String av, String hn, String cn, String mn, String mv) {
        return 0;
    }

    @Implementation
    public int dlnadmpAddDbAccessCallback(Object obj) {
        HueyNetwork n = net();
        synchronized (n) {
            n.mDb = (DbAccessCallback) obj;
        }
        return 0;
    }

    @Implementation
    public int dlnadmpRemoveDbAccessCallback() {
        HueyNetwork n = net();
        synchronized (n) {
            n.mDb = null;
        }
        return 0;
    }

    @Implementation
    public int dlnaRefreshDmrList(Object obj, int sec, String target) {
        return net().updateList(false, obj, true);
    }

    @Implementation
    public int dlnaRefreshDmsList(Object obj, int sec, String target) {
        return net().updateList(true, obj, true);
    }

    @Implementation
    public int dlnaClearAndRefreshDmrList(Object obj, int sec, String target) {
        net().clearAndRefresh(false, obj);
        return 0;
    }

    @Implementation
    public int dlnaClearAndRefreshDmsList(Object obj, int sec, String target) {
        net().clearAndRefresh(true, obj);
        return 0;
    }

    @Implementation
    public int dlnaUpdateDmrList(Object obj) {
        return net().updateList(false, obj, false);
    }

    @Implementation
    public int dlnaUpdateDmsList(Object obj) {
        return net().updateList(true, obj, false);
    }

    @Implementation
    public int dlnaSetEventPort(int dmsPort, int dmrPort) {
        return 0;
    }

    @Implementation
    public int dlnaSetProperty(String key, String value) {
        if (key == null) {
            return -1;
        }
        HueyNetwork n = net();
        synchronized (n) {
            n.mProperties.put(key, value);
            if (UpnpServiceCp.DEVICE_LISTUP_MODE.equals(key)) {
                n.mMaskOffline = !UpnpServiceCp.UNMASK_OFFLINE_DEVICE.equals(value);
                n.mDmsDirty = true;
                n.mDmrDirty = true;
            }
        }
        return 0;
    }

    @Implementation
    public int dlnaSelectServer(String udn) {
        HueyNetwork n = net();
        synchronized (n) {
            if (n.reach(udn, true) == null) {
                return n.mLastError;
            }
            n.mSelectedServer = udn;
            return 0;
        }
    }

    @Implementation
    public String[] dlnaGetSearchCapabilities(String udn) {
        return net().reach(udn, true) == null ? null : SEARCH_CAPABILITIES.clone();
    }

    @Implementation
    public String[] dlnaGetSortCapabilities(String udn) {
        return net().reach(udn, true) == null ? null : SORT_CAPABILITIES.clone();
    }

    @Implementation
    public int dlnaGetSystemUpdateID(String udn) {
        HueyNetwork n = net();
        synchronized (n) {
            HueyNetwork.Device d = n.reach(udn, true);
            return d == null ? -1 : d.systemUpdateId;
        }
    }

    @Implementation
    public BrowseResult dlnaBrowse(String objectId, int browseFlag, String filter, int start,
            int count, String sortCriteria) {
        return HueyCds.browse(net(), objectId, browseFlag, filter, start, count, sortCriteria);
    }

    @Implementation
    public BrowseResult dlnaSearch(String containerId, String criteria, String filter, int start,
            int count, String sortCriteria) {
        return HueyCds.search(net(), containerId, criteria, filter, start, count, sortCriteria);
    }

    @Implementation
    public int dlnaIoctl(int cmd, int value) {
        HueyNetwork n = net();
        switch (cmd) {
        case 1:
            return n.controlPoint(value);
        case 2:
            synchronized (n) {
                return n.mCpRunning;
            }
        default:
            n.setError(402, "Invalid Args");
            return -1;
        }
    }

    @Implementation
    public int dlnaSetNwInterface(String ifName) {
        return 0;
    }

    @Implementation
    public int dlnaSetDbPath(String path) {
        HueyNetwork n = net();
        synchronized (n) {
            n.mDbPath = path;
        }
        return 0;
    }

    @Implementation
    public int dlnaBeginTransaction() {
        return 0;
    }

    @Implementation
    public int dlnaEndTransaction() {
        return 0;
    }
}
