/*
 * Runs an Android service that configures a shared IrccipApi instance, drives it, and exposes it
 * to clients through an IIrccipService binder. Each start intent first writes its extras to
 * private SharedPreferences; onStart then reads the stored values back, applies them, calls init
 * and, if auto start is set, calls the binder's start. That start launches two background loops
 * that share static state: one polls updateStatus about once a second and broadcasts the status
 * text, and the other calls accessCheckSync over and over. The API itself is started and stopped
 * on short-lived threads that hold mLock and also take or release a Wi-Fi multicast lock.
 * onDestroy stops both loops, stops and finalizes the API, and takes the service out of the
 * foreground.
 */
package com.draratro.huey.dlna;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * IrccipService class is the subclass of android.app.Service.
 * This class provides Service API and manages IrccipApi class.
 */
public class IrccipService extends Service {
    public static final String TAG = "Huey"; // log label

    /** Intent extra parameter key: Path to the IRCC-IP Plugin library */
    public static final String EXTRA_PLUGIN_SO_PATH = "plugin_so_path";

    /** Intent extra parameter key: Path to the IRCC-IP Plugin Apk file */
    public static final String EXTRA_PLUGIN_APK_PATH = "plugin_apk_path";

    /** Intent extra parameter key: Class Name of the IRCC-IP Plugin */
    public static final String EXTRA_PLUGIN_CLASS_NAME = "plugin_class_name";

    /** Intent extra parameter key: Path to the IRCC-IP Document root */
    public static final String EXTRA_DOCUMENT_ROOT = "document_root";

    /** Intent extra parameter key: UDN base format */
    public static final String EXTRA_UDN_BASE_FORMAT = "udn_base_format";

    /** Intent extra parameter key: hardware MAC address */
    public static final String EXTRA_MAC_ADDRESS = "mac_address";

    /** Intent extra parameter key: network interface name */
    public static final String EXTRA_NETWORK_INTERFACE = "network_interface";

    /** Intent extra parameter key: Friendly name */
    public static final String EXTRA_FRIENDLY_NAME = "friendly_name";

    /** Intent extra parameter key: Registration mode (0 or 1) */
    public static final String EXTRA_REGISTRATION_MODE = "registration_mode";

    /** Intent extra parameter key: whether or not to start the service automatically (boolean) */
    public static final String EXTRA_AUTO_START = "auto_start";

    /** Intent action name to be used for sending broadcast message regarding service status */
    public static final String IRCCIPDEVICE_STATUS_CHANGED_ACTION = "com.draratro.huey.dlna.IRCCIPDEVICE_STATUS_CHANGED";

    /** Intent extra parameter key: IRCC-IP Device status (ERROR, STOPPED, RUNNING) */
    public static final String EXTRA_IRCCIPDEVICE_STATUS = "irccip_status";

    /** IRCC-IP Device status code: ERROR */
    public static final int ERROR = -1;

    /** IRCC-IP Device status code: STOPPED */
    public static final int STOPPED = 1;

    /** IRCC-IP Device status code: RUNNING */
    public static final int RUNNING = 2;

    // internal stuff
    private static final Object mLock = new Object();
    /**
     * Pause before each updateStatus poll, so status broadcasts go out at most about once a
     * second.
     */
    private static final int SLEEP_INTERVAL = 1000; // in msec
    /**
     * Set in onCreate from the IrccipApi singleton. Every binder method and both loop threads use
     * it, so none of them may run before onCreate.
     */
    private static IrccipApi sIrccipApi;
    /**
     * Set by saveExtras and read back from preferences in onStart. PluginUtil reads it through
     * getPluginApkPath, and if it is null, setPluginProperty returns ERROR.
     */
    private static String sPluginApkPath;
    private static String sPluginClassName;

    /**
     * Created in onCreate and handed to each updateStatus call. Its status string is what the
     * polling thread broadcasts.
     */
    private static IrccipStatusCallback sCallback;
    /**
     * The current polling thread. The thread clears this field itself when its loop ends, so
     * start() can tell whether it needs a new one.
     */
    private static IrccipServiceThread sIrccipServiceThread;

