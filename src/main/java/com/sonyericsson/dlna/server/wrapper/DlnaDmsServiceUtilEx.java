/*
 * Interface for binding to, unbinding from, starting, stopping and querying the DLNA media server
 * service, so callers use an object from DlnaServerFactory rather than the static utility itself.
 * Binding overloads report success as a boolean.
 */
package com.sonyericsson.dlna.server.wrapper;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;

public interface DlnaDmsServiceUtilEx {

    public static final int ERROR = -1;

    public static final int STOPPED = 1;

    public static final int RUNNING = 2;

    boolean bindToService(Context context);

    boolean bindToService(Context context, ServiceConnection callback);

    boolean bindToService(Context context, ServiceConnection callback, String bundlePass);

    boolean bindToService(Context context, ServiceConnection callback, String bundlePass,
            Bundle bundle, String manufacturer, String modelName, String devAccessNotifPluginName);

    void unbindFromService(Context context);

    void unbindAndStopFromService(Context context);

    /**
     * start, stop and getStatus declare IllegalStateException as well as RemoteException, so
     * callers need to handle both.
     */
    void start() throws RemoteException, IllegalStateException;

    void stop() throws RemoteException, IllegalStateException;

    int getStatus() throws RemoteException, IllegalStateException;
}
