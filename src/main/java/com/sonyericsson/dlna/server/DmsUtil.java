/*
 * Static helpers for the media server: preference-backed settings and a stored client list,
 * parsing of the AV client info string, a shared toast, date formatting, and explicit-intent
 * control of DlnaDmsServerConnectionService. The client list is split across two preference files.
 * Its count lives in PREF_DEFAULT under PREF_CLIENT_COUNT, while each entry lives in
 * PREF_CLIENTPREFERENCE under KEY_CLIENT_PREF_PREFIX plus its index. Entries and count must
 * therefore be written together, as saveClientInfoList does. canStartServer combines the network,
 * user switch, push and storage checks that ServerBroadcastReceiver runs before starting the
 * service.
 */
package com.sonyericsson.dlna.server;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.sonyericsson.dlna.common.NetworkUtil;
import com.sonyericsson.dlna.common.stub.ConnectivityManagerEx;
import com.sonyericsson.dlna.common.stub.WifiManagerEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DmsUtil {
    private static final char CHAR_EQUAL = '=';
    public static final String KEY_AV_VERSION = "av";
    public static final String KEY_COMPANY_NAME = "cn";
    public static final String KEY_MODEL_NAME = "mn";
    public static final String KEY_MODEL_VERSION = "mv";
    private static final String STRING_DOUBLEQUOTE = "\"";
    private static final String STRING_SEMICOLON = ";";
    private static final String SUB_TAG = "DmsUtil: ";
    private static final String TAG = "SemcDlnaMediaServer";
    /**
     * One toast is shared by every showToast call, so a new message replaces the text of the toast
     * already showing instead of stacking a second one.
     */
    private static Toast mToast = null;
    /**
     * Set while the push service streams through the server; it stands in for the user's switch.
     */
    private static boolean sStartDmsForPush = false;

    /**
     * Reads the NetworkInfo parcelable that a Wi-Fi state change intent carries under the
     * "networkInfo" extra, returning null when the extra is absent.
     */
    public NetworkInfo getNetworkInfo(Intent intent) {
        return (NetworkInfo) intent.getParcelableExtra("networkInfo");
    }

    /**
     * The user's on/off switch for the server; false when it has never been stored.
     */
    public static boolean getCheckBox(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PreferenceDef.PREF_DEFAULT, 0);
        return prefs.getBoolean(PreferenceDef.PREF_ENABLED_VALUE, false);
    }

    /**
     * Falls back to Build.MODEL when no context is given or when the stored name is empty or
     * missing, so an empty stored name is never returned.
     */
    public static String getFriendlyName(Context ctx) {
        String modelName = "";
        if (ctx == null) {
            return Build.MODEL;
        }
        SharedPreferences prefs = ctx.getSharedPreferences(PreferenceDef.PREF_DEFAULT, 0);
        if (prefs != null) {
            modelName = prefs.getString(PreferenceDef.PREF_FRIENDLY_NAME, "");
        }
        if (modelName.equals("")) {
            modelName = Build.MODEL;
        }
        return modelName;
    }

    public static int getStoredClientCount(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PreferenceDef.PREF_DEFAULT, 0);
        return prefs.getInt(PreferenceDef.PREF_CLIENT_COUNT, 0);
    }

    /**
     * Failures while writing are logged and swallowed, so callers get no signal that the count was
     * not stored.
     */
    public static void setStoredClientCount(Context ctx, int count) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PreferenceDef.PREF_DEFAULT, 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(PreferenceDef.PREF_CLIENT_COUNT, count);
            editor.apply();
        } catch (Exception ex) {
            Log.e("SemcDlnaMediaServer", SUB_TAG + ex.toString());
        }
    }

    /**
     * Reads one entry by index without checking it against the stored count; a missing key hands
     * null to ClientInfoHolder.stringToClientInfo.
     */
    public static ClientInfoHolder getStoredClientInfo(Context ctx, int index) {
        SharedPreferences prefs = ctx.getSharedPreferences(PreferenceDef.PREF_CLIENTPREFERENCE, 0);
        String tmpClientInfo = prefs.getString(PreferenceDef.KEY_CLIENT_PREF_PREFIX + index, null);
        return ClientInfoHolder.stringToClientInfo(tmpClientInfo);
    }

    /**
     * Clears the whole file first, which removes stale keys above the new size, then rewrites
     * entries at contiguous indexes 0 to size-1. The count goes to the other preference file, so
     * getStoredClientInfo(Context) reads exactly these entries. Example: saving a list of 2 after
     * a list of 3 leaves client_preference_0 and client_preference_1 with a count of 2.
     */
    public static void saveClientInfoList(Context ctx, List<ClientInfoHolder> clientInfoList) {
        SharedPreferences prefs = ctx.getSharedPreferences(PreferenceDef.PREF_CLIENTPREFERENCE, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        for (int i = 0; i < clientInfoList.size(); i++) {
            editor.putString(PreferenceDef.KEY_CLIENT_PREF_PREFIX + i, clientInfoList.get(i).toString());
        }
        editor.apply();
        setStoredClientCount(ctx, clientInfoList.size());
    }

    /**
     * Writes a single slot without updating the stored count, so an entry at an index at or above
     * that count is not returned by getStoredClientInfo(Context).
     */
    public static void setStoredClientInfo(Context ctx, ClientInfoHolder clientInfo, int index) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PreferenceDef.PREF_CLIENTPREFERENCE, 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PreferenceDef.KEY_CLIENT_PREF_PREFIX + index, clientInfo.toString());
            editor.apply();
        } catch (Exception ex) {
            Log.e("SemcDlnaMediaServer", SUB_TAG + ex.toString());
        }
    }

    /**
     * Reads indexes 0 to count-1, skipping keys that are missing or that stringToClientInfo cannot
     * parse. Example: a count of 3 with index 1 unreadable returns two holders. The rewrite below
     * then stores them as indexes 0 and 1 with a count of 2.
     */
    public static List<ClientInfoHolder> getStoredClientInfo(Context ctx) {
        List<ClientInfoHolder> retList = new ArrayList<>();
        SharedPreferences prefs = ctx.getSharedPreferences(PreferenceDef.PREF_CLIENTPREFERENCE, 0);
        if (prefs != null) {
            int clientCount = getStoredClientCount(ctx);
            boolean noProblem = true;
            for (int i = 0; i < clientCount; i++) {
                String tmpClientInfo = prefs.getString(PreferenceDef.KEY_CLIENT_PREF_PREFIX + i, null);
                if (tmpClientInfo != null) {
                    ClientInfoHolder tempClientInfoHolder = ClientInfoHolder.stringToClientInfo(tmpClientInfo);
                    if (tempClientInfoHolder != null) {
                        retList.add(tempClientInfoHolder);
                    } else {
                        noProblem = false;
                    }
                } else {
                    noProblem = false;
                }
            }
            // Rewrite the stored list when entries were missing or unreadable
            if (!noProblem) {
                saveClientInfoList(ctx, retList);
            }
        }
        return retList;
    }

    /**
     * Removes every entry for which isPending is true and saves the rest. Because the list comes
     * from getStoredClientInfo(Context), unreadable entries are dropped as well.
     */
    public static void clearTempAllowClientInfos(Context ctx) {
        ClientInfoHolder client;
        List<ClientInfoHolder> clientList = getStoredClientInfo(ctx);
        Iterator<ClientInfoHolder> iterator = clientList.iterator();
        while (iterator.hasNext()) {
            client = iterator.next();
            if (client != null && client.isPending()) {
                iterator.remove();
            }
        }
        saveClientInfoList(ctx, clientList);
    }

    /**
     * The toast is created from the first context passed and reused with that context afterwards.
     */
    public static void showToast(Context context, String message) {
        if (mToast == null) {
            mToast = Toast.makeText(context, "", 1);
        }
        mToast.setText(message);
        mToast.show();
    }

    /**
     * Splits the input on semicolons and splits each piece at its first char 61 into a trimmed key
     * and a trimmed value. One double quote is removed from each end of the value, so a value
     * written in quotes, such as 1.0, is stored as 1.0. Pieces that lack that char, or start with
     * it, are skipped, and a later duplicate key overwrites the earlier one. Null or empty input,
     * or input without that char after position 0, gives an empty map.
     */
    public static Map<String, String> parseAvClietntInfo(String _avClientInfo) {
        Map<String, String> resultInfoMap = new HashMap<>();
        if (_avClientInfo != null && _avClientInfo.length() != 0 && _avClientInfo.indexOf(61) > 0) {
            String[] tmpAvClientInfoString = _avClientInfo.split(";");
            for (int i = 0; i < tmpAvClientInfoString.length; i++) {
                int splitIndex = tmpAvClientInfoString[i].indexOf(61);
                if (splitIndex > 0) {
                    String tempKey = tmpAvClientInfoString[i].substring(0, splitIndex).trim();
                    String tempValue = tmpAvClientInfoString[i].substring(splitIndex + 1, tmpAvClientInfoString[i].length()).trim();
                    if (tempValue.indexOf("\"") == 0) {
                        tempValue = tempValue.substring(1);
                    }
                    if (tempValue.lastIndexOf("\"") == tempValue.length() - 1 && tempValue.length() > 0) {
                        tempValue = tempValue.substring(0, tempValue.length() - 1);
                    }
                    resultInfoMap.put(tempKey, tempValue);
                }
            }
        }
        return resultInfoMap;
    }

    /**
     * Formats the millisecond time with the user's date format and time format, joined by a comma
     * and a space.
     */
    public static String convertTimeToString(Context context, long datelong) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(DateFormat.getDateFormat(context).format(Long.valueOf(datelong)));
        stringBuffer.append(',');
        stringBuffer.append(' ');
        stringBuffer.append(DateFormat.getTimeFormat(context).format(Long.valueOf(datelong)));
        return stringBuffer.toString();
    }

    /**
     * True for external storage mounted read-write or read-only; any other state counts as
     * unavailable.
     */
    public static boolean isExternalMediaEnabled() {
        String state = Environment.getExternalStorageState();
        boolean retValue = false;
        if (state.equals("mounted") || state.equals("mounted_ro")) {
            retValue = true;
        }
        return retValue;
    }

    /**
     * The explicit component is what routes the intent to DlnaDmsServerConnectionService; the MAIN
     * action plays no part in selecting it.
     */
    static void startServerService(Context context) {
        Intent startServiceIntent = new Intent("android.intent.action.MAIN");
        ComponentName componentName = new ComponentName(context, DlnaDmsServerConnectionService.class);
        startServiceIntent.setComponent(componentName);
        context.startService(startServiceIntent);
    }

    /**
     * Starts the service through the application context before binding. It therefore stays
     * running as a started service after this caller unbinds, until stopService is called. Returns
     * the result of bindService.
     */
    public static boolean startAndBindServerService(Context context, ServiceConnection service) {
        Intent bindServiceIntent = new Intent("android.intent.action.MAIN");
        ComponentName componentName = new ComponentName(context, DlnaDmsServerConnectionService.class);
        bindServiceIntent.setComponent(componentName);
        context.getApplicationContext().startService(bindServiceIntent);
        return context.bindService(bindServiceIntent, service, 1);
    }

    static boolean bindServerService(Context context, ServiceConnection service) {
        Intent bindServiceIntent = new Intent("android.intent.action.MAIN");
        ComponentName componentName = new ComponentName(context, DlnaDmsServerConnectionService.class);
        bindServiceIntent.setComponent(componentName);
        return context.bindService(bindServiceIntent, service, 1);
    }

    /**
     * Unbinds before stopping; the service is only destroyed once no other client is still bound
     * to it.
     */
    static void unbindAndStopServerService(Context context, ServiceConnection service) {
        Intent startServiceIntent = new Intent("android.intent.action.MAIN");
        ComponentName componentName = new ComponentName(context, DlnaDmsServerConnectionService.class);
        startServiceIntent.setComponent(componentName);
        context.unbindService(service);
        context.getApplicationContext().stopService(startServiceIntent);
    }

    public static void unbindServerService(Context context, ServiceConnection service) {
        context.unbindService(service);
    }

    static void stopServerService(Context context) {
        Intent startServiceIntent = new Intent("android.intent.action.MAIN");
        ComponentName componentName = new ComponentName(context, DlnaDmsServerConnectionService.class);
        startServiceIntent.setComponent(componentName);
        context.stopService(startServiceIntent);
    }

    /**
     * Held in a static field, so the flag lasts as long as the process and is lost when the
     * process ends.
     */
    public static void setStartDmsForPush(boolean startDmsForPush) {
        sStartDmsForPush = startDmsForPush;
    }

    static boolean isStartDmsForPush() {
        return sStartDmsForPush;
    }

    /**
     * Evaluation short-circuits, so the later checks do not run once one of them fails. The push
     * flag stands in for the user's switch.
     */
    static boolean canStartServer(Context context, WifiManagerEx wifiManagerEx, ConnectivityManagerEx connectivityManagerEx) {
        return NetworkUtil.isWifiConnected(wifiManagerEx) && NetworkUtil.isAccessPointConnected(connectivityManagerEx) && (getCheckBox(context) || sStartDmsForPush) && isExternalMediaEnabled();
    }
}
