package com.sonyericsson.dlna.common;

/**
 * Config constants.
 */
public class DlnaConfig {
    /** Dlna package path */
    public static final String DLNA_PACKAGE_NAME = "com.sonyericsson.dlna";

    private static volatile String sHttpStubFactoryClassName;

    /** Name of the HttpStubFactory class to use; null means the default one. */
    public static String getHttpStubFactoryClassName() {
        return sHttpStubFactoryClassName;
    }

    public static void setHttpStubFactoryClassName(String className) {
        sHttpStubFactoryClassName = className;
    }
}
