package com.sonyericsson.dlna.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.draratro.huey.dlna.DlnaDmsService;
import com.draratro.huey.dlna.IDlnaDmsService;
import com.sonyericsson.dlna.common.stub.NetworkStubFactory;

import java.util.HashMap;

/**
 * Util for operation of DLNA DMS Service.
 */
public class DlnaDmsServiceUtil {
    // constants
    /** Log tag */
    private static final String LOGTAG = "SemcDlna";

    private static final boolean DEBUG = false;

    private static final String SUB_TAG = "DlnaDmsServiceUtil: ";

    /**
     * The class name string hashes the same on every run, so this part of the UDN stays fixed
     * unless the class is renamed or moved. toHexString drops leading zeros, so the length varies:
     * hash 0x1a2b3c4d gives "00001a2b3c4d", and hash 0xabc gives "0000abc".
     */
    private static final String UDN_PRODUCT_DEPENDENT = "0000" + Integer.toHexString(DlnaDmsServiceUtil.class.toString().hashCode());

    private static final String UDN_HI_VER = "1010";

    private static final String UDN_CLK = "8000";

    /** DMS status. Error */
    public static final int ERROR = -1;

    /** DMS status. Stopped */
    public static final int STOPPED = 1;

    /** DMS status. Running */
    public static final int RUNNING = 2;

    /** DMS AIDL interface object */
    public static Object sDlnaDmsService = null;

    // The MAC address (without ":") is appended to this prefix when binding.
    private static String UUID_WITHOUT_MAC_ADDRESS = "uuid:"
            + UDN_PRODUCT_DEPENDENT + "-" + UDN_HI_VER + "-" + UDN_CLK + "-";

    /** DMS Service Class */
    private static Class<?> DLNA_DMS_SERVICE_CLASS = DlnaDmsService.class;

    /**
     * Both the package context and the service Intents are built from this package name.
     */
    private static String SERVICE_PACKAGE_NAME = DlnaConfig.DLNA_PACKAGE_NAME;
    /** Service connection map. */
    private static HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();

