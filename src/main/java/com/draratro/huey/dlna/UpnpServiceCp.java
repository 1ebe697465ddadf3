/*
 * An Android service that runs the UPnP control point for finding media servers and renderers,
 * wrapping the DlnaApi singleton and exposing it to clients through an IUpnpServiceCp binder.
 * onCreate puts the service in the foreground, takes the Wi-Fi multicast lock, registers a
 * database callback and points the native layer at the app's database directory. The first onStart
 * merges intent extras with saved preferences, pushes them into DlnaApi, starts the control point
 * and launches two threads that refresh the server and renderer lists every two seconds while the
 * shared mRunning flag is true. onDestroy clears that flag, stops DlnaApi, joins both threads and
 * then undoes the foreground state and the multicast lock. The static helpers query search and
 * sort capabilities through a Cursor's respond bundle.
 */
package com.draratro.huey.dlna;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * UPnP control point service.
 */
public class UpnpServiceCp extends Service {

    static { /////////////////////////////////////////////////////////////////////////////////////////
        // Looks up the foreground methods by reflection once per class load, so that a missing
        // method leaves a null that setServiceForeground checks instead of failing when it is
        // called.
        try {
            mStartForeground = Service.class.getMethod("startForeground", int.class, Notification.class);
            mStopForeground = Service.class.getMethod("stopForeground", boolean.class);
        } catch (NoSuchMethodException e) {
            // Both are cleared together if either lookup fails, so startForeground is only used
            // when stopForeground is also there to undo it.
            mStartForeground = null;
            mStopForeground = null;
        }

        try {
            // Looked up separately as a fallback, so it is still available when the
            // startForeground/stopForeground pair is not.
            mSetForeground = Service.class.getMethod("setForeground", boolean.class);
        } catch (NoSuchMethodException e) {
            mSetForeground = null;
        }
    }

    // constants ////////////////////////////////////////////////////////////////////////////////////
    private static final int NOTIFICATION_ID_FOREGROUND = 1;

    /**
     * Control point kinds; the value chosen is stored under CONTROL_POINT_TYPE and passed to
     * mDlna.start.
     */
    public static final int DMS_CP = 1;
    public static final int DMR_CP = 2;
    public static final int NOT_START_ANY_CP = 0;

    /**
     * Values for the DEVICE_STATE column of a device row.
     */
    public static final int DEVICE_STATE_UNKNOWN = 0;
    public static final int DEVICE_STATE_ONLINE = 1;
    public static final int DEVICE_STATE_OFFLINE = 2;
    public static final int DEVICE_STATE_DISCONNECTED = 3;
    public static final int DEVICE_STATE_ERROR = 4;

    /**
     * The network interface
     */
    public static final String NETWORK_INTERFACE = ""
            + "network_interface";

    /**
     * Values for the DEVICE_ERROR_CODE column; NONE is -1 so that 0 can stand for a real error
     * code.
     */
    public static final int DEVICE_ERROR_CODE_NONE = -1;
    public static final int DEVICE_ERROR_CODE_CONNECT_ERROR = 0;
    public static final int DEVICE_ERROR_CODE_CONNECT_TIMEOUT = 1;
    public static final int DEVICE_ERROR_CODE_NO_RESPONSE = 2;
    public static final int DEVICE_ERROR_CODE_UNSUPPORTED_DEVICE = 3;
    public static final int DEVICE_ERROR_CODE_UNSUPPORTED_CONTENT = 4;
    public static final int DEVICE_ERROR_CODE_FORBIDDEN = 5;
    public static final int DEVICE_ERROR_CODE_SERVER_ERROR = 6;

    /**
     * Index constants for the four AV services a device may offer.
     */
    public static final int SERVICE_CONTENT_DIRECTORY = 0;
    public static final int SERVICE_CONNECTION_MANAGER  = 1;
    public static final int SERVICE_AV_TRANSPORT = 2;
    public static final int SERVICE_RENDERING_CONTROL = 3;

    /**
     * Bundle key for the row position; getSearchCapabilities and getSortCapabilities use the same
     * literal "cursorPosition".
     */
    public static final String EXTRAS_CURSOR_POSITION = "cursorPosition";

    /**
     * Provider authority; CONTENT_URI is built from it.
     */
    public static final String AUTHORITY = "com.draratro.huey.dlna.upnp"; //$NON-NLS-1$

