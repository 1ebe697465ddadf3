/*
 * Binds Android contexts to the UPnP control-point service that lives in the DLNA package, and
 * tracks each binding in sConnectionMap. A binding first starts the service with this device's
 * client info and then binds without auto-create, so the service's lifetime is governed by the
 * start/stop calls. Every ServiceBinder writes the shared sUpnpServiceCp when connected and clears
 * it when disconnected. setFN restarts the service and rebinds every tracked context, and
 * unbindAndStopService removes a context, stopping the service once none remain and the caller
 * asks.
 */
package com.sonyericsson.dlna.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.draratro.huey.dlna.IUpnpServiceCp;
import com.draratro.huey.dlna.UpnpServiceCp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class UpnpServiceCpUtil2 {
    private static final String TAG = "SemcDlna: UpnpServiceCpEx: ";
    private static final boolean DEBUG = true;
    private static final boolean FUNCTION = true;

    /**
     * The single interface shared by all bindings: set by whichever binding connects, and nulled
     * on disconnect or final stop.
     */
    public static Object sUpnpServiceCp;

    /**
     * One ServiceBinder per context; the same binder object is reused by setFN when rebinding.
     */
    private static HashMap<Context, ServiceBinder> sConnectionMap =
            new HashMap<Context, ServiceBinder>();

    /**
     * Forwards connection events to an optional caller callback after updating sUpnpServiceCp. On
     * disconnect the callback runs before the shared field is cleared.
     */
    private static class ServiceBinder implements ServiceConnection {
        ServiceConnection mCallback;

        ServiceBinder(final ServiceConnection callback) {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            if (DEBUG) {
                Log.v(TAG, "onServiceConnected");
            }
            sUpnpServiceCp = IUpnpServiceCp.Stub.asInterface(service);
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            sUpnpServiceCp = null;
        }
    }

    /**
     * Both shorter overloads pass null params, so they never bind and always return false.
     */
    public static boolean bindToService(Context context) {
        return bindToService(context, (ServiceConnection)null);
    }

    public static boolean bindToService(Context context, ServiceConnection callback) {
        return bindToService(context, callback, null);
    }

    public static boolean bindToService(Context context, ServiceConnection callback, Bundle params) {
        boolean result = false;
        String networkInterfaceName = null;
        if (DEBUG) {
            Log.v(TAG, "bindToService/in");
        }

        if (params != null) {
            networkInterfaceName = params.getString(UpnpServiceCp.NETWORK_INTERFACE);
        }
        // Binding happens only when params carry a network interface name; otherwise the result
        // stays false.
        if (networkInterfaceName != null) {
            String pkgName = "com.sonyericsson.dlna";
            Context dlnaContext;
            try {
                // The DLNA package's context is needed to build intents whose component lives in
                // that package. If the package is missing, nothing is started or bound.
                dlnaContext = context.createPackageContext(pkgName,
                        Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException e) {
                return result;
            }
            if (FUNCTION) {
                AvClientInfo info = UpnpServiceCpUtil2.createAvClientInfo(context);

                Class<?> klass = UpnpServiceCp.class;
                Intent i = new Intent(dlnaContext, klass);
                i.putExtra(UpnpServiceCp.NETWORK_INTERFACE, networkInterfaceName);
                i.putExtra(UpnpServiceCp.XAV_CLIENT_INFO_CN, info.getCompanyName());
                i.putExtra(UpnpServiceCp.XAV_CLIENT_INFO_MN, info.getModelName());
                i.putExtra(UpnpServiceCp.XAV_CLIENT_INFO_MV, info.getModelVersion());
                i.putExtra(UpnpServiceCp.CONTROL_POINT_TYPE, 0);
                // Started before binding because bindService below uses flags 0, which does not
                // create the service.
                context.startService(i);
            }

            ServiceBinder sb = new ServiceBinder(callback);
            if (DEBUG) {
                Log.v(TAG, "context.getPackageName [" + context.getPackageName() + "]");
            }
            // A repeated bind for the same context logs a warning and unbinds the earlier binder
            // before the put below replaces it in the map.
            if (sConnectionMap.containsKey(context)) {
                if (DEBUG) {
                    Log.w(TAG, "Trying to bind for existing context. - [" + context.getPackageName()
                            + "]");
                }
                context.unbindService(sConnectionMap.get(context));
            }
            sConnectionMap.put(context, sb);
            result = context.bindService(new Intent(dlnaContext, UpnpServiceCp.class), sb, 0);
        }

        return result;
    }

    /**
     * Manufacturer and model come from android.os.Build; the model version is the fixed string
     * "2.0".
     */
    private static AvClientInfo createAvClientInfo(Context context) {

        String companyName = Build.MANUFACTURER;
        String modelName = Build.MODEL;
        String modelVersion = "2.0";

        AvClientInfo clientInfo =
                new AvClientInfo(companyName, modelName, modelVersion);

        return clientInfo;
    }

    /**
     * Builds this device's client info and delegates the comparison to AvClientInfo.compare.
     */
    public static boolean isLocalDmp(Context context, AvClientInfo avClientInfo) {
        AvClientInfo localInfo = createAvClientInfo(context);
        return localInfo.compare(avClientInfo);
    }

    /**
     * Unbinds all bound contexts, restarts the control point service and
     * binds the contexts again.
     *
     * @param context
     */

    public static void setFN(final Context context) {
        if ((null == sConnectionMap) || (sConnectionMap.isEmpty())) {
            return;
        }

        // Map entries are kept throughout, so the same binders can be reused for rebinding after
        // the restart.
        final Set<Context> mapKeys = sConnectionMap.keySet();
        if ((null == mapKeys) || (mapKeys.isEmpty())) {
            return;
        }

        Iterator<Context> contextIterator = null;

        contextIterator = mapKeys.iterator();
        while ((contextIterator != null) && (contextIterator.hasNext())) {
            final Context contextItem = contextIterator.next();
            final ServiceBinder sb = sConnectionMap.get(contextItem);
            contextItem.unbindService(sb);
        }

        Context dlnaContext = null;
        final String pkgName = "com.sonyericsson.dlna";
        try {
            // If the DLNA package context cannot be created, every context stays unbound but
            // remains in the map.
            dlnaContext = context.createPackageContext(pkgName, Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (dlnaContext != null) {
            final Class<?> serviceStatckClass = UpnpServiceCp.class;

            final Intent serviceStopIntent = new Intent(dlnaContext, serviceStatckClass);
            context.stopService(serviceStopIntent);

            AvClientInfo info = UpnpServiceCpUtil2.createAvClientInfo(context);
            final Intent serviceStartIntent = new Intent(dlnaContext, serviceStatckClass);
            serviceStartIntent.putExtra(UpnpServiceCp.XAV_CLIENT_INFO_CN, info.getCompanyName());
            serviceStartIntent.putExtra(UpnpServiceCp.XAV_CLIENT_INFO_MN, info.getModelName());
            serviceStartIntent
                    .putExtra(UpnpServiceCp.XAV_CLIENT_INFO_MV, info.getModelVersion());
            serviceStartIntent.putExtra(UpnpServiceCp.CONTROL_POINT_TYPE, 0);
            // The restart intent carries the client info and control-point type but no network
            // interface extra.
            context.startService(serviceStartIntent);

            contextIterator = mapKeys.iterator();
            while ((contextIterator != null) && (contextIterator.hasNext())) {
                final Context contextItem = contextIterator.next();
                final ServiceBinder sb = sConnectionMap.get(contextItem);
                contextItem.bindService(new Intent(dlnaContext, UpnpServiceCp.class), sb, 0);
            }
        }
    }

    /**
     * Always passes false, so it never stops the service.
     */
    @Deprecated
    public static void unbindFromService(Context context) {
        unbindAndStopService(context, false);
    }

    public static void unbindAndStopService(Context context, boolean bStopCp) {
        unbindAndStopService(context, bStopCp, null);
    }

    public static void unbindAndStopService(Context context, boolean bStopCp, Bundle params) {
        // A context that was never bound, or was already removed, makes this a no-op.
        ServiceBinder sb = sConnectionMap.remove(context);
        if (sb != null) {
            context.unbindService(sb);
            // The service is stopped only when this was the last tracked binding and the caller
            // asked for it.
            if (sConnectionMap.isEmpty() && bStopCp) {
                sUpnpServiceCp = null;

                Context dlnaContext = null;
                String pkgName = "com.sonyericsson.dlna";
                try {
                    dlnaContext = context.createPackageContext(pkgName,
                            Context.CONTEXT_IGNORE_SECURITY);
                } catch (PackageManager.NameNotFoundException e) {
                }

                Class<?> klass = UpnpServiceCp.class;
                if (FUNCTION && dlnaContext != null) {
                    Intent i = new Intent(dlnaContext, klass);
                    context.stopService(i);
                }
            }
        }
    }
}
