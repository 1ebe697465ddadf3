/*
 * Singleton wrapper that loads the native huey library and forwards its API calls to one of two
 * JNI objects. Player calls (device discovery, server selection, browse and search, device
 * metadata) go to DlnaJni. Renderer control calls (AVTransport, ConnectionManager,
 * RenderingControl and raw SOAP actions) go to DlnaDmcJni. One DeviceListCallback, created with
 * the instance, is passed to native code by start and by every list refresh and update call, so
 * device-list results all arrive on that object. Renderer calls are serialized through one static
 * lock, player calls are not, and the four refresh methods each run on a new background thread.
 */
package com.draratro.huey.dlna;

final class DlnaApi {

    /**
     * Created eagerly during class initialization, so the native library is loaded the first time
     * DlnaApi is used; the private constructor makes this the only instance.
     */
    private static final DlnaApi INSTANCE = new DlnaApi();

    private static DlnaJni mDlnaDMP;

    private static DlnaDmcJni mDlnaDMC;

    private DeviceListCallback mCallback;

    /**
     * Taken by every renderer control (DMC) method, so at most one DMC call made through this
     * class is inside native code at a time, across all threads; the player (DMP) methods never
     * take it.
     */
    private static final Object sLock = new Object();

    private DlnaApi() {
        // Must come before either JNI object's native methods are invoked, otherwise those calls
        // fail with UnsatisfiedLinkError.
        System.loadLibrary("huey");
        mDlnaDMP = new DlnaJni();
        mDlnaDMC = new DlnaDmcJni();
        // Single callback object reused by start and by all refresh and update calls below.
        mCallback = new DeviceListCallback();
    }

    public static DlnaApi getInstance() {
        return INSTANCE;
    }

    /* DMPSDK API From here */

    public int setDbPath(String path) {
        return mDlnaDMP.dlnaSetDbPath(path);
    }

    public int beginTransaction() {
        return mDlnaDMP.dlnaBeginTransaction();
    }

    public int endTransaction() {
        return mDlnaDMP.dlnaEndTransaction();
    }

    public int setXAvClientInfo(String cn, String hn, String la, String oi,
            String dn) {
        return mDlnaDMP.dlnaSetXAvClientInfo(cn, hn, la, oi, dn);
    }

    public int setNwInterface(String ifName) {
        return mDlnaDMP.dlnaSetNwInterface(ifName);
    }

    public int setEventPort(int port_dms_cp, int port_dmr_cp) {
        return mDlnaDMP.dlnaSetEventPort(port_dms_cp, port_dmr_cp);
    }

    public int setSoapNum(int soapNum) {
        return mDlnaDMP.dlnaSetSoapNum(soapNum);
    }

    public int setProperty(String key, String val) {
        return mDlnaDMP.dlnaSetProperty(key, val);
    }

    /**
     * deviceTypes goes to native code unchanged, together with the shared callback.
     */
    public int start(int deviceTypes) {
        return mDlnaDMP.dlnaStart(mCallback, deviceTypes);
    }

    public int stop() {
        return mDlnaDMP.dlnaStop();
    }

    public int ioctl(int request, int arg) {
        return mDlnaDMP.dlnaIoctl(request, arg);
    }

    /**
     * Starts a new thread on each call and returns 0 at once, before the native refresh has begun,
     * so its native result is not returned. Outcomes are seen only through mCallback. Calls are
     * not serialized: two quick calls run two refreshes at the same time. The parameters are final
     * so the anonymous thread can capture them.
     */
    public int refreshDmsList(final int sec, final String filterDlnaDoc) {
        (new Thread() {
            public void run() {
                mDlnaDMP.dlnaRefreshDmsList(mCallback, sec, filterDlnaDoc);
            }
        }).start();
        return 0;
    }

    /**
     * Same thread-per-call pattern as refreshDmsList, using the renderer (DMR) native call; always
     * returns 0.
     */
    public int refreshDmrList(final int sec, final String filterDlnaDoc) {
        (new Thread() {
            public void run() {
                mDlnaDMP.dlnaRefreshDmrList(mCallback, sec, filterDlnaDoc);
            }
        }).start();
        return 0;
    }

    /**
     * Same thread-per-call pattern; always returns 0 whatever the native call does.
     */
    public int clearAndRefreshDmsList(final int sec, final String filterDlnaDoc) {
        (new Thread() {
            public void run() {
                mDlnaDMP.dlnaClearAndRefreshDmsList(mCallback, sec,
                        filterDlnaDoc);
            }
        }).start();
        return 0;
    }

