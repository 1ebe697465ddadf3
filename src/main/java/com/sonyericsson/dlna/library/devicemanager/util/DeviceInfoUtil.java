package com.sonyericsson.dlna.library.devicemanager.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;

/**
 * Device information management class
 * 
 */
public class DeviceInfoUtil {

    /* Main tag name */
    private static final String TAG = "SemcDlnaPlayer";

    /* Sub Tag */
    private static final String SUB_TAG = "DeviceInfoUtil :";

    /* Preference name */
    public static final String PREFERENCE_NAME 
            = "device_information";

    /* UDN key */
    public static final String UDN_KEY 
            = "udn";

    /* Friend name key */
    public static final String FRIEND_NAME_KEY 
            = "friend_name_key";

    /* mac address key */
    public static final String MAC_ADDRESS_KEY 
            = "mac_address";

    /* device icn file name */
    public static final String DEVICE_ICON_FILE_NAME 
            = "deviceicon.png";

    /**
     * Returns the information of the device
     * 
     * @param context
     * @param udn
     * @return result(udn / friend name key / mac address)
     */
    public static String get(Context context, String udn) {
        SharedPreferences sharedpreferences 
                = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // A UDN that is not stored returns "" rather than null.
        String result = sharedpreferences.getString(udn, "");
        return result;
    }

    /**
     * segment: udn or keyname : friendlyname value : udn.
     * 
     * @param context Context 
     * @param key segment udn or keyname
     * @param value friendlyname or udn
     */
    public static void set(Context context, String key, String value) {
        SharedPreferences sharedpreferences
                = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Null is stored as "", so get() cannot tell a null value apart from an empty one.
        String setValue = "";
        if (value != null) {
            setValue = value;
        }
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(key, setValue);
        // apply() writes to disk asynchronously and returns before the write is done.
        editor.apply();
    }

    /**
     * Clear saved information of devices
     * 
     * @param context Context
     */
    public static void clearSavedDeviceInfo(Context context) {
        SharedPreferences sharedpreferences
                = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Convert byte array to bitmap data
     * 
     * @param bmpData
     * @return bitmap data
     */
    public static Bitmap convertDataToBmp(byte[] bmpData) {
        // bmpData must be non-null. BitmapFactory returns null for data it cannot decode.
        Bitmap bmp = BitmapFactory.decodeByteArray(bmpData, 0, bmpData.length);
        return bmp;
    }

    /**
     * Read bitmap data and return a byte array
     * 
     * @param context Context
     * @param filename file name
     * @return bitmap data
     */
    public static byte[] readDataFromBmp(Context context, String filename) throws Exception {
        // Failures are logged, not thrown. The method returns null when the file cannot be opened
        // or read.
        byte[] result = null;

        // read data in the file
        InputStream in = null;
        try {
            in = context.openFileInput(filename);
            // the size of array is fixed because read data from the fixed file
            byte[] buffer = new byte[in.available()];
            // This is a single read sized by available(). An empty file gives a zero-length array,
            // and a return of -1 leaves the result null.
            int readSize = in.read(buffer);
            in.close();
            if (0 <= readSize) {
                // the size of buffer is variable by considering that when could not read or read error occurs
                result = new byte[readSize];
                // The copy is trimmed to readSize, so a short read does not leave zero bytes at
                // the end.
                System.arraycopy(buffer, 0, result, 0, readSize);
            }
        } catch (Exception e) {
            Log.e(TAG, SUB_TAG + e.toString());
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e2) {
                    Log.e(TAG, SUB_TAG + e2.toString());
                }
            }
        }
        return result;
    }

    /**
     * Clear device icon images of device that are saved in local storage
     * 
     * @param context Context
     */
    public void clearDeviceIcon(Context context) {
        // Deletes only the one fixed icon file in app-private storage.
        context.deleteFile(DEVICE_ICON_FILE_NAME);
    }
}