    /**
     * Column names for device rows, each value equal to its constant name except
     * X_AV_PHYSICAL_UNIT_INFO; PROJECTION lists them all.
     */
    public static final String LOCATION = "LOCATION"; //$NON-NLS-1$
    public static final String HOST = "HOST"; //$NON-NLS-1$
    public static final String MAC_ADDRESS = "MAC_ADDRESS"; //$NON-NLS-1$
    public static final String DEVICE_TYPE = "DEVICE_TYPE"; //$NON-NLS-1$
    public static final String SERVICE_TYPE = "SERVICE_TYPE"; //$NON-NLS-1$
    public static final String FRIENDLY_NAME = "FRIENDLY_NAME"; //$NON-NLS-1$
    public static final String MANUFACTURER = "MANUFACTURER"; //$NON-NLS-1$
    public static final String MANUFACTURER_URL = "MANUFACTURER_URL"; //$NON-NLS-1$
    public static final String MODEL_DESCRIPTION = "MODEL_DESCRIPTION"; //$NON-NLS-1$
    public static final String MODEL_NAME = "MODEL_NAME"; //$NON-NLS-1$
    public static final String MODEL_NUMBER = "MODEL_NUMBER"; //$NON-NLS-1$
    public static final String MODEL_URL = "MODEL_URL"; //$NON-NLS-1$
    public static final String SERIAL_NUMBER = "SERIAL_NUMBER"; //$NON-NLS-1$
    public static final String UDN = "UDN"; //$NON-NLS-1$
    public static final String UPC = "UPC"; //$NON-NLS-1$
    public static final String X_DLNADOC = "X_DLNADOC"; //$NON-NLS-1$
    public static final String X_DLNACAP = "X_DLNACAP"; //$NON-NLS-1$
    public static final String ICONLIST = "ICONLIST"; //$NON-NLS-1$
    public static final String X_AV_PHYSICAL_UNIT_INFO = "X_AV_PHYSIAL_UNIT_INFO"; //$NON-NLS-1$
    public static final String X_AV_SERVER_INFO = "X_AV_SERVER_INFO"; //$NON-NLS-1$
    public static final String STANDARD_CDS = "STANDARD_CDS"; //$NON-NLS-1$
    public static final String VIDEO_ROOT = "VIDEO_ROOT"; //$NON-NLS-1$
    public static final String MUSIC_ROOT = "MUSIC_ROOT"; //$NON-NLS-1$
    public static final String PHOTO_ROOT = "PHOTO_ROOT"; //$NON-NLS-1$
    public static final String MAX_BGMCOUNT = "MAX_BGMCOUNT"; //$NON-NLS-1$
    public static final String STANDARD_DMR = "STANDARD_DMR"; //$NON-NLS-1$
    public static final String DEVICE_STATE  = "DEVICE_STATE"; //$NON-NLS-1$
    public static final String DEVICE_ERROR_CODE  = "DEVICE_ERROR_CODE"; //$NON-NLS-1$


    /**
     * Column order for device queries; code that reads columns by index depends on this order, so
     * new columns belong at the end.
     */
    public static final String[] PROJECTION = new String[] {
        LOCATION,
        HOST,
        MAC_ADDRESS,
        DEVICE_TYPE,
        SERVICE_TYPE,
        FRIENDLY_NAME,
        MANUFACTURER,
        MANUFACTURER_URL,
        MODEL_DESCRIPTION,
        MODEL_NAME,
        MODEL_NUMBER,
        MODEL_URL,
        SERIAL_NUMBER,
        UDN,
        UPC,
        X_DLNADOC,
        X_DLNACAP,
        ICONLIST,
        X_AV_PHYSICAL_UNIT_INFO,
        X_AV_SERVER_INFO,
        STANDARD_CDS,
        VIDEO_ROOT,
        MUSIC_ROOT,
        PHOTO_ROOT,
        MAX_BGMCOUNT,
        STANDARD_DMR,
        DEVICE_STATE,
        DEVICE_ERROR_CODE
    };

    /**
     * Device type names for media servers and renderers.
     */
    public static final String MEDIA_SERVER = "MediaServer"; //$NON-NLS-1$
    public static final String MEDIA_RENDERER = "MediaRenderer"; //$NON-NLS-1$

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"); //$NON-NLS-1$ //$NON-NLS-2$


    /**
     * Request keys sent in a Cursor respond bundle; the reply is read back under the same key.
     */
    public static final String RESPOND_CLEAR_CDS_CACHE_ALL = "ClearCdsCacheAll";
    public static final String RESPOND_CLEAR_CDS_CACHE_OTHERS = "ClearCdsCacheOthers";
    public static final String RESPOND_CLEAR_CDS_CACHE_UDN = "ClearCdsCacheUdn";
    public static final String RESPOND_SET_CDS_CACHE_EXPIRE_DAYS = "SetCdsCacheExpireDays";