    public int clearAndRefreshDmrList(final int sec, final String filterDlnaDoc) {
        (new Thread() {
            public void run() {
                mDlnaDMP.dlnaClearAndRefreshDmrList(mCallback, sec,
                        filterDlnaDoc);
            }
        }).start();
        return 0;
    }

    /**
     * Unlike the refresh methods, runs on the caller's thread and returns the native status.
     */
    public int updateDmsList() {
        return mDlnaDMP.dlnaUpdateDmsList(mCallback);
    }

    public int updateDmrList() {
        return mDlnaDMP.dlnaUpdateDmrList(mCallback);
    }

    public int selectServer(String udn) {
        return mDlnaDMP.dlnaSelectServer(udn);
    }

    public String[] getSearchCapabilities(String udn) {
        return mDlnaDMP.dlnaGetSearchCapabilities(udn);
    }

    public String[] getSortCapabilities(String udn) {
        return mDlnaDMP.dlnaGetSortCapabilities(udn);
    }

    public int getSystemUpdateID(String udn) {
        return mDlnaDMP.dlnaGetSystemUpdateID(udn);
    }

    /**
     * Synchronous. startingIndex and the requested count select a window of results, as in
     * ContentDirectory Browse; all arguments reach native code unchanged.
     */
    public BrowseResult browse(String id, int fBrowseMetadata, String filter,
            int startingIndex, int reeuqstedCount, String sortCriteria) {
        return mDlnaDMP.dlnaBrowse(id, fBrowseMetadata, filter, startingIndex,
                reeuqstedCount, sortCriteria);
    }

    public BrowseResult search(String id, String searchCriteria, String filter,
            int startingIndex, int requestedCount, String sortCriteria) {
        return mDlnaDMP.dlnaSearch(id, searchCriteria, filter, startingIndex,
                requestedCount, sortCriteria);
    }

    /**
     * isDMS and deviceIndex together pick the device; getStateVariables, getActions and
     * getServices take the same pair, plus a service index where needed.
     */
    public DeviceMetadata getDeviceMetadata(boolean isDMS, int deviceIndex) {
        return mDlnaDMP.dlnaGetDeviceMetadata(isDMS, deviceIndex);
    }

    public StateVariables getStateVariables(boolean isDMS, int deviceIndex,
            int reqServiceIndex) {
        return mDlnaDMP.dlnaGetStateVariables(isDMS, deviceIndex,
                reqServiceIndex);
    }

    public String[] getActions(boolean isDMS, int deviceIndex, int serviceIndex) {
        return mDlnaDMP.dlnaGetActions(isDMS, deviceIndex, serviceIndex);
    }

    public String[] getServices(boolean isDMS, int deviceIndex) {
        return mDlnaDMP.dlnaGetServices(isDMS, deviceIndex);
    }

    public int getLastError() {
        return mDlnaDMP.dlnaGetLastError();
    }

    public String getLastErrorMsg() {
        return mDlnaDMP.dlnaGetLastErrorMsg();
    }

    /* DMPSDK API up to here */

    /* DMC API From here */

    /*
     * AVTransport methods
     */

    public int setAVTransportURI(String udn, int instanceID,
            String currentURI, String currentURIMetaData) {
        // The lock is held for the whole native call, so a slow renderer blocks every other DMC
        // call made through this class until it returns.
        synchronized (sLock) {
            return mDlnaDMC.dlnadmcSetAVTransportURI(udn, instanceID,
                    currentURI, currentURIMetaData);
        }
    }

    public int setNextAVTransportURI(String udn, int instanceID,
            String nextURI, String nextURIMetaData) {
        synchronized (sLock) {
            return mDlnaDMC.dlnadmcSetNextAVTransportURI(udn, instanceID,
                    nextURI, nextURIMetaData);
        }
    }

    public MediaInfo getMediaInfo(String udn, int instanceID) {
        synchronized (sLock) {
            return mDlnaDMC.dlnadmcGetMediaInfo(udn, instanceID);
        }
    }

    public TransportInfo getTransportInfo(String udn, int instanceID) {
        synchronized (sLock) {
            return mDlnaDMC.dlnadmcGetTransportInfo(udn, instanceID);
        }
    }

    public PositionInfo getPositionInfo(String udn, int instanceID) {
        synchronized (sLock) {
            return mDlnaDMC.dlnadmcGetPositionInfo(udn, instanceID);
        }
    }

    public DmrDeviceCapabilities getDeviceCapabilities(String udn,
            int instanceID) {
        synchronized (sLock) {
            return mDlnaDMC.dlnadmcGetDeviceCapabilities(udn, instanceID);
        }
    }

