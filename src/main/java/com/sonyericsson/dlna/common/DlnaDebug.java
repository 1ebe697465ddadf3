package com.sonyericsson.dlna.common;

/**
 * Common debug config.
 */
public interface DlnaDebug {
    /** define debugging output or not */
    public static final boolean DEBUG = false;
    /** define performance output or not */
    public static final boolean PERFORMANCE = false;

    /** define function output or not */
    public static final boolean FUNCTION = false;

    /** log tag */
    public static final String LOGTAG = "SemcDlna";
}
