package com.sonyericsson.dlna.common;

/**
 * Config constants.
 */
public class DlnaConfig {
    /** Dlna package path */
    public static final String DLNA_PACKAGE_NAME = "com.sonyericsson.dlna";
}