    /** Service binder. */
    private static class ServiceBinder implements ServiceConnection {
        ServiceConnection mCallback;

        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is a single static reference shared by all callers, and the latest connection
            // overwrites it. It is set before the callback runs, so the callback can already use
            // start, stop and getStatus.
            DlnaDmsServiceUtil.sDlnaDmsService = IDlnaDmsService.Stub.asInterface(service);
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            // It is cleared only after the callback returns, so the callback still sees the old
            // interface.
            DlnaDmsServiceUtil.sDlnaDmsService = null;
        }
    }

    /**
     * Bind to the DLNA DMS Service
     * @param context The context object
     * @return true. if service is successfully connected, false otherwise
     */
    public static boolean bindToService(Context context) {
        // Each shorter overload passes null for the remaining arguments. Defaults are applied only
        // in the full overload.
        return bindToService(context, null);
    }

    /**
     * Bind to the DLNA DMS Service
     * @param context The context object
     * @param callback The service connection callback interface
     * @return true. if service is successfully connected, false otherwise
     */
    public static boolean bindToService(Context context,
            ServiceConnection callback) {
        return bindToService(context, callback, null);
    }

    /**
     * Bind to the DLNA DMS Service
     * @param context The context object
     * @param callback The service connection callback interface
     * @param documentRootPath Path to data files to be published
     * @return true. if service is successfully connected, false otherwise
     */
    public static boolean bindToService(Context context,
            ServiceConnection callback, String documentRootPath) {
        return bindToService(context, callback, documentRootPath, null);
    }

    /**
     * Bind to the DLNA DMS Service
     * @param context The context object
     * @param callback The service connection callback interface
     * @param documentRootPath Path to data files to be published
     * @param cdsAndroidPath Extra CDS path
     * @return true. if service is successfully connected, false otherwise
     */
    public static boolean bindToService(Context context,
            ServiceConnection callback, String documentRootPath,
            Bundle cdsAndroidPath) {
        return bindToService(context, callback, documentRootPath, cdsAndroidPath,
                null, null, null);
    }

    /**
     * Bind to the DLNA DMS Service
     * @param context The context object
     * @param callback The service connection callback interface
     * @param documentRootPath The path to data files to be published
     * @param cdsAndroidPath The extra CDS path
     * @param friendlyName The friendly name
     * @param devAccessNotifPluginClassName The Dev Access Notif Plugin
     *            ClassName
     * @param apkPath The apk path
     * @return true. if service is successfully connected, false otherwise
     */
    public static boolean bindToService(Context context,
            ServiceConnection callback, String documentRootPath,
            Bundle cdsAndroidPath, String friendlyName,
            String devAccessNotifPluginClassName, String apkPath) {
        Context serviceContext = null;
        boolean ret = false;
        try {
            if (context == null) {
                // Thrown so that it reaches the catch below. Any NullPointerException in this
                // block, including this one, ends in a false return.
                throw new NullPointerException();
            }
            // A null path falls back to the fixed configuration directory.
            if (documentRootPath == null) {
                documentRootPath = "/system/usr/semc/dlna/server/config";
                Log.w(LOGTAG, SUB_TAG + "documentRootPath is null. default path was configured!! >>"
                        + documentRootPath);
            }

            // A null name falls back to the device model string.
            if (friendlyName == null) {
                friendlyName = android.os.Build.MODEL;
                Log.w(LOGTAG, SUB_TAG + "friendly name is null. default friendly name was configured!! >>"
                        + friendlyName);
            }

            // Get MAC address from WifiManager
            String strMacAddress = NetworkUtil.getMacAddress(NetworkStubFactory
                    .getFactory("com.sonyericsson.dlna.common.stub.NetworkStubFactoryImpl")
                    .getWifiManagerEx(context));
            StringBuffer macaddress = null;
            if (null != strMacAddress) {
                macaddress = new StringBuffer(strMacAddress);
                /* Remove all ":" from MAC address */
                int index;
                // Strips every colon, for example "00:1a:2b:3c:4d:5e" becomes "001a2b3c4d5e". An
                // empty MAC string stays empty.
                while (true) {
                    // Remove first found ":"
                    index = macaddress.indexOf(":");
                    if (-1 == index) {
                        break;
                    }
                    macaddress.deleteCharAt(index);
                }
            }

            String networkInterfaceName = NetworkUtil.getNetworkInterfaceName();
            // A null or empty interface name falls back to wlan0.
            if (networkInterfaceName == null
                    || networkInterfaceName.length() == 0) {
                Log.w(LOGTAG, "Cannot get network interface name. "
                        + "Using wlan0 as default");
                networkInterfaceName = NetworkUtil.NETWORK_INTERFACE_NAME_WLAN0;
            }

            // If the service package is not installed, NameNotFoundException is caught below and
            // false is returned.
            serviceContext = context.createPackageContext(SERVICE_PACKAGE_NAME, Context.CONTEXT_IGNORE_SECURITY);
            Intent intent = new Intent(serviceContext, DLNA_DMS_SERVICE_CLASS);
            intent.putExtra("plugin_apk_path", apkPath);
            intent.putExtra("plugin_class_name", devAccessNotifPluginClassName);
            intent.putExtra(DlnaDmsService.FRIENDLY_NAME, friendlyName);
            intent.putExtra(DlnaDmsService.NETWORK_INTERFACE, networkInterfaceName);
            intent.putExtra(DlnaDmsService.DOCUMENT_ROOT, documentRootPath);
            // The UDN is the fixed prefix followed by the MAC without colons, for example
            // "uuid:00001a2b3c4d-1010-8000-001a2b3c4d5e".
            intent.putExtra(DlnaDmsService.UDN_BASE_FORMAT,
                    UUID_WITHOUT_MAC_ADDRESS + macaddress);
            // Bundle.getString returns null for a missing key, so any key absent from the bundle
            // is sent as a null extra.
            if (cdsAndroidPath != null) {
                intent.putExtra(DlnaDmsService.VIDEO_ROOT,
                        cdsAndroidPath.getString(DlnaDmsService.VIDEO_ROOT));
                intent.putExtra(DlnaDmsService.VIDEO_GENRES,
                        cdsAndroidPath.getString(DlnaDmsService.VIDEO_GENRES));
                intent.putExtra(DlnaDmsService.VIDEO_CALENDARS,
                        cdsAndroidPath.getString(DlnaDmsService.VIDEO_CALENDARS));
                intent.putExtra(DlnaDmsService.ALL_VIDEOS,
                        cdsAndroidPath.getString(DlnaDmsService.ALL_VIDEOS));
                intent.putExtra(DlnaDmsService.MUSIC_ROOT,
                        cdsAndroidPath.getString(DlnaDmsService.MUSIC_ROOT));
                intent.putExtra(DlnaDmsService.MUSIC_ARTISTS,
                        cdsAndroidPath.getString(DlnaDmsService.MUSIC_ARTISTS));
                intent.putExtra(DlnaDmsService.MUSIC_ARTIST_ALL,
                        cdsAndroidPath.getString(DlnaDmsService.MUSIC_ARTIST_ALL));
                intent.putExtra(DlnaDmsService.MUSIC_GENRE_ALL_ARTIST,
                        cdsAndroidPath.getString(DlnaDmsService.MUSIC_GENRE_ALL_ARTIST));
                intent.putExtra(DlnaDmsService.MUSIC_GENRE_ALL,
                        cdsAndroidPath.getString(DlnaDmsService.MUSIC_GENRE_ALL));
                intent.putExtra(DlnaDmsService.MUSIC_GENRE_ARTIST_ALL,
                        cdsAndroidPath.getString(DlnaDmsService.MUSIC_GENRE_ARTIST_ALL));
                intent.putExtra(DlnaDmsService.MUSIC_ALBUMS,
                        cdsAndroidPath.getString(DlnaDmsService.MUSIC_ALBUMS));
                intent.putExtra(DlnaDmsService.MUSIC_GENRES,
                        cdsAndroidPath.getString(DlnaDmsService.MUSIC_GENRES));
                intent.putExtra(DlnaDmsService.MUSIC_UNCATEGORIZED_GENRE,
                        cdsAndroidPath.getString(DlnaDmsService.MUSIC_UNCATEGORIZED_GENRE));
                intent.putExtra(DlnaDmsService.ALL_MUSIC_TRACKS,
                        cdsAndroidPath.getString(DlnaDmsService.ALL_MUSIC_TRACKS));
                intent.putExtra(DlnaDmsService.PHOTO_ROOT,
                        cdsAndroidPath.getString(DlnaDmsService.PHOTO_ROOT));
                intent.putExtra(DlnaDmsService.PHOTO_CALENDARS,
                        cdsAndroidPath.getString(DlnaDmsService.PHOTO_CALENDARS));
                intent.putExtra(DlnaDmsService.ALL_PHOTOS,
                        cdsAndroidPath.getString(DlnaDmsService.ALL_PHOTOS));
            }
            // The service is started before binding because the bind below passes flags 0 (no
            // BIND_AUTO_CREATE), and that bind does not create the service itself. A started
            // service also stays alive after unbinding until stopService is called.
            context.startService(intent);
            ServiceBinder sb = new ServiceBinder(callback);

            if (sConnectionMap.containsKey(context)) {
                context.unbindService(sConnectionMap.get(context));
            }

            // Only one binder is kept per context. A second bind from the same context replaces
            // the entry, so unbindFromService unbinds only the latest binder.
            sConnectionMap.put(context, sb);
            // A true result means only that the bind request was accepted. The interface becomes
            // available later, in onServiceConnected.
            ret = context.bindService(new Intent(serviceContext, DLNA_DMS_SERVICE_CLASS), sb, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Exception means service not available.
        } catch (NullPointerException e) {
        }

        return ret;
    }

    /**
     * Generates the UDN that the DMS takes for the given MAC address, in the form bindToService
     * passes it: the fixed prefix followed by the MAC without ":".
     * @param macAddress MAC address such as "00:1a:2b:3c:4d:5e"
     * @return UDN
     */
    public static String generateUdn(String macAddress) {
        return UUID_WITHOUT_MAC_ADDRESS + (macAddress == null ? null : macAddress.replace(":", ""));
    }

    /**
     * Unbind from the DLNA DMS Service
     * @param context The context object
     */
    public static void unbindFromService(Context context) {
        // The entry is removed first, so the emptiness check below already excludes this context.
        ServiceBinder sb = sConnectionMap.remove(context);
        if (sb != null) {
            context.unbindService(sb);
            if (sConnectionMap.isEmpty()) {
                // The interface is dropped only when the last bound context unbinds. Other
                // contexts keep using it until then.
                sDlnaDmsService = null;
            }
        }
    }

    /**
     * Unbind from the DLNA DMS Service and stop it.
     * @param context The context object
     */
    public static void unbindAndStopFromService(Context context) {
        ServiceBinder sb = sConnectionMap.remove(context);
        if (sb != null) {
            context.unbindService(sb);
            // The service is stopped only when no other context is still bound. Otherwise this
            // call only unbinds.
            if (sConnectionMap.isEmpty()) {
                sDlnaDmsService = null;
                Context serviceContext = null;
                try {
                    serviceContext = context.createPackageContext(
                            SERVICE_PACKAGE_NAME,
                            Context.CONTEXT_IGNORE_SECURITY);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(LOGTAG, SUB_TAG + "NameNotFoundException occured", e);
                    // The service is left running if its package cannot be resolved.
                    return;
                }
                Intent intent = new Intent(serviceContext, DLNA_DMS_SERVICE_CLASS);
                context.stopService(intent);
            }
        }
    }

    /**
     * Starts DLNA Server
     * @throws RemoteException Caused by {@link RemoteException} type.
     * @throws IllegalStateException Caused by the interface is null.
     */
    public static void start() throws RemoteException, IllegalStateException {
        // Requires a connected binding. Before onServiceConnected, or after the last unbind, this
        // throws.
        if (sDlnaDmsService == null) {
            throw new IllegalStateException("sDlnaDmsService is null.");
        }
        ((IDlnaDmsService) sDlnaDmsService).start();
    }

    /**
     * Stops DLNA Server
     * @throws RemoteException Caused by {@link RemoteException} type.
     * @throws IllegalStateException Caused by the interface is null.
     */
    public static void stop() throws RemoteException, IllegalStateException {
        if (sDlnaDmsService == null) {
            throw new IllegalStateException("sDlnaDmsService is null.");
        }
        ((IDlnaDmsService) sDlnaDmsService).stop();
    }

    /**
     * Gets DLNA Server status
     * @return DMS status
     * @throws RemoteException Caused by {@link RemoteException} type.
     * @throws IllegalStateException Caused by the interface is null.
     */
    public static int getStatus() throws RemoteException, IllegalStateException {
        if (sDlnaDmsService == null) {
            throw new IllegalStateException("sDlnaDmsService is null.");
        }

        int ret = -1;
        ret = ((IDlnaDmsService) sDlnaDmsService).getStatus();
        return ret;
    }
}