    private static IrccipAccessCheckCallback sAccessCheckCallback;
    /**
     * The current access-check thread. It is cleared when its loop ends, but only if the field
     * still points to that thread.
     */
    private static IrccipServiceCheckAccessThread sIrccipServiceCheckAccessThread;

    private static final int NOTIFICATION_ID_FOREGROUND = 1;
    /**
     * Method handles found by reflection in onCreate. Each is null when the platform's Service
     * lacks that method.
     */
    private Method mStartForeground;
    private Method mStopForeground;
    private static Method mSetForeground;

    private WifiManager mWifiMgr;
    private WifiManager.MulticastLock mMulticastLock;
    private SharedPreferences mPrefs;

    /**
     * Gets the WifiManager and one multicast lock named "IrccipService" the first time they are
     * needed, then acquires the lock when f is true and releases it when f is false. The isHeld
     * checks keep the lock held at most once, so a single release undoes any number of start
     * calls.
     */
    private void wifiLock(boolean f) {
        if (null == mWifiMgr) {
            mWifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
        }
        if (null == mMulticastLock && null != mWifiMgr) {
            mMulticastLock = mWifiMgr.createMulticastLock("IrccipService");
        }
        if (null != mMulticastLock) {
            if (f) {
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
     * Loads the plugin class from the stored APK path and class name through HueyDLL, and keeps it
     * in sPluginClass once a load succeeds.
     */
    private static class PluginUtil {
        private static Class<?> sPluginClass = null;

        /**
         * Returns the cached class if there is one. Otherwise it returns null when the path or
         * class name is missing, or when the load fails. A failed load is not cached, so the next
         * call tries again. Once a class is cached, later changes to the path or class name have
         * no effect.
         */
        private static Class<?> checkClass(Context context) {
            if (null != sPluginClass) {
                return sPluginClass;
            }
            String apkPath = IrccipService.getPluginApkPath();
            if (null == apkPath) {
                return null;
            }
            String className = IrccipService.getPluginClassName();
            if (null == className) {
                return null;
            }
            Class<?> klass = HueyDLL.loadClass(context, apkPath, className);
            if (null != klass) {
                sPluginClass = klass;
                return sPluginClass;
            }
            return null;
        }

        /**
         * Returns ERROR (-1) when no plugin class can be loaded. Otherwise it returns whatever
         * invokeMethod3 gives back from calling "setProperty" with the key and value.
         */
        public static int setPluginProperty(Context context, String key, String value) {
            Class<?> klass = checkClass(context);
            if (null == klass) {
                return ERROR;
            }
            String method = "setProperty";
            return HueyDLL.invokeMethod3(context, klass, method, key, value);
        }
    };

    public static String getPluginApkPath() {
        return sPluginApkPath;
    }

    public static String getPluginClassName() {
        return sPluginClassName;
    }

    /**
     * Calls accessCheckSync again and again while mState is RUNNING. setState(STOPPED) ends the
     * loop only after the current call returns.
     */
    private class IrccipServiceCheckAccessThread extends Thread {
        private volatile int mState;

        @Override
        public void run() {
            // mState starts at 0, which is neither RUNNING nor STOPPED, and becomes RUNNING only
            // when run begins.
            mState = RUNNING;
            while (RUNNING == mState) {
                sIrccipApi.accessCheckSync(getApplicationContext(), sAccessCheckCallback);
            }
            mState = STOPPED;
            // The identity check keeps a newer thread, which start() may have stored after this
            // one stopped, from being wiped out.
            if (sIrccipServiceCheckAccessThread == this) {
                sIrccipServiceCheckAccessThread = null;
            }
        }

        /**
         * Called from <code>IrccipService</code> in order to change its state.
         * @param state You only need to specify STOPPED
         */
        public void setState(int state) {
            mState = state;
        }

        /**
         * Returns the current state. Called from <code>IrccipService</code>.
         * @return state The current state
         */
        public int getCurrentState() {
            return mState;
        }
    }

    /**
     * Thread-like class that handles IRCC-IP Device and Access API states.
     */
    private class IrccipServiceThread extends Thread {
        private volatile int mState;

        @Override
        public void run() {
            mState = RUNNING;
            while (RUNNING == mState) {
                int stat = RUNNING;
                try {
                    // BLOCKING CALL
                    // update and get the status of IRCC-IP Device
                    Thread.sleep(SLEEP_INTERVAL);
                    stat = sIrccipApi.updateStatus(sCallback);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Error occurred: Thread Interrupted");
                    break;
                }

                // broadcast notification about the status of IRCC-IP Device via event
                Intent myIntent = new Intent(IRCCIPDEVICE_STATUS_CHANGED_ACTION);
                // The extra holds the callback's current status as text: ERROR, STOPPED or
                // RUNNING, with STOPPED for any other code. It is not built from stat.
                myIntent.putExtra(EXTRA_IRCCIPDEVICE_STATUS, sCallback.getStatusString());
                sendBroadcast(myIntent);

                // stop() never sets this thread's state. The thread ends here once updateStatus
                // reports STOPPED after the API has been stopped.
                if (STOPPED == stat) {
                    break;
                }
            }
            mState = STOPPED;
            // Unlike the access-check thread, this clears the field without checking that it still
            // points to this thread.
            sIrccipServiceThread = null;
        }

        /**
         * Called from <code>IrccipService</code> in order to change its state.
         * @param state You only need to specify STOPPED
         */
        public void setState(int state) {
            mState = state;
        }

        /**
         * Returns the current state. Called from <code>IrccipService</code>.
         * @return state The current state
         */
        public int getCurrentState() {
            return mState;
        }
    }

    /**
     * Binder implementation. Arguments are checked here, and bad ones throw
     * IllegalArgumentException before the API is reached.
     */
    private final IIrccipService.Stub mBinder = new IIrccipService.Stub() {
        @Override
        public int GetPluginInfo() throws RemoteException {
            return sIrccipApi.getPluginInfo();
        }

        @Override
        public synchronized void start() throws RemoteException {
            int state;

            if (null == sIrccipServiceThread) {
                // start IrccipService
                sIrccipServiceThread = new IrccipServiceThread();
                sIrccipServiceThread.start();
            } else {
                state = sIrccipServiceThread.getCurrentState();
                // start a new IrccipService thread unless it's already running
                if (RUNNING == state) {} else {
                    sIrccipServiceThread = new IrccipServiceThread();
                    sIrccipServiceThread.start();
                }
            }

            if (null == sIrccipServiceCheckAccessThread) {
                sIrccipServiceCheckAccessThread = new IrccipServiceCheckAccessThread();
                sIrccipServiceCheckAccessThread.start();
            } else {
                state = sIrccipServiceCheckAccessThread.getCurrentState();
                // start a new IrccipServiceCheckAccess thread unless it's already running
                if (RUNNING == state) {} else {
                    sIrccipServiceCheckAccessThread = new IrccipServiceCheckAccessThread();
                    sIrccipServiceCheckAccessThread.start();
                }
            }

            // The API starts on its own thread, so the binder call returns without waiting for
            // mLock. onStart calls start() while it holds mLock, and this thread simply waits
            // until onStart releases the lock.
            new Thread() {
                public void run() {
                    synchronized (mLock) {
                        // start Irccip
                        wifiLock(true);
                        sIrccipApi.start();
                    }
                }
            }.start();
        }

        @Override
        public void stop() throws RemoteException {
            new Thread() {
                public void run() {
                    synchronized (mLock) {
                        // stop IrccipApi
                        wifiLock(false);
                        sIrccipApi.stop();
                    }
                }
            }.start();

            if (null != sIrccipServiceCheckAccessThread) {
                // stop IrccipServiceCheckAccess
                sIrccipServiceCheckAccessThread.setState(STOPPED);
            }
        }

        @Override
        public int getStatus() throws RemoteException {
            return sIrccipApi.getStatus();
        }

        @Override
        public String getFN() throws RemoteException {
            return sIrccipApi.getFN();
        }

        @Override
        public int setFN(String friendly_name) throws RemoteException {
            // Rejects null, empty or whitespace-only names, such as "  ".
            if (null == friendly_name || 0 == friendly_name.trim().length()) {
                throw new IllegalArgumentException("Invalid friendlyName");
            }
            return sIrccipApi.setFN(friendly_name);
        }

        @Override
        public String getNwIf() throws RemoteException {
            return sIrccipApi.getNwIf();
        }

        @Override
        public int setNwIf(String interface_name) throws RemoteException {
            if (null == interface_name || 0 == interface_name.trim().length()) {
                throw new IllegalArgumentException("Invalid ifName");
            }
            return sIrccipApi.setNwIf(interface_name);
        }

        @Override
        public int getRegMode() throws RemoteException {
            return sIrccipApi.getRegMode();
        }

        @Override
        public void setRegMode(int reg_mode) throws RemoteException {
            // Only 0 and 1 are accepted, matching the registration mode extra.
            if (0 != reg_mode && 1 != reg_mode) {
                throw new IllegalArgumentException("Invalid regMode");
            }
            sIrccipApi.setRegMode(reg_mode);
        }

        @Override
        public int getClientCount(int dest_regmode) throws RemoteException {
            // The query modes are 0, 1, 2 and 100; any other value throws.
            switch (dest_regmode) {
            case 0:
            case 1:
            case 2:
            case 100:
                break;
            default:
                throw new IllegalArgumentException("Invalid mode");
            }
            return sIrccipApi.getClientCount(dest_regmode);
        }

        @Override
        public ClientInfo getClientInfo(int dest_regmode, int num) throws RemoteException {
            switch (dest_regmode) {
            case 0:
            case 1:
            case 2:
            case 100:
                break;
            default:
                throw new IllegalArgumentException("Invalid mode");
            }
            // The valid num range is 0 to count-1. For example, a count of 3 allows 0, 1 and 2,
            // and 3 throws.
            int count = sIrccipApi.getClientCount(dest_regmode);
            if (0 > num || count <= num) {
                throw new IllegalArgumentException("Index out of range: " + num);
            }
            return sIrccipApi.getClientInfo(dest_regmode, num);
        }

        @Override
        public int addClient(ClientInfo client) throws RemoteException {
            // A null client is handled like a missing MAC address, so getModeFlag below never runs
            // on null.
            String s = null == client ? null : client.getMacAddress();
            if (null == s || 0 == s.trim().length()) {
                throw new IllegalArgumentException("Invalid ClienfInfo: Invalid MAC Address");
            }
            // Clients may carry only mode flags 0 to 2, so the query-only mode 100 is rejected
            // here.
            switch (client.getModeFlag()) {
            case 0:
            case 1:
            case 2:
                break;
            default:
                throw new IllegalArgumentException("Invalid ClientInfo: Invalid mode");
            }
            return sIrccipApi.addClient(client);
        }

        @Override
        public int removeClient(ClientInfo client) throws RemoteException {
            // Removal checks only the MAC address, not the mode flag.
            String s = null == client ? null : client.getMacAddress();
            if (null == s || 0 == s.trim().length()) {
                throw new IllegalArgumentException("Invalid ClienfInfo");
            }
            return sIrccipApi.removeClient(client);
        }

        @Override
        public int updateClient(ClientInfo client) throws RemoteException {
            String s = null == client ? null : client.getMacAddress();
            if (null == s || 0 == s.trim().length()) {
                throw new IllegalArgumentException("Invalid ClienfInfo");
            }
            switch (client.getModeFlag()) {
            case 0:
            case 1:
            case 2:
                break;
            default:
                throw new IllegalArgumentException("Invalid ClientInfo: Invalid mode");
            }
            return sIrccipApi.updateClient(client);
        }

        @Override
        public int setPluginProperty(String key, String value) throws RemoteException {
            // Key and value must be non-empty, but they are not trimmed, so whitespace-only
            // strings pass.
            if (null == key || 0 == key.length()) {
                throw new IllegalArgumentException("Invalid Property name");
            }
            if (null == value || 0 == value.length()) {
                throw new IllegalArgumentException("Invalid Property value");
            }
            return PluginUtil.setPluginProperty(getApplicationContext(), key, value);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        synchronized (mLock) {
            return mBinder;
        }
    }

    @Override
    public final void onCreate() {
        // Everything else depends on this running first: it creates the callbacks, finds the
        // foreground methods, puts the service in the foreground with an empty Notification, opens
        // the preferences and gets the API singleton.
        synchronized (mLock) {
            sCallback = new IrccipStatusCallback();
            sAccessCheckCallback = new IrccipAccessCheckCallback();
            try {
                // look up startForeground/stopForeground via reflection
                mStartForeground = Service.class.getMethod("startForeground", int.class,
                        Notification.class);
                mStopForeground = Service.class.getMethod("stopForeground", boolean.class);
            } catch (NoSuchMethodException e) {
                // in case startForeground can't be found use setForeground
                mStartForeground = mStopForeground = null;
            }
            try {
                // This is looked up separately and used only when startForeground is unavailable.
                mSetForeground = Service.class.getMethod("setForeground", boolean.class);
            } catch (NoSuchMethodException e) {
                mSetForeground = null;
            }
            startForegroundCompat(NOTIFICATION_ID_FOREGROUND, new Notification());
            // The preferences file is named after the class's simple name, "IrccipService".
            mPrefs = getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
            // initialize IrccipApi(Singleton-pattern)
            sIrccipApi = IrccipApi.getInstance();
        }
    }

    @Override
    public final void onStart(Intent intent, int startId) {
        synchronized (mLock) {
            if (RUNNING == sIrccipApi.getStatus()) { // already started
                Log.w(TAG, "IrccipService is already running");
                return;
            }
            if (null != intent) {
                try {
                    saveExtras(intent);
                } catch (IllegalArgumentException e) {
                    // a start with an invalid extra is refused; it must not end the process
                    Log.e(TAG, e.getMessage());
                    // The exception is thrown before commit, so nothing from the bad intent is
                    // stored, and init is skipped.
                    return;
                }
            }
            sPluginApkPath = mPrefs.getString(EXTRA_PLUGIN_APK_PATH, null);
            sPluginClassName = mPrefs.getString(EXTRA_PLUGIN_CLASS_NAME, null);
            String nwIf = mPrefs.getString(EXTRA_NETWORK_INTERFACE, null);
            if (null != nwIf) {
                sIrccipApi.setNwIf(nwIf);
            }
            String fn = mPrefs.getString(EXTRA_FRIENDLY_NAME, null);
            if (null != fn) {
                sIrccipApi.setFN(fn);
            }
            // Defaults to 0 when no mode has ever been stored.
            int regMode = mPrefs.getInt(EXTRA_REGISTRATION_MODE, 0);
            sIrccipApi.setRegMode(regMode);

            final String SO_PATH = mPrefs.getString(EXTRA_PLUGIN_SO_PATH, null);
            final String DOC_ROOT = mPrefs.getString(EXTRA_DOCUMENT_ROOT, null);
            final String UDN_BASE = mPrefs.getString(EXTRA_UDN_BASE_FORMAT, null);
            // initialize IrccipApi
            int initStatus = sIrccipApi.init(SO_PATH, DOC_ROOT, UDN_BASE);
            // A nonzero result from init is only logged, and auto start is skipped.
            if (0 != initStatus) {
                Log.e(TAG, "Initialization failed.");
            } else {
                if (mPrefs.getBoolean(EXTRA_AUTO_START, false)) {
                    try {
                        // This is an in-process call on the local stub. The empty catch only
                        // satisfies the declared exception.
                        mBinder.start();
                    } catch (RemoteException e) {
                    }
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        synchronized (mLock) {
            // A local copy is taken because the thread sets the static field to null when it ends.
            IrccipServiceThread serviceThread = sIrccipServiceThread;
            if (null != serviceThread) {
                // stop and join the IrccipService thread
                serviceThread.setState(STOPPED);
                serviceThread.interrupt();
                try {
                    serviceThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            IrccipServiceCheckAccessThread checkAccessThread = sIrccipServiceCheckAccessThread;
            if (null != checkAccessThread) {
                // stop the IrccipServiceCheckAccess thread
                checkAccessThread.setState(STOPPED);
            }
            // shut down and finalize IrccipApi
            wifiLock(false);
            sIrccipApi.stop();
            if (null != checkAccessThread) {
                try {
                    checkAccessThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            sIrccipApi.fin();
            stopForegroundCompat(NOTIFICATION_ID_FOREGROUND);

            super.onDestroy();
        }
    }

    /**
     * The native library path must be present and non-blank; otherwise the method throws before
     * anything is committed. Other strings are written only when present, so missing ones keep
     * their old values. Missing registration mode reads as 0 from Bundle.getInt and is stored as
     * 0. Other mode values are ignored. Missing auto_start reads as false, which turns auto start
     * off.
     */
    private void saveExtras(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (null != bundle) {
            SharedPreferences.Editor editor = mPrefs.edit();
            String path_so = bundle.getString(EXTRA_PLUGIN_SO_PATH);
            if (null == path_so || 0 == path_so.trim().length()) {
                throw new IllegalArgumentException("Invalid PluginPath");
            }
            editor.putString(EXTRA_PLUGIN_SO_PATH, path_so);
            String path_apk = bundle.getString(EXTRA_PLUGIN_APK_PATH);
            if (null != path_apk) {
                // The APK path and class name also go straight into the static fields.
                sPluginApkPath = path_apk;
                editor.putString(EXTRA_PLUGIN_APK_PATH, path_apk);
            }
            String cn = bundle.getString(EXTRA_PLUGIN_CLASS_NAME);
            if (null != cn) {
                sPluginClassName = cn;
                editor.putString(EXTRA_PLUGIN_CLASS_NAME, cn);
            }
            String path_doc = bundle.getString(EXTRA_DOCUMENT_ROOT);
            if (null != path_doc) {
                editor.putString(EXTRA_DOCUMENT_ROOT, path_doc);
            }
            String udn_base = bundle.getString(EXTRA_UDN_BASE_FORMAT);
            if (null != udn_base) {
                editor.putString(EXTRA_UDN_BASE_FORMAT, udn_base);
            }
            String nwIf = bundle.getString(EXTRA_NETWORK_INTERFACE);
            if (null != nwIf) {
                editor.putString(EXTRA_NETWORK_INTERFACE, nwIf);
                // The network interface is also applied to the API right away, before onStart
                // reads it back.
                sIrccipApi.setNwIf(nwIf);
            }
            String fn = bundle.getString(EXTRA_FRIENDLY_NAME);
            if (null != fn) {
                editor.putString(EXTRA_FRIENDLY_NAME, fn);
            }
            int regMode = bundle.getInt(EXTRA_REGISTRATION_MODE);
            if (0 == regMode || 1 == regMode) {
                editor.putInt(EXTRA_REGISTRATION_MODE, regMode);
            }
            editor.putBoolean(EXTRA_AUTO_START, bundle.getBoolean(EXTRA_AUTO_START));
            // commit writes synchronously, so onStart's reads right after this see the new values.
            editor.commit();
        }
    }

    /**
     * Prefers startForeground(id, notification) and falls back to setForeground(true). Failures
     * are logged and never thrown.
     */
    private void startForegroundCompat(int id, Notification notification) {
        if (null != mStartForeground) {
            Object[] startForegroundArgs = { id, notification };
            try {
                mStartForeground.invoke(this, startForegroundArgs);
            } catch (InvocationTargetException e) {
                Log.w(TAG, "Unable to invoke startForeground", e);
            } catch (IllegalAccessException e) {
                Log.w(TAG, "Unable to invoke startForeground", e);
            }
        } else if (null != mSetForeground) {
            try {
                // use setForeground instance
                mSetForeground.invoke(this, true);
            } catch (Exception e) {
                Log.e(TAG, "setServiceForeground: setForeground: " + e);
            }
        }
    }

    private void stopForegroundCompat(int id) {
        if (null != mStopForeground) {
            // Passing TRUE to stopForeground also removes the notification.
            Object[] stopForegroundArgs = { Boolean.TRUE };
            try {
                mStopForeground.invoke(this, stopForegroundArgs);
            } catch (InvocationTargetException e) {
                Log.w(TAG, "Unable to invoke stopForeground", e);
            } catch (IllegalAccessException e) {
                Log.w(TAG, "Unable to invoke stopForeground", e);
            }
        } else if (null != mSetForeground) {
            try {
                // use setForeground instance
                mSetForeground.invoke(this, false);
            } catch (Exception e) {
                Log.e(TAG, "setServiceForeground: setForeground: " + e);
            }
        }
    }
}