    /**
     * Query keys whose answers come back in the reply bundle under the same key, as
     * getSearchCapabilities and getSortCapabilities show.
     */
    public static final String RESPOND_GET_SERVICE_STATE_VARIABLES = "GetServiceStateVariables";
    public static final String RESPOND_GET_SYSTEM_UPDATE_ID = "GetSystemUpdateID";
    public static final String RESPOND_GET_ACTIONS = "GetActions";
    public static final String RESPOND_GET_SERVICES = "GetServices";
    public static final String RESPOND_GET_SEARCH_CAPABILITIES = "GetSearchCapabilities";
    public static final String RESPOND_GET_SORT_CAPABILITIES = "GetSortCapabilities";
    /**
     * Value: the UDN of a known server or renderer. The reply holds that device's ProtocolInfo
     * (Parcelable) under the same key, or nothing when the device gave none.
     */
    public static final String RESPOND_GET_PROTOCOL_INFO = "GetProtocolInfo";

    /**
     * Request keys for M-Search and control point control; the reply carries them back under the
     * same key.
     */
    public static final String RESPOND_MSEARCH_TIMEOUT = "M-Search Timeout";
    public static final String RESPOND_MSEARCH_UDN = "M-Search with UDN";

    public static final String RESPOND_IOCTL_CONTROL_POINT = "Ioctl ControlPoint";
    public static final String RESPOND_IOCTL_GET_CONTROL_POINT_STATUS = "Ioctl GetControlPointStatus";

    /**
     * Keys used both as intent extras and as SharedPreferences keys in getParameters;
     * MASK_/UNMASK_OFFLINE_DEVICE are the two values DEVICE_LISTUP_MODE accepts.
     */
    public static final String DEVICE_LISTUP_MODE         = "DEVICE_LISTUP_MODE";
    public static final String MASK_OFFLINE_DEVICE   = "MASK_OFFLINE_DEVICE";
    public static final String UNMASK_OFFLINE_DEVICE = "UNMASK_OFFLINE_DEVICE";
    public static final String CONTROL_POINT_TYPE             = "control_point_type";
    public static final String XAV_CLIENT_INFO_AV    = "xav_client_info_av";
    public static final String XAV_CLIENT_INFO_HN    = "xav_client_info_hn";
    public static final String XAV_CLIENT_INFO_CN    = "xav_client_info_cn";
    public static final String XAV_CLIENT_INFO_MN    = "xav_client_info_mn";
    public static final String XAV_CLIENT_INFO_MV    = "xav_client_info_mv";
    public static final String EVENT_PORT_DMS_CP     = "event_port_dms_cp";
    public static final String EVENT_PORT_DMR_CP     = "event_port_dmr_cp";
    public static final String SOAP_NUM              = "soap_num";
    public static final String REFRESH_DEVICE_LIST   = "refresh_device_list";
    public static final String INITIAL_MSEARCH_TIME  = "initial_msearch_time";

    /**
     * Defaults used until a saved preference or an intent extra replaces them; getParameters
     * passes the current field values as the fallback defaults.
     */
    private static final int DEFAULT_CONTROL_POINT_TYPE = 3;
    private static final String DEFAULT_XAV_CLIENT_INFO_AV = "5.0";
    private static final String DEFAULT_XAV_CLIENT_INFO_HN = null;
    private static final String DEFAULT_XAV_CLIENT_INFO_CN = "Example Vendor";
    private static final String DEFAULT_XAV_CLIENT_INFO_MN = "Huey";
    private static final String DEFAULT_XAV_CLIENT_INFO_MV = "1.0";
    private static final String DEFAULT_NETWORK_INTERFACE = "tiwlan0";
    private static final int DEFAULT_EVENT_PORT_DMS_CP = 5000;
    private static final int DEFAULT_EVENT_PORT_DMR_CP = 5001;
    private static final int DEFAULT_SOAP_NUM = 8;
    private static final int DEFAULT_INITIAL_MSEARCH_TIME = 2;

    /**
     * Control point command codes, each a single distinct bit.
     */
    public static final int IOCTL_START_CONTROL_POINT = 0x4000;
    public static final int IOCTL_STOP_CONTROL_POINT = 0x8000;