    public TransportSettings getTransportSettings(String udn, int instanceID) {
        synchronized (sLock) {
            return mDlnaDMC.dlnadmcGetTransportSettings(udn, instanceID);
        }
    }

    public int stop(String udn, int instanceID) {
        synchronized (sLock) {
            return mDlnaDMC.dlnadmcStop(udn, instanceID);
        }
    }

    public int play(String udn, int instanceID, String speed) {
        synchronized (sLock) {
            return mDlnaDMC.dlnadmcPlay(udn, instanceID, speed);
        }
    }

    public int pause(String udn, int instanceID) {
        synchronized (sLock) {
            return mDlnaDMC.dlnadmcPause(udn, instanceID);
        }
    }

    /**
     * unit takes one of DlnaDmcJni's SEEK_UNIT_* codes, and target is the position string written
     * for that unit.
     */
    public int seek(String udn, int instanceID, int unit, String target) {
        synchronized (sLock) {
            return mDlnaDMC.dlnadmcSeek(udn, instanceID, unit, target);
        }
    }

    public int next(String udn, int instanceID) {
        synchronized (sLock) {
            return mDlnaDMC.dlnadmcNext(udn, instanceID);
        }
    }

    public int previous(String udn, int instanceID) {
        synchronized (sLock) {
            return mDlnaDMC.dlnadmcPrevious(udn, instanceID);
        }
    }

    public int setPlayMode(String udn, int instanceID, String newPlayMode) {
        synchronized (sLock) {
            return mDlnaDMC.dlnadmcSetPlayMode(udn, instanceID, newPlayMode);
        }
    }

    public String[] getCurrentTransportActions(String udn, int instanceID) {
        synchronized (sLock) {
            return mDlnaDMC.dlnadmcGetCurrentTransportActions(udn, instanceID);
        }
    }

    /*
     * ConnectionManager methods
     */

    public ProtocolInfo getProtocolInfo(String udn) {
        synchronized (sLock) {
            return mDlnaDMC.dlnadmcGetProtocolInfo(udn);
        }
    }

    /*
     * RenderingControl methods
     */
    public PresetNameList listPreset(String udn, int instanceID) {
        synchronized (sLock) {
            return mDlnaDMC.dlnadmcRcListPreset(udn, instanceID);
        }
    }

    public int selectPreset(String udn, int instanceID, String presetName) {
        synchronized (sLock) {
            return mDlnaDMC.dlnadmcRcSelectPreset(udn, instanceID, presetName);
        }
    }

    public int getVolume(String udn, int instanceID, String channel) {
        synchronized (sLock) {
            return mDlnaDMC.dlnadmcRcGetVolume(udn, instanceID, channel);
        }
    }

    public int setVolume(String udn, int instanceID, String channel,
            int desiredVolume) {
        synchronized (sLock) {
            return mDlnaDMC.dlnadmcRcSetVolume(udn, instanceID, channel,
                    desiredVolume);
        }
    }

    public int getVolumeDB(String udn, int instanceID, String channel) {
        synchronized (sLock) {
            return mDlnaDMC.dlnadmcRcGetVolumeDB(udn, instanceID, channel);
        }
    }

    public int setVolumeDB(String udn, int instanceID, String channel,
            int desiredVolume) {
        synchronized (sLock) {
            return mDlnaDMC.dlnadmcRcSetVolumeDB(udn, instanceID, channel,
                    desiredVolume);
        }
    }

    public int getMute(String udn, int instanceID, String channel) {
        synchronized (sLock) {
            return mDlnaDMC.dlnadmcRcGetMute(udn, instanceID, channel);
        }
    }

    public int setMute(String udn, int instanceID, String channel, boolean mute) {
        synchronized (sLock) {
            return mDlnaDMC.dlnadmcRcSetMute(udn, instanceID, channel, mute);
        }
    }

    /**
     * inArgumentNames and inArgumentValues are parallel arrays passed on unchanged, under the same
     * lock as the other DMC calls.
     */
    public int callSoapAction(boolean isDMS, String udn, String serviceType,
            String action, String[] inArgumentNames, String[] inArgumentValues) {
        synchronized (sLock) {
            return mDlnaDMC.dlnadmcCallSoapAction(isDMS, udn, serviceType,
                    action, inArgumentNames, inArgumentValues);
        }
    }

    /**
     * These two go to the player (DMP) object and do not take sLock, although they follow the DMC
     * methods.
     */
    public int dlnadmpAddDbAccessCallback(Object callback) {
        return mDlnaDMP.dlnadmpAddDbAccessCallback(callback);
    }

    public void dlnadmpRemoveDbAccessCallback() {
        mDlnaDMP.dlnadmpRemoveDbAccessCallback();
    }

}
