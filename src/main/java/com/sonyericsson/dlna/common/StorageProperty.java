/*
 * Reports the paths, mounted state and free space of two storages: the primary shared storage,
 * treated as internal, and a card volume found through StorageManager. The paths are fixed once in
 * the constructor, but mount state and free space are read fresh on every call. The static storage
 * mode is shared by all instances, and isExceedLimitationSize uses it together with the tablet
 * check to apply the single-file size cap. Static helpers format byte counts for display and add a
 * small margin to file sizes.
 */
package com.sonyericsson.dlna.common;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import com.sonyericsson.dlna.library.LibraryUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;

/**
* A class to have physical storage information that includes available size, availability check, and path.
*
*
*/
public class StorageProperty implements IStorageProperty {

    /**
     * These are 1 MiB (1,048,576 bytes) and 1 GiB (1,073,741,824 bytes), used as the unit
     * thresholds in getFormatedSize.
     */
    public final static long SIZE_OF_ONE_MB = 0x100000;
    public final static long SIZE_OF_ONE_GB = 0x40000000;

    /**
     * SD card single file size limitation
     */
    public final static long SD_CARD_SINGLE_FILE_SIZE_LIMITATION = 0x100000000L;

    /**
     * A number of bytes that getEnlargedSize adds to a file size.
     */
    public final static long FILE_SIZE_BUFFER = 10;

    /**
     * Stored storage paths.
     */
    private String mInternalStoragePath;
    private String mExternalCardPath;

    /**
    * Storage mode type: internal storage
    */
    public final static int INTERNAL_STORAGE_MODE = 1;

    /**
     * Static, so a mode set through any caller applies process-wide; it defaults to internal
     * storage until setCurrentStorageMode changes it.
     */
    private static int currentStorageMode = INTERNAL_STORAGE_MODE;

    /**
    * Storage mode type: external card (SD Card)
    */
    public final static int EXTERNAL_CARD_MODE = 2;

    /**
     * Storage Manager to get path of sd card
     */
    protected StorageManager mStorageManager;

    private static final String TAG = "SemcDlna: StorageProperty: ";
    private static boolean DEBUG = true;

    public final static String SERIALIZABLE_KEY = "StorageProperty";

    public final static String PREFIX_URI = "file://";

    public final static String STRING_UNIT_KBIT = "K";
    public final static String STRING_UNIT_MEGABIT = "M";
    public final static String STRING_UNIT_GBIT = "G";

    public static int getCurrentStorageMode() {
        return currentStorageMode;
    }

    public static void setCurrentStorageMode(int currentStorageMode) {
        StorageProperty.currentStorageMode = currentStorageMode;
    }

    /**
     * Constructor
     */
    public StorageProperty(Context context) {
        // The internal path is the primary shared storage directory, the same volume whose state
        // isInternalStorageAvailable checks.
        mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        File path = Environment.getExternalStorageDirectory();
        mInternalStoragePath = path.getPath();
        try {
            // If no card volume is found, the path becomes the empty string, and the card checks
            // then compare that empty string against the volume list.
            mExternalCardPath = getVolumePath(mStorageManager);
        } catch (FileNotFoundException e) {
            mExternalCardPath = "";
            Log.w(TAG, "Get sd card path failed");
        }
    }

