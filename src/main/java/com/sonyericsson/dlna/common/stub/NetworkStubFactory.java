package com.sonyericsson.dlna.common.stub;

import android.content.Context;

/**
 * The class is a stub.
 */
public abstract class NetworkStubFactory {

    /** Default class name */
    public static final String DEFAULT_CLASS_NAME =
            "com.sonyericsson.dlna.common.stub.NetworkStubFactoryImpl";

    /**
     * The factory for creator.
     * 
     * @param className
     * @return Factory
     */
    public static NetworkStubFactory getFactory(String className) {
        // Returns null when the class cannot be found or instantiated, including when its
        // constructor is not accessible. Callers must check before use.
        NetworkStubFactory factory = null;
        try {
            factory = (NetworkStubFactory)Class.forName(className).newInstance();
        } catch (IllegalAccessException e) {
        } catch (InstantiationException e) {
        } catch (ClassNotFoundException e) {
        }
        return factory;
    }

    /**
     * Gets instance of WifiManagerEx.
     * 
     * @param context
     * @return WifiManagerEx
     */
    public abstract WifiManagerEx getWifiManagerEx(Context context);

    /**
     * Gets instance of ConnectivityManagerEx.
     * 
     * @param context
     * @return ConnectivityManagerEx
     */
    public abstract ConnectivityManagerEx getConnectivityManagerEx(Context context);

    /**
     * Gets instance of NetworkInterfaceEx that enumerates the network interfaces.
     *
     * @return NetworkInterfaceEx
     */
    public abstract NetworkInterfaceEx getNetworkInterfaceEx();

}
