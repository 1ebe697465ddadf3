/*
 * Reads and writes small values kept in four SharedPreferences files, each opened by name through
 * the given Context. The files hold the welcome-guide first-time flag, the last phone Wi-Fi SSID,
 * the DTCP move data-storage setting and the party-streaming flag. Every write uses apply, so a
 * change reaches memory at once and disk asynchronously. Each getter supplies a default for a key
 * that was never written, which is also what it returns after a master reset deletes these files.
 */
package com.sonyericsson.dlna;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.sonyericsson.dlna.common.TabletStorageProperty;

/**
 * Utility class Preference.
 */
public class PrefUtil {

    private static final String TAG = "SemcDlna: PrefUtil: ";

    /**
     * Welcome guide preference.
     */
    private static final String PREFERENCES = "welcomeguide";

    /**
     * Mark the welcome guide was shown.
     */
    private static final String PREF_FIRST_TIME = "first_time";

    /**
     * File name and key for the saved SSID, used only by getSsid and saveSsid.
     */
    private static final String PREFERENCES_PULL = "pull";

    private static final String PREF_PULL_SSID = "pull_ssid";

    /**
     * Preference file for DTCP move.
     */
    public static final String PREFERENCES_DTCP_MOVE = "dtcp_move";

    /**
     * PREF_DTCP_MOVE_DATA_STORAGE.
     */
    public static final String PREF_DTCP_MOVE_DATA_STORAGE = "dtcp_move_data_storage";

    /**
     * preference for Party Streaming.
     */
    private static final String PARTY_STREAM_PREFERENCES = "partystream";
    /**
     * pref key for Party Streaming.
     */
    private static final String PREF_PARTY_STREAM = "party_stream";

    /**
     * Set first time flag status
     *
     * @param context
     *            Context
     */
    public static void setFirstTimeFlag(Context context) {
        // Failures while opening or editing the preferences are logged and swallowed, so the
        // caller gets no signal that the flag was not written.
        try {
            SharedPreferences preference = context.getSharedPreferences(PREFERENCES, 0);
            Editor editor = preference.edit();
            editor.putBoolean(PREF_FIRST_TIME, false);
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Indicates if this is the first time flow has been started since last master reset
     * 
     * @param context
     * @return true if it is the first time it has been started
     */
    public static boolean isFirstTime(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCES, 0);
        // Defaults to true: until setFirstTimeFlag writes false, or after clearPreferences or a
        // reset removes the key, this reports a first run.
        return preference.getBoolean(PREF_FIRST_TIME, true);
    }

    /**
     * Clear shared_pref information.
     * 
     * @param context
     */
    public static void clearPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, 0);
        Editor editor = preferences.edit();
        // Clears only the welcome-guide file, so just the first-time flag returns to its default;
        // the pull, DTCP move and party-stream files are untouched.
        editor.clear();
        editor.apply();
    }

    /**
     * Gets ssid of the phone wifi connected.
     * 
     * @param context
     * @return null if was not previously connected, ssid of the latest connected phone wifi
     */
    public static String getSsid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_PULL, 0);
        return preferences.getString(PREF_PULL_SSID, null);
    }

    /**
     * Saves ssid of the phone wifi connected.
     * 
     * @param context
     * @param phoneWifiSSID
     *            Phone wifi SSID
     */
    public static void saveSsid(Context context, String phoneWifiSSID) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_PULL, 0);
        Editor editor = preferences.edit();
        editor.putString(PREF_PULL_SSID, phoneWifiSSID);
        editor.apply();
    }

    /**
     * get current dtcp move home setting value
     * 
     * @param context
     * @return current data storage setting
     */
    public static int getCurrentDataStorage(Context context) {
        int currentDataStorageSetting;
        // When isSemcFrameworkAvailable is true, the saved preference is read with a default of 1.
        // Otherwise the mode comes straight from TabletStorageProperty and the preference is not
        // consulted.
        if (TabletStorageProperty.isSemcFrameworkAvailable()) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_DTCP_MOVE,
                    Context.MODE_WORLD_READABLE);
            currentDataStorageSetting = preferences.getInt(PREF_DTCP_MOVE_DATA_STORAGE, 1);
        } else {
            currentDataStorageSetting = TabletStorageProperty.getCurrentStorageMode();
        }
        return currentDataStorageSetting;
    }

    /**
     * save current dtcp move home setting value
     * 
     * @param context
     * @param dataStorageSetting
     *            data storage setting
     */
    public static void saveCurrentDataStorage(Context context, int dataStorageSetting) {
        // Always writes the preference, even on devices where getCurrentDataStorage reads
        // TabletStorageProperty instead; there the saved value is not what the getter returns.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_DTCP_MOVE,
                Context.MODE_WORLD_READABLE);
        Editor editor = preferences.edit();
        editor.putInt(PREF_DTCP_MOVE_DATA_STORAGE, dataStorageSetting);
        editor.apply();
    }

    /**
     * Mark the party streaming status.
     *
     * @param context
     *            Context
     * @param isPartyStreaming
     *            Indicator
     */
    public static void setIsPartyStreaming(Context context, boolean isPartyStreaming) {
        // As in setFirstTimeFlag, any exception is only logged, and the flag may be left at its
        // previous value.
        try {
            SharedPreferences pref = context.getSharedPreferences(PARTY_STREAM_PREFERENCES, 0);
            Editor edit = pref.edit();
            edit.putBoolean(PREF_PARTY_STREAM, isPartyStreaming);
            edit.apply();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * is Party Streaming.
     *
     * @param context
     *            Context
     * @return PartyStreaming status.
     */
    public static boolean isPartyStreaming(Context context) {
        // MODE_PRIVATE is 0, so this opens the same file the setter opens with mode 0; the default
        // false means not streaming until the setter has stored true.
        SharedPreferences preference = context.getSharedPreferences(PARTY_STREAM_PREFERENCES,
                Context.MODE_PRIVATE);
        return preference.getBoolean(PREF_PARTY_STREAM, false);
    }

}
