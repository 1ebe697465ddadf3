package com.sonyericsson.dlna.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.draratro.huey.dlna.IUpnpServiceCp;
import com.draratro.huey.dlna.UpnpServiceCp;

import java.util.HashMap;

/**
 * An util for binding/unbinding UpnpServiceCp class and its
 * callback. <br>
 * This class manages UpnpServiceCp of Huey.
 */
public class UpnpServiceCpUtil {

    private static final String TAG = "dlna-media";
    private static final String SUB_TAG = "UpnpServiceCpUtil :";

    /**
     * Maps each caller's ServiceConnection to the wrapper actually passed to bindService.
     * unbindService needs that same wrapper instance, and an empty map is what clears the shared
     * service reference.
     */
    private static HashMap<ServiceConnection, ServiceBinder> sConnectionMap =
            new HashMap<ServiceConnection, ServiceBinder>();
    /**
     * Shared by all callers. It is set when any wrapper connects and cleared when the service
     * disconnects or once no callback remains registered. It is held as Object and cast to
     * IUpnpServiceCp at each use.
     */
    private static Object sUpnpServiceCp;

    public static Object getsUpnpServiceCp() {
        return sUpnpServiceCp;
    }

    /**
     * Bind and start UpnpServiceCp.
     * 
     * @param context Activity
     * @param callback A ServiceConnectionListener class function.
     * @return true:success, false:failed
     * @see #unbindFromService(Context, ServiceConnection)
     */
    public static boolean bindToService(Context context, ServiceConnection callback) {
        boolean result = false;
        try {
            // This IllegalArgumentException is not caught by the catch below, so it reaches the
            // caller instead of returning false.
            if (callback == null) {
                Log.e(TAG, SUB_TAG + "illegal callback");
                throw new IllegalArgumentException("");
            }

            // If the package context cannot be created, the method logs and returns false without
            // starting or binding anything.
            Context serviceContext =
                    context.createPackageContext(context.getPackageName(),
                            Context.CONTEXT_IGNORE_SECURITY);
            Intent intent = new Intent(serviceContext, UpnpServiceCp.class);

            intent.putExtra(UpnpServiceCp.DEVICE_LISTUP_MODE, UpnpServiceCp.UNMASK_OFFLINE_DEVICE);
            intent.putExtra(UpnpServiceCp.NETWORK_INTERFACE, getNetworkInterfaceName());
            intent.putExtra(UpnpServiceCp.XAV_CLIENT_INFO_CN, Build.MANUFACTURER);
            intent.putExtra(UpnpServiceCp.XAV_CLIENT_INFO_MN, Build.MODEL);
            intent.putExtra(UpnpServiceCp.XAV_CLIENT_INFO_MV, "2.0");
            intent.putExtra(UpnpServiceCp.CONTROL_POINT_TYPE, 0);

            // The service is started before binding and with flag 0, so bindService does not
            // create it. It keeps running after unbinding until stopService is called.
            context.startService(intent);

            ServiceBinder sb = new ServiceBinder(callback);
            if (sConnectionMap.containsKey(callback)) {
                context.unbindService(sConnectionMap.get(callback));
            }

            // A second bind with the same callback replaces its entry, so unbindFromService then
            // unbinds only the newest wrapper.
            sConnectionMap.put(callback, sb);

            // True only means the bind request was accepted. sUpnpServiceCp stays null until
            // onServiceConnected runs.
            result = context.bindService(new Intent(serviceContext, UpnpServiceCp.class), sb, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, SUB_TAG + e.toString());
        }
        return result;
    }

    /**
     * Unbind UpnpServiceCp for the given callback. The service reference
     * is cleared once no callback remains bound.
     * 
     * @param context
     * @param callback
     * @see #bindToService(Context, ServiceConnection)
     */
    public static void unbindFromService(Context context, ServiceConnection callback) {
        if (callback == null) {
            Log.e(TAG, SUB_TAG + "illegal callback");
            throw new IllegalArgumentException("");
        }

        // The entry is removed even when context is null, in which case nothing is unbound.
        ServiceBinder sb = sConnectionMap.remove(callback);

        if (context != null && sb != null) {
            context.unbindService(sb);

            // Clearing only after the last callback is gone keeps the reference usable for callers
            // still bound.
            if (sConnectionMap.isEmpty()) {
                sUpnpServiceCp = null;
            }
        }
    }

    public static void newRegistNwInterface() throws RemoteException,
            IllegalStateException {
        // This and every service call below throw IllegalStateException until a binding has
        // connected. A RemoteException from the binder reaches the caller unchanged.
        if (sUpnpServiceCp != null) {
            ((IUpnpServiceCp) sUpnpServiceCp)
                    .setNwInterface(UpnpServiceCpUtil.getNetworkInterfaceName());
        } else {
            throw new IllegalStateException("sUpnpServicCp is " + "null.");
        }
    }

