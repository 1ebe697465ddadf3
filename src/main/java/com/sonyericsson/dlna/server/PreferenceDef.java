/*
 * Names of the two preference files and the keys stored in them. As DmsUtil uses them,
 * PREF_CLIENT_COUNT belongs to PREF_DEFAULT, while the KEY_CLIENT_PREF_PREFIX entries belong to
 * PREF_CLIENTPREFERENCE.
 */
package com.sonyericsson.dlna.server;

public class PreferenceDef {
    public static final String KEY_CLIENT_PREF_PREFIX = "client_preference_";
    public static final String PREF_CLIENTPREFERENCE = "com.sonyericsson.dlna_preferences";
    public static final String PREF_CLIENT_COUNT = "client_count";
    public static final String PREF_DEFAULT = "com.sonyericsson.dlna-server";
    public static final String PREF_ENABLED_VALUE = "Enable";
    public static final String PREF_FIRST_TIME = "first_time";
    public static final String PREF_FRIENDLY_NAME = "freindly_name";
    public static final String PREF_STATUS = "dms_status";
}
