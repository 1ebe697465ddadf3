/*
 * Shared constants for the DLNA server: the configuration directory, a client limit of 16, and the
 * default wrapper factory class names.
 */
package com.sonyericsson.dlna.server;

public class DlnaServerConfig {
    
    public static final String DLNA_SERVER_CONFIG_DIR = "/system/usr/semc/dlna/server/config";
    public static final int MAX_CLIENT_NUMBER = 16;
    
    public static String DLNA_MEDIA_STUB_FACTORY_CLASSNAME
    = "com.sonyericsson.dlna.server.wrapper.DlnaServerFactoryImpl";

    public static String WIFI_UTIL_STUB_FACTORY_CLASSNAME
            = "com.sonyericsson.dlna.server.wrapper.WiFiUtilFactoryImpl";
}