    // static data //////////////////////////////////////////////////////////////////////////////////
    private static final Object mLock = new Object();
    /**
     * Set by the static initializer; null means the method does not exist on this platform.
     */
    private static Method mStartForeground;
    private static Method mStopForeground;
    private static Method mSetForeground;

    // data /////////////////////////////////////////////////////////////////////////////////////////
    private DlnaApi mDlna;
    /**
     * Guards against a second start and keeps both refresh loops running; it is cleared by
     * onDestroy or by an interrupt inside either loop.
     */
    private boolean mRunning;
    /**
     * Kept in a field so that the callback object registered with DlnaApi in onCreate stays
     * referenced by the service.
     */
    private DbAccessCallback mDbAccessCallback;
    private WifiManager mWifiMgr;
    /**
     * Created lazily by wifiLock and reused, so every acquire and release acts on the same lock.
     */
    private WifiManager.MulticastLock mMulticastLock;
    /**
     * Refresh threads started by onStart and joined by onDestroy.
     */
    private Thread mDmsThread;
    private Thread mDmrThread;

    /**
     * Live settings; each starts from its default, can be replaced by saved preferences or intent
     * extras in getParameters, and is pushed to DlnaApi in onStart.
     */
    private boolean bMaskOfflineDevice = true;
    private int controlPointType = DEFAULT_CONTROL_POINT_TYPE;
    private String av = DEFAULT_XAV_CLIENT_INFO_AV;
    private String hn = DEFAULT_XAV_CLIENT_INFO_HN;
    private String cn = DEFAULT_XAV_CLIENT_INFO_CN;
    private String mn = DEFAULT_XAV_CLIENT_INFO_MN;
    private String mv = DEFAULT_XAV_CLIENT_INFO_MV;
    private String ifName = DEFAULT_NETWORK_INTERFACE;
    private int port_dms_cp = DEFAULT_EVENT_PORT_DMS_CP;
    private int port_dmr_cp = DEFAULT_EVENT_PORT_DMR_CP;
    private int soapNum = DEFAULT_SOAP_NUM;
    private int initialMsearchTime = DEFAULT_INITIAL_MSEARCH_TIME;
    /**
     * Opened in onCreate under the class's simple name; both getParameters overloads depend on it.
     */
    private SharedPreferences mPrefs;

    // methods //////////////////////////////////////////////////////////////////////////////////////
    private void wifiLock(boolean state) {
        // Obtained on first call so that both onCreate and the binder's setWifiMulticastLock can
        // reach it.
        if (mWifiMgr == null) {
            mWifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        }
        if ((mMulticastLock == null) && (mWifiMgr != null)) {
            mMulticastLock = mWifiMgr.createMulticastLock(UpnpServiceCp.class.getSimpleName());
        }
        // A MulticastLock is reference-counted by default, so the isHeld checks keep the count at
        // most one: repeated acquires need only one release, and a release with nothing held is
        // skipped.
        if (mMulticastLock != null) {
            if (state) {
                if (!mMulticastLock.isHeld()) {
                    mMulticastLock.acquire();
                }
            } else {
                if (mMulticastLock.isHeld()) {
                    mMulticastLock.release();
                }
            }
        }
    }

    /**
     * Every client gets the same binder object, which forwards calls to mDlna.
     */
    @Override
    public final IBinder onBind(final Intent intent) {
        return mBinder;
    }