    private static String getNetworkInterfaceName() {
        // Get the netservice's name for DLNA on Android.
        String interfaceName = NetworkUtil.getNetworkInterfaceName();
        // Falls back to "wlan0" so the start intent and setNwInterface never receive a null name.
        if (null == interfaceName) {
            Log.w(TAG, SUB_TAG + "getNetworkInterfaceName(): could not get"
                    + " interfaceName");
            interfaceName = "wlan0";
        }
        return interfaceName;
    }

    /**
     * Refreshes DMS(Digital Media Server) list. <br>
     * A refresh will be performed for the DMS device currently
     * displayed in the list.</br> It will not display new DMS that
     * was not in the list.
     * 
     * @param expired Minimum number of seconds to update.
     */
    public static void refreshDmsList(int expired)
            throws RemoteException, IllegalStateException {
        if (sUpnpServiceCp != null) {
            ((IUpnpServiceCp) sUpnpServiceCp).refreshDmsList(expired, null);
        } else {
            throw new IllegalStateException("sUpnpServicCp is null.");
        }
    }

    /**
     * Refreshes DMR(Digital Media Renderer) list. <br>
     * A refresh will be performed for the DMR device currently
     * displayed in the list.</br> It will not display new DMR that
     * was not in the list.
     * 
     * @param expired Minimum number of seconds to update.
     */
    public static void refreshDmrList(int expired)
            throws RemoteException, IllegalStateException {
        if (sUpnpServiceCp != null) {
            ((IUpnpServiceCp) sUpnpServiceCp).refreshDmrList(expired, null);
        } else {
            throw new IllegalStateException("sUpnpServicCp is null.");
        }
    }

    /**
     * Refreshes DMS(Digital Media Server) list. </br> <br>
     * Once the DMS list is once cleared and the list of DMS is
     * re-created. </br>
     * 
     * @param expired Minimum number of seconds to update.
     */
    public static void clearAndRefreshDmsList(int expired)
            throws RemoteException, IllegalStateException {
        if (sUpnpServiceCp != null) {
            ((IUpnpServiceCp) sUpnpServiceCp).clearAndRefreshDmsList(expired, null);
        } else {
            throw new IllegalStateException("sUpnpServicCp is null.");
        }
    }

    /**
     * Refreshes Digital Media Renderer(DMR) list. </br> <br>
     * Once the DMR list is once cleared and the list of DMR is
     * re-created. </br>
     * 
     * @param expired Minimum number of seconds to update.
     */
    public static void clearAndRefreshDmrList(int expired)
            throws RemoteException, IllegalStateException {
        if (sUpnpServiceCp != null) {
            ((IUpnpServiceCp) sUpnpServiceCp).clearAndRefreshDmrList(expired, null);
        } else {
            throw new IllegalStateException("sUpnpServicCp is null.");
        }
    }

    /**
     * Gets the cause of the last error that has occurred internally.
     * 
     * @return The error code
     */
    public static int getLastError() throws RemoteException, IllegalStateException {
        if (sUpnpServiceCp != null) {
            return ((IUpnpServiceCp) sUpnpServiceCp).getLastError();
        } else {
            throw new IllegalStateException("sUpnpServicCp is null.");
        }
    }

    /**
     * Gets the reason of the last errors that occurred inside.
     * 
     * @return The error message
     */
    public static String getLastErrorMsg() throws RemoteException, IllegalStateException {
        if (sUpnpServiceCp != null) {
            return ((IUpnpServiceCp) sUpnpServiceCp).getLastErrorMsg();
        } else {
            throw new IllegalStateException("sUpnpServicCp is null.");
        }
    }

    /**
     * The check if it is connected to UpnpServiceCp.
     * 
     * @return true:connected
     */
    public static boolean isServiceConnect() {
        return sUpnpServiceCp != null ? true : false;
    }

    /**
     * Also returns true when context is null, though nothing is stopped. It returns false only
     * when the package context cannot be created.
     */
    public static boolean stopService(Context context) {
        if (context != null) {
            try {
                Context serviceContext =
                        context.createPackageContext(context.getPackageName(),
                                Context.CONTEXT_IGNORE_SECURITY);
                Intent intent = new Intent(serviceContext, UpnpServiceCp.class);
                context.stopService(intent);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, SUB_TAG + e.toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Wraps a caller's connection so the shared service reference is updated before the caller is
     * notified.
     */
    private static class ServiceBinder implements ServiceConnection {
        ServiceConnection mCallback;

        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            // Set before forwarding, so the callback can already use the static helpers inside
            // onServiceConnected.
            sUpnpServiceCp = IUpnpServiceCp.Stub.asInterface(service);
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }

            // The entry is kept so that unbindFromService still releases this binding. The binder
            // is no longer usable; onServiceConnected sets it again if the service restarts.
            sUpnpServiceCp = null;
        }
    }
}
