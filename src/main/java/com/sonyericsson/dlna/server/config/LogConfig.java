/*
 * Log tag plus a compile-time constant logging switch, set to false.
 */
package com.sonyericsson.dlna.server.config;

public class LogConfig {
    public static final String TAG = "SemcDlnaMediaServer";
    public static final boolean LOG_ENABLED = false;
}
