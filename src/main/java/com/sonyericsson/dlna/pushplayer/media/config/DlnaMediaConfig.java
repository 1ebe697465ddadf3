package com.sonyericsson.dlna.pushplayer.media.config;

public class DlnaMediaConfig {

    /** DMS package name. */
    public static final String DLNA_SERVER_PACKAGE_NAME = "com.sonyericsson.dlna";

    /** The default dir of DMS server. */
    public static final String DLNA_DMS_SERVER_DEFALT_DIR = "/data/data/"
            + DLNA_SERVER_PACKAGE_NAME + "/files";

    /**
     * Defines a String constant for the broadcasted intent action indicating that the
     * DMS status has changed.
     * */
    public static final String DMSUTIL_STATUS_CHANGED_ACTION =
            "com.sonyericsson.dlnamedia.util.DMS_STATUS_CHANGED";
    /** Defines a String constant for EXTRA_DMSUTIL_CONTEXTLIST. */
    public static final String EXTRA_DMSUTIL_CONTEXTLIST = "connectedContextList";
    /** Defines a String constant for EXTRA_DMSUTIL_STATUS. */
    public static final String EXTRA_DMSUTIL_STATUS = "dmsutil_status";

    /**
     * This field is not final. Manager passes it to PlayerStubFactory.getFactory, so changing it
     * at runtime changes the factory used for players created afterwards.
     */
    public static String PLAYER_STUB_FACTORY_CLASSNAME =
            "com.sonyericsson.dlna.pushplayer.media.impl.wrapper.PlayerStubFactoryImpl";

    public static String HTTP_STUB_FACTORY_CLASSNAME = "com.sonyericsson.dlna.common.stub.HttpStubFactoryImpl";
}