    /**
     * Enters or leaves the foreground through whichever reflected method exists, preferring
     * startForeground/stopForeground over setForeground; any failure in the invoked call is
     * swallowed.
     */
    private void setServiceForeground(final boolean isForeground) {
        if (isForeground) {
            if (mStartForeground != null ) {
                try {
                    // Shows an empty Notification under NOTIFICATION_ID_FOREGROUND (1).
                    mStartForeground.invoke(this, NOTIFICATION_ID_FOREGROUND,
                            new Notification());
                } catch (Exception e) {

                }
            } else if (mSetForeground != null) {
                try {
                    mSetForeground.invoke(this, true);
                } catch (Exception e){

                }
            }
        } else {
            if (mStopForeground != null) {
                try {
                    // The true argument also removes the notification shown by startForeground.
                    mStopForeground.invoke(this, true);
                }  catch (Exception e) {

                }
            } else if (mSetForeground != null) {
                try {
                    mSetForeground.invoke(this, false);
                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    public final void onCreate() {
        // Holds the static lock so that creation cannot overlap onStart or onDestroy of another
        // instance.
        synchronized (mLock) {
            Log.v("UpnpServiceCp", "onCreate");

            // Cleared here so that the first onStart does the full start-up.
            mRunning = false;

            // run in the foreground
            setServiceForeground(true);

            // acquire multicast lock
            wifiLock(true);

            // initialize
            mDlna = DlnaApi.getInstance();
            // The callback is registered before the database path is set, so DlnaApi has both
            // before onStart calls start.
            mDbAccessCallback = new DbAccessCallback();
            mDlna.dlnadmpAddDbAccessCallback(mDbAccessCallback);
            // getDatabasePath of any name gives a file inside the app's database directory, so its
            // parent is that directory itself.
            String db_path = getDatabasePath("_").getParent();
            mDlna.setDbPath(db_path);
            // Must be set before onStart, because both getParameters overloads read or edit
            // mPrefs.
            mPrefs = getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
        }
    }

    /**
     * Loads every setting from preferences, using the current field values as defaults, so missing
     * keys leave the fields unchanged.
     */
    private void getParameters() {
        bMaskOfflineDevice = mPrefs.getBoolean(DEVICE_LISTUP_MODE, bMaskOfflineDevice);
        controlPointType = mPrefs.getInt(CONTROL_POINT_TYPE, controlPointType);
        ifName = mPrefs.getString(NETWORK_INTERFACE, ifName);
        av = mPrefs.getString(XAV_CLIENT_INFO_AV, av);
        hn = mPrefs.getString(XAV_CLIENT_INFO_HN, hn);
        cn = mPrefs.getString(XAV_CLIENT_INFO_CN, cn);
        mn = mPrefs.getString(XAV_CLIENT_INFO_MN, mn);
        mv = mPrefs.getString(XAV_CLIENT_INFO_MV, mv);
        port_dms_cp = mPrefs.getInt(EVENT_PORT_DMS_CP, port_dms_cp);
        port_dmr_cp = mPrefs.getInt(EVENT_PORT_DMR_CP, port_dmr_cp);
        soapNum = mPrefs.getInt(SOAP_NUM, soapNum);
        initialMsearchTime = mPrefs.getInt(INITIAL_MSEARCH_TIME, initialMsearchTime);
    }

    /**
     * With no intent, settings come from preferences; with an intent that has extras, the extras
     * override the fields and are saved back; with an intent without extras, the fields keep their
     * current values and preferences are not read.
     */
    private void getParameters(Intent intent) {
        if (intent == null) {
            getParameters();
        } else {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                SharedPreferences.Editor editor = mPrefs.edit();
                
                // Only the two known values change the mode; any other string leaves
                // bMaskOfflineDevice as it was.
                String s = bundle.getString(DEVICE_LISTUP_MODE);
                if (s != null) {
                    if (s.contentEquals(MASK_OFFLINE_DEVICE)) {
                        bMaskOfflineDevice = true;
                    } else if (s.contentEquals(UNMASK_OFFLINE_DEVICE)) {
                        bMaskOfflineDevice = false;
                    }
                }
                // Written even when the extra is missing, so the saved mode always matches the
                // field.
                editor.putBoolean(DEVICE_LISTUP_MODE, bMaskOfflineDevice);
                
                // 0 is a valid type, so a missing extra must not count as one
                int i = bundle.getInt(CONTROL_POINT_TYPE, -1);
                if (i >= 0) {
                    controlPointType = i;
                    editor.putInt(CONTROL_POINT_TYPE, controlPointType);
                }
                
                // String extras replace a setting only when present, since getString returns null
                // for a missing key.
                s = bundle.getString(NETWORK_INTERFACE);
                if (s != null) {
                    ifName = s;
                    editor.putString(NETWORK_INTERFACE, ifName);
                }
                
                s = bundle.getString(XAV_CLIENT_INFO_AV);
                if (s != null) {
                    av = s;
                    editor.putString(XAV_CLIENT_INFO_AV, av);
                }
                
                s = bundle.getString(XAV_CLIENT_INFO_HN);
                if (s != null) {
                    hn = s;
                    editor.putString(XAV_CLIENT_INFO_HN, hn);
                }
                
                s = bundle.getString(XAV_CLIENT_INFO_CN);
                if (s != null) {
                    cn = s;
                    editor.putString(XAV_CLIENT_INFO_CN, cn);
                }
                
                s = bundle.getString(XAV_CLIENT_INFO_MN);
                if (s != null) {
                    mn = s;
                    editor.putString(XAV_CLIENT_INFO_MN, mn);
                }
                
                s = bundle.getString(XAV_CLIENT_INFO_MV);
                if (s != null) {
                    mv = s;
                    editor.putString(XAV_CLIENT_INFO_MV, mv);
                }
                
                // getInt returns 0 for a missing key, so only positive values count; for example
                // an extra of 6000 sets port_dms_cp and saves it, while an absent extra keeps 5000
                // or the earlier value.
                i = bundle.getInt(EVENT_PORT_DMS_CP);
                if (i > 0) {
                    port_dms_cp = i;
                    editor.putInt(EVENT_PORT_DMS_CP, port_dms_cp);
                }
                
                i = bundle.getInt(EVENT_PORT_DMR_CP);
                if (i > 0) {
                    port_dmr_cp = i;
                    editor.putInt(EVENT_PORT_DMR_CP, port_dmr_cp);
                }
                
                i = bundle.getInt(SOAP_NUM);
                if (i > 0) {
                    soapNum = i;
                    editor.putInt(SOAP_NUM, soapNum);
                }
                
                i = bundle.getInt(INITIAL_MSEARCH_TIME);
                if (i > 0) {
                    initialMsearchTime = i;
                    editor.putInt(INITIAL_MSEARCH_TIME, initialMsearchTime);
                }
                
                // All changes made above are saved in one synchronous commit before onStart uses
                // the values.
                editor.commit();
            }
        }
    }

    /**
     * Android calls this for each startService; only the first call after creation configures and
     * starts the control point.
     */
    @Override
    public final void onStart(final Intent intent, final int startId) {
        synchronized (mLock) {
            Log.v("UpnpServiceCp", "onStart");

            if (!mRunning) {
                // get parameters
                getParameters(intent);

                // Set before the threads start, because each refresh loop exits at once if it sees
                // mRunning false.
                mRunning = true;

                // set parameters
                mDlna.setProperty(DEVICE_LISTUP_MODE, bMaskOfflineDevice ? MASK_OFFLINE_DEVICE : UNMASK_OFFLINE_DEVICE);
                // Settings are pushed into DlnaApi before start so the control point begins with
                // them.
                mDlna.setXAvClientInfo(av, hn, cn, mn, mv);
                mDlna.setNwInterface(ifName);
                mDlna.setSoapNum(soapNum);
                mDlna.setEventPort(port_dms_cp, port_dmr_cp);

                // start control point service
                mDlna.start(controlPointType);

                // start DMS update thread
                mDmsThread = new Thread(null, mDmsTask, "DmsService");
                // Each thread sleeps two seconds and then asks DlnaApi to refresh its device list,
                // looping until mRunning is cleared.
                mDmsThread.start();

                // start DMR update thread
                mDmrThread = new Thread(null, mDmrTask, "DmrService");
                mDmrThread.start();
            } else {
                // Later starts only log a REFRESH_DEVICE_LIST extra; no refresh is done on this
                // path.
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String s = bundle.getString(REFRESH_DEVICE_LIST);
                    if (s != null) {
                        Log.e("UpnpServiceCp", "NEVERREACHED: RefreshDeviceList(" + s + ")");
                    }
                }
            }
        }
    }

    /**
     * Shuts down in the reverse order of start-up, under the same static lock as onCreate and
     * onStart.
     */
    @Override
    public final void onDestroy() {
        synchronized (mLock) {
            Log.v("UpnpServiceCp", "onDestroy...");

            // Cleared first so both refresh loops stop before they can call mDlna again.
            mRunning = false;

            // stop control point service
            mDlna.stop();

            // stop DMS thread
            if (mDmsThread != null && mDmsThread.isAlive()) {
                // Interrupting wakes the thread from its sleep, and join waits until its last
                // update call returns; an interrupt of this thread during join only ends the wait.
                mDmsThread.interrupt();
                try {
                    mDmsThread.join();
                } catch (InterruptedException e) {

                }
            }
            mDmsThread = null;
            if (mDmrThread != null && mDmrThread.isAlive()) {
                mDmrThread.interrupt();
                try {
                    mDmrThread.join();
                } catch (InterruptedException e) {

                }
            }
            mDmrThread = null;

            // unset foreground state
            setServiceForeground(false);

            // release multicast lock
            wifiLock(false);

            // Called once the threads are gone and the foreground state and multicast lock are
            // released.
            super.onDestroy();
            Log.v("UpnpServiceCp", "onDestroy...done");
        }
    }

    // data /////////////////////////////////////////////////////////////////////////////////////////
    private Runnable mDmsTask = new Runnable() {
        // Each pass sleeps once for 2000 ms and then refreshes the server list, so updates arrive
        // about every two seconds plus the time of the update.
        public void run() {
            Log.v("UpnpServiceCp", "run");

            while (mRunning) {

                // sleep for two seconds
                for (int i = 0; mRunning && i < 1; i++) {
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        // Clearing the shared flag here also ends the renderer loop, so an
                        // interrupt of either thread stops both.
                        mRunning = false;
                        break;
                    }
                }

                // update DMS's list
                if (mRunning) {
                    // Checked again after the sleep so no update starts once onDestroy has cleared
                    // the flag.
                    mDlna.updateDmsList();
                }
            }
        }
    };

    /**
     * Same two-second loop as mDmsTask, but refreshes the renderer list through updateDmrList.
     */
    private Runnable mDmrTask = new Runnable() {
        public void run() {
            while (mRunning) {

                // sleep for two seconds
                for (int i = 0; mRunning && i < 1; i++) {
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        mRunning = false;
                        break;
                    }
                }

                // update DMR's list
                if (mRunning) {
                    mDlna.updateDmrList();
                }
            }
        }
    };
    /**
     * Binder calls arrive on binder threads and go to mDlna without taking mLock.
     */
    private final IUpnpServiceCp.Stub mBinder = new IUpnpServiceCp.Stub() {

        public void setNwInterface(String ifName) {
            mDlna.setNwInterface(ifName);
        }

        // Each refresh runs on a new thread so the binder call returns at once, while the search
        // of timeInSecond seconds runs in the background.
        public void refreshDmsList(final int timeInSecond, final String searchTarget) {
            new Thread() {
                @Override
                public void run() {
                    mDlna.refreshDmsList(timeInSecond, searchTarget);
                }
            }.start();
        }

        public void refreshDmrList(final int timeInSecond, final String searchTarget) {
            new Thread() {
                @Override
                public void run() {
                    mDlna.refreshDmrList(timeInSecond, searchTarget);
                }
            }.start();
        }

        public void clearAndRefreshDmsList(final int timeInSecond, final String searchTarget) {
            new Thread() {
                @Override
                public void run() {
                    mDlna.clearAndRefreshDmsList(timeInSecond, searchTarget);
                }
            }.start();
        }

        public void clearAndRefreshDmrList(final int timeInSecond, final String searchTarget) {
            new Thread() {
                @Override
                public void run() {
                    mDlna.clearAndRefreshDmrList(timeInSecond, searchTarget);
                }
            }.start();
        }

        // Error code and message from DlnaApi's last failed operation.
        public int getLastError() {
            return mDlna.getLastError();
        }

        public String getLastErrorMsg() {
            return mDlna.getLastErrorMsg();
        }

        public int setAVTransportURI(String udn, int nInstanceID,
                String currentURI, String currentURIMetaData) {
            return mDlna.setAVTransportURI(udn, nInstanceID,
                    currentURI, currentURIMetaData);
        }

        public int setNextAVTransportURI(String udn, int nInstanceID,
                String nextURI, String nextURIMetaData) {
            return mDlna.setNextAVTransportURI(udn, nInstanceID,
                    nextURI, nextURIMetaData);
        }

        // Structured results are returned as byte arrays from toByteArray so they can cross the
        // binder; a null result from DlnaApi gives null.
        public byte[] getMediaInfo(String udn, int nInstanceID) {
            MediaInfo outMediaInfo = mDlna.getMediaInfo(udn, nInstanceID);
            return outMediaInfo == null ? null : outMediaInfo.toByteArray();
        }

        public byte[] getTransportInfo(String udn, int nInstanceID) {
            TransportInfo outTransportInfo = mDlna.getTransportInfo(udn, nInstanceID);
            return outTransportInfo == null ? null : outTransportInfo.toByteArray();
        }

        public byte[] getPositionInfo(String udn, int nInstanceID) {
            PositionInfo outPositionInfo = mDlna.getPositionInfo(udn, nInstanceID);
            return outPositionInfo == null ? null : outPositionInfo.toByteArray();
        }

        public byte[] getDeviceCapabilities(String udn, int nInstanceID) {
            DmrDeviceCapabilities outDeviceCaps = mDlna.getDeviceCapabilities(udn, nInstanceID);
            return outDeviceCaps == null ? null : outDeviceCaps.toByteArray();
        }

        public byte[] getTransportSettings(String udn, int nInstanceID) {
            TransportSettings outTransportSettings = mDlna.getTransportSettings(udn, nInstanceID);
            return outTransportSettings == null ? null : outTransportSettings.toByteArray();
        }

        public int stop(String udn, int nInstanceID) {
            return mDlna.stop(udn, nInstanceID);
        }

        public int play(String udn, int nInstanceID, String speed) {
            return mDlna.play(udn, nInstanceID,
                    speed);
        }

        public int pause(String udn, int nInstanceID) {
            return mDlna.pause(udn, nInstanceID);
        }

        public int seek(String udn, int nInstanceID, int unit, String target) {
            return mDlna.seek(udn, nInstanceID, unit, target);
        }

        public int next(String udn, int nInstanceID) {
            return mDlna.next(udn, nInstanceID);
        }

        public int previous(String udn, int nInstanceID) {
            return mDlna.previous(udn, nInstanceID);
        }

        public int setPlayMode(String udn, int nInstanceID, String playMode) {
            return mDlna.setPlayMode(udn, nInstanceID, playMode);
        }

        public String[] getCurrentTransportActions(String udn, int nInstanceID) {
            return mDlna.getCurrentTransportActions(udn, nInstanceID);
        }

        // Same pattern for the renderer's protocol info: null when DlnaApi has none.
        public byte[] getProtocolInfo(String udn) {
            ProtocolInfo outProtocolInfo = mDlna.getProtocolInfo(udn);
            return outProtocolInfo == null ? null : outProtocolInfo.toByteArray();
        }

        public byte[] listPreset(String udn, int nInstanceID) {
            PresetNameList outPresetNameList = mDlna.listPreset(udn, nInstanceID);
            return outPresetNameList == null ? null : outPresetNameList.toByteArray();
        }

        public int selectPreset(String udn, int nInstanceID, String preset) {
            return mDlna.selectPreset(udn, nInstanceID, preset);
        }

        public int getVolume(String udn, int nInstanceID, String channel) {
            return mDlna.getVolume(udn, nInstanceID, channel);
        }

        public int setVolume(String udn, int nInstanceID, String channel, int dv) {
            return mDlna.setVolume(udn, nInstanceID, channel, dv);
        }

        public int getVolumeDB(String udn, int nInstanceID, String channel) {
            return mDlna.getVolumeDB(udn, nInstanceID, channel);
        }

        public int setVolumeDB(String udn, int nInstanceID, String channel, int v) {
            return mDlna.setVolumeDB(udn, nInstanceID, channel, v);
        }

        public int getMute(String udn, int nInstanceID, String channel) {
            return mDlna.getMute(udn, nInstanceID, channel);
        }

        public int setMute(String udn, int nInstanceID, String channel, boolean desiredMute) {
            return mDlna.setMute(udn, nInstanceID, channel, desiredMute);
        }

        // Passes a generic SOAP action through; dmsMode selects server or renderer, and
        // resultArray is filled by DlnaApi.
        public int callSoapAction(boolean dmsMode, String udn, String serviceType, String action, String[] sendArgs, String[] resultArray) {
            return mDlna.callSoapAction(dmsMode, udn, serviceType, action, sendArgs, resultArray);
        }

        // Lets a client take or release the same multicast lock the service holds from onCreate.
        public void setWifiMulticastLock(boolean lockState) {
            wifiLock(lockState);
        }

        // Returns DlnaApi's result code for setting a named property.
        public int setProperty(String type, String data) {
            return mDlna.setProperty(type, data);
        }
    };

    /**
     * Asks the cursor's provider for the search capabilities of the device at the cursor's current
     * row.
     */
    public static String[] getSearchCapabilities(Cursor cursor) {
        Bundle queries = new Bundle();
        queries.putInt("cursorPosition", cursor.getPosition());
        // The key is sent with a null value; only its presence tells the cursor what is being
        // asked.
        queries.putString(RESPOND_GET_SEARCH_CAPABILITIES, null);
        Bundle extras = cursor.respond(queries);
        // Returns null if the reply bundle lacks the key, for example when the cursor does not
        // handle respond and returns an empty bundle.
        return extras.getStringArray(RESPOND_GET_SEARCH_CAPABILITIES);
    }

    /**
     * Same query as getSearchCapabilities, but for the sort capabilities of the device at the
     * current row.
     */
    public static String[] getSortCapabilities(Cursor cursor) {
        Bundle queries = new Bundle();
        queries.putInt("cursorPosition", cursor.getPosition());
        queries.putString(RESPOND_GET_SORT_CAPABILITIES, null);
        Bundle extras = cursor.respond(queries);
        return extras.getStringArray(RESPOND_GET_SORT_CAPABILITIES);
    }
}