    /**
     * The path of the SD card: the first removable volume that is not the primary one.
     */
    private static String getVolumePath(StorageManager storageManager) throws FileNotFoundException {
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            if (volume.isRemovable() && !volume.isPrimary() && volume.getDirectory() != null) {
                return volume.getDirectory().getPath();
            }
        }
        throw new FileNotFoundException("No external card volume");
    }

    /**
     * Get the external card path, which is used as storage for DLNA contents.
     */
    @Override
    public String getExternalCardPath() {
        if (DEBUG) {
            Log.d(TAG, "getExternalCardPath = " + mExternalCardPath);
        }

        return mExternalCardPath;
    }

    /**
    * Get the internal storage path.
    */
    @Override
    public String getInternalStoragePath() {
        if (DEBUG) {
            Log.d(TAG, "getInternalStoragePath = " + mInternalStoragePath);
        }

        return mInternalStoragePath;
    }

    /**
     * Check if the external card path is one of the volume paths of the device.
     */
    @Override
    public boolean isExternalCardSupported() {
        // The card counts as supported only if its stored path exactly matches one of the device's
        // current volume paths.
        if (mExternalCardPath != null) {
            String [] volumePaths = mStorageManager.getVolumePaths();

            for (String path : volumePaths) {
                if (mExternalCardPath.equals(path)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }
    /**
    * # Get external card available space.
    */
    @Override
    public double getExternalCardAvailableSize() {
        // Free space is block size times available blocks, for example 4096 × 250000 =
        // 1,024,000,000 bytes; an unavailable card reports 0.0.
        if (isExternalCardAvailable() && (mExternalCardPath != null)) {
            StatFs externalCardStatFs = new StatFs(mExternalCardPath);
            long blockSize = externalCardStatFs.getBlockSize();
            long avaliableBlock = externalCardStatFs.getAvailableBlocks();
            // The multiplication is done in long before the cast, so the result is exact up to the
            // long range.
            return (double)(blockSize * avaliableBlock);
        } else {
            return 0.0;
        }
    }

    /**
    * # Get the internal storage available space.
    */
    @Override
    public double getInternalStorageAvailableSize() {
        if (isInternalStorageAvailable()) {
            StatFs internalStorageStatFs = new StatFs(mInternalStoragePath);
            long blockSize = internalStorageStatFs.getBlockSize();
            long avaliableBlock = internalStorageStatFs.getAvailableBlocks();
            return (double)(blockSize * avaliableBlock);
        } else {
            return 0.0;
        }
    }

    /**
    * # Checking external card status
    */
    @Override
    public boolean isExternalCardAvailable() {
        // The support check runs first, so getVolumeState is only queried for a path that is a
        // known volume.
        if ( isExternalCardSupported() == false) {
            return false;
        }

        String status = mStorageManager.getVolumeState(mExternalCardPath);

        if (Environment.MEDIA_MOUNTED.equals(status)) {
            return true;
        } else {
            return false;
        }
    }

    /**
    * # Checking storage status
    */
    @Override
    public boolean isInternalStorageAvailable() {
        // The state of the primary shared storage decides availability; only MEDIA_MOUNTED counts,
        // and read-only or removed states count as unavailable.
        String status = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(status)) {
            return true;
        } else {
            return false;
        }

    }

    public static boolean isCurrentStorageSdCard() {
        return (currentStorageMode == EXTERNAL_CARD_MODE);
    }

    /**
     * Picks the largest unit whose threshold the value reaches and keeps at most two decimals
     * without trailing zeros. For example, 1536 gives "1.5KB", 1572864 gives "1.5MB", and
     * 1073741824 gives "1GB"; values under 1 MiB, including 0, are shown in KB.
     */
    public static String getFormatedSize(double byteSize) {
        String unit = STRING_UNIT_KBIT + "B";

        DecimalFormat decimalFormat = new DecimalFormat("#.##");

        if (byteSize >= SIZE_OF_ONE_GB) {
            double gigaBitesize = byteSize / 1024 / 1024 / 1024 ;
            unit = STRING_UNIT_GBIT + "B";

            return decimalFormat.format(gigaBitesize) + unit;
        } else if (byteSize >= SIZE_OF_ONE_MB) {
            double megaByteSize = byteSize / 1024 / 1024;
            unit = STRING_UNIT_MEGABIT + "B";

            return decimalFormat.format(megaByteSize) + unit;
        } else {
            double kiloByteSize = byteSize / 1024 ;
            return decimalFormat.format(kiloByteSize) + unit;
        }
    }

    @Override
    public boolean isMainExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    /**
     * For example, a 1000-byte file gives 1010 bytes.
     */
    public static long getEnlargedSize(long fileSizeExcludingBuffer) {
        return (fileSizeExcludingBuffer + FILE_SIZE_BUFFER);
    }

    /*
     * Returns true when the size is over the limit
     */
    public static boolean isExceedLimitationSize(long availableSize) {
        // Both conditions must hold. The size must be strictly above 4 GiB, so exactly
        // 4,294,967,296 returns false, and the current mode must be SD card or the device must be
        // a Sony tablet.
        return (
                (availableSize > SD_CARD_SINGLE_FILE_SIZE_LIMITATION)
                &&  (isCurrentStorageSdCard() || LibraryUtil.isSonyTablet())
               );
    }
}
