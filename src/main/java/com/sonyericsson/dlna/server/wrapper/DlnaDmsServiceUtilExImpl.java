/*
 * Implements DlnaDmsServiceUtilEx by forwarding each call, with its arguments unchanged, to the
 * matching static method of DlnaDmsServiceUtil and returning that method's result. The class keeps
 * no state of its own, so every instance works on whatever binding the static utility holds.
 * DlnaServerFactoryImpl creates and caches one instance per factory. The class is package-private,
 * so code in other packages gets it through createDlnaDmsServiceUtilEx.
 */
package com.sonyericsson.dlna.server.wrapper;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;

import com.sonyericsson.dlna.common.DlnaDmsServiceUtil;

class DlnaDmsServiceUtilExImpl implements DlnaDmsServiceUtilEx{

    @Override
    public boolean bindToService(Context context) {
        return DlnaDmsServiceUtil.bindToService(context);
    }

    @Override
    public boolean bindToService(Context context, ServiceConnection callback) {
        return DlnaDmsServiceUtil.bindToService(context, callback);
    }

    @Override
    public boolean bindToService(Context context, ServiceConnection callback, String bundlePass) {
        return DlnaDmsServiceUtil.bindToService(context, callback, bundlePass);
    }
    /**
     * The widest overload passes device identity strings and a plugin name along with the bundle;
     * nothing is checked here, so null handling is left to DlnaDmsServiceUtil.
     */
    @Override
    public boolean bindToService(Context context, ServiceConnection callback, String bundlePass,
                Bundle bundle, String manufacturer, String modelName, String devAccessNotifPluginName) {
        return DlnaDmsServiceUtil.bindToService(context, callback, bundlePass, bundle, manufacturer, modelName, devAccessNotifPluginName);
    }
    @Override
    public void unbindFromService(Context context) {
        DlnaDmsServiceUtil.unbindFromService(context);
    }

    @Override
    public void unbindAndStopFromService(Context context) {
        DlnaDmsServiceUtil.unbindAndStopFromService(context);
    }

    /**
     * Exceptions from the utility propagate to the caller unchanged; nothing is caught or
     * translated.
     */
    @Override
    public void start() throws RemoteException, IllegalStateException {
        DlnaDmsServiceUtil.start();
    }

    @Override
    public void stop() throws RemoteException, IllegalStateException {
        DlnaDmsServiceUtil.stop();
    }

    @Override
    public int getStatus() throws RemoteException, IllegalStateException {
        return DlnaDmsServiceUtil.getStatus();
    }
}
