/*
 * Chooses at run time, by class name, the factory that wraps the DLNA player, remote control and
 * party objects for one renderer device. getFactory loads and instantiates the named subclass
 * reflectively and returns null when that fails, so callers must check the result. Each factory
 * then builds wrappers from a context, the UPnP control point service and a device UDN.
 */
package com.sonyericsson.dlna.pushplayer2.service;

import android.content.Context;

import com.draratro.huey.dlna.IUpnpServiceCp;
import com.sonyericsson.dlna.common.stub.DlnaDmcPartyEx;
import com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx;
import com.sonyericsson.dlna.common.stub.DlnaDmcRcEx;

/**
 * Wrapper factory class for the Stub classes.
 */
public abstract class PushServiceStubFactory {

    /**
     * Default class name for the {@link PushServiceStubFactory}.
     */
    public static final String DEFAULT_CLASS_NAME = PushServiceStubFactoryImpl.class.getName();

    /**
     * This will get a factory for the provided factory class name.
     *
     * @param factoryClassName The factory class name
     * @return The {@link PushServiceStubFactory}
     */
    public static PushServiceStubFactory getFactory(String factoryClassName) {
        // Stays null when the class cannot be found, accessed or instantiated.
        PushServiceStubFactory factory = null;
        try {
            // Class.forName loads and initialises the class with this class's loader. newInstance
            // then needs a no-argument constructor it can reach.
            Class<?> factoryClass = Class.forName(factoryClassName);
            // A class that is not a PushServiceStubFactory subclass makes this cast throw
            // ClassCastException, which is not caught here. An exception thrown by the constructor
            // itself also propagates.
            factory = (PushServiceStubFactory)factoryClass.newInstance();
        } catch (IllegalAccessException ex) {
            // Nothing more to do.
        } catch (InstantiationException ex) {
            // Nothing more to do.
        } catch (ClassNotFoundException ex) {
            // Nothing more to do.
        }
        return factory;
    }

    /**
     * @param context the context for the service.
     * @param service the UPnP control point service
     * @param deviceUdn the device's UDN
     *
     * @see DlnaDmcPlayer#create(Context, IUpnpServiceCp, String)
     *
     * @return the external player stub instance.
     */
    public abstract DlnaDmcPlayerEx getDlnaDmcPlayer(Context context, IUpnpServiceCp service, String deviceUdn);

    /**
     * @param context the context for the service.
     * @param service the UPnP control point service
     * @param deviceUdn the device's UDN
     *
     * @see DlnaDmcRc#create(Context, IUpnpServiceCp, String)
     *
     * @return the external rc stub instance.
     */
    public abstract DlnaDmcRcEx getDlnaDmcRc(Context context, IUpnpServiceCp service, String deviceUdn);

    /**
     * @param context the context for the service.
     * @param service the UPnP control point service
     * @param deviceUdn the device's UDN
     *
     * @see DlnaDmcParty#create(Context, IUpnpServiceCp, String)
     *
     * @return the external party interface instance.
     */
    public abstract DlnaDmcPartyEx getDlnaDmcParty(Context context, IUpnpServiceCp service, String deviceUdn);
}
