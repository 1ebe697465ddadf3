/*
 * Creates a DownloaderStubFactory implementation by class name through reflection, so callers get
 * the notification manager wrapper without naming a concrete class. DEFAULT_CLASS_NAME points at
 * DownloaderStubFactoryImpl.
 */
package com.sonyericsson.dlna.downloader;

import android.content.Context;
import android.util.Log;

import com.sonyericsson.dlna.common.stub.NotificationManagerEx;

/**
 * This class is a factory for DownloaderStub sub-classes.
 * This class has 1 static public method to create an instance of
 * concrete sub-classes of DownloaderStub, depending on device.
 */
public abstract class DownloaderStubFactory {

    private static final String TAG = "SemcDlna: DownloaderStubFactory";

    /**
     * DownloaderStubFactory's class-name, which is the default.
     * {@link #getFactory(String)}
     */
    static final String DEFAULT_CLASS_NAME
            = "com.sonyericsson.dlna.downloader.DownloaderStubFactoryImpl";

    /**
     * Gets an instance of factory implementation.
     *
     * Clients shall specify the class name of factory implementation.
     *
     * If it does not exist intentionally,
     * specify {@link #DEFAULT_CLASS_NAME} generally.
     *
     * @param factoryImplClassName
     *        The class name of the factory instance.
     * @return a DownloaderStubFactory instance
     *         (It could be null if something goes wrong.)
     */
    public static DownloaderStubFactory getFactory(String factoryImplClassName) {
        // The class needs a no-argument constructor reachable from here. Lookup, access and
        // instantiation failures are logged and give null. A class that is not a
        // DownloaderStubFactory makes the cast throw ClassCastException, which is not caught.
        DownloaderStubFactory factory = null;
        try {
            Class<?> factoryImplClass = Class.forName(factoryImplClassName);
            factory = (DownloaderStubFactory) factoryImplClass.newInstance();
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.toString());
        } catch (InstantiationException e) {
            Log.e(TAG, e.toString());
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.toString());
        }

        return factory;
    }

    /**
     * Creates an implementation of notification manager.
     * @param context The retrieved context.
     * @return NotificationManagerEx implementation.
     */
    public abstract NotificationManagerEx getNotificationManager(Context context);
}
