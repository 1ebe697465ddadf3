/*
 * Implements the storage interface for tablets that have one shared storage, the primary shared
 * storage directory. Each call places it on either the internal or the card side, depending on the
 * device category. The instance holds no state, so every path, size and availability answer is
 * worked out again on each call, and exactly one side reports the real path, size and mounted
 * state while the other reports empty, 0 or false. A separate static probe uses reflection to
 * check whether certain StorageManager methods exist and caches the answer for the process.
 */
package com.sonyericsson.dlna.common;

import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.io.Serializable;

/**
 * A class to have storage property information for Sony tablet. This class includes available size,
 * availability check and storage path.
 *
 */
public class TabletStorageProperty implements IStorageProperty, Serializable {

    private static final boolean DEBUG = true;
    private static final String TAG = "SemcDlna: TabletStorageProperty: ";
    private static final String EMPTY_STORAGE_PATH = "";
    private static final String PACKAGE_NAME_STORAGE_MGR = "android.os.storage.StorageManager";
    /**
     * Together with isSemcFrameworkChecked, this caches the probe result; both are static, so the
     * cache is shared process-wide and is not part of serialized instances.
     */
    private static boolean isSemcFrameworkAvailable = false;
    private static boolean isSemcFrameworkChecked = false;

    /**
     * Gets current storage mode.
     *
     * @return INTERNAL_STORAGE_MODE: Current storage is emmc, EXTERNAL_CARD_MODE : Current storage
     * is external sd card.
     */
    public static int getCurrentStorageMode() {
        // Derived from the device category on every call, unlike the settable static mode in
        // StorageProperty.
        return isEmmcUsedAsMainStorage()
            ? StorageProperty.INTERNAL_STORAGE_MODE
            : StorageProperty.EXTERNAL_CARD_MODE;
    }

    /**
     * Checks whether external card is supported or not.
     *
     * @return Always false.
     */
    @Override
    public boolean isExternalCardSupported() {
        // Always false here, even when getExternalCardPath returns a non-empty path on a dual
        // tablet.
        return false;
    }

    /**
     * Gets internal storage path which is internal shared memory.
     *
     * @return Storage path if emmc is used as main storage, empty otherwise.
     */
    @Override
    public String getInternalStoragePath() {
        // On a dual tablet this is "", and the same directory is reported by getExternalCardPath
        // instead.
        return isEmmcUsedAsMainStorage() ? getStoragePath() : EMPTY_STORAGE_PATH;
    }

    /**
     * Gets external card path.
     *
     * @return Returns external card path.<br>
     */
    @Override
    public String getExternalCardPath() {
        return isEmmcUsedAsMainStorage() ? EMPTY_STORAGE_PATH : getStoragePath();
    }

    /**
     * Gets external card available size.
     *
     * @return available size if external card is used, 0 otherwise.
     */
    @Override
    public double getExternalCardAvailableSize() {
        // Mirrors getInternalStorageAvailableSize, so the free space of the one storage is
        // reported on only one side.
        return isEmmcUsedAsMainStorage() ? 0 : getStorageAvailableSize();
    }

    /**
     * Gets internal storage available size.
     *
     * @return available size if internal share memory is used, 0 otherwise.
     */
    @Override
    public double getInternalStorageAvailableSize() {
        return isEmmcUsedAsMainStorage() ? getStorageAvailableSize() : 0;
    }

    /**
     * Checks whether external card is available or not.
     *
     * @return True if external card is available, false otherwise.
     */
    @Override
    public boolean isExternalCardAvailable() {
        // Requires both the dual-tablet case and a mounted primary storage; either failing gives
        // false.
        return (!isEmmcUsedAsMainStorage() && isStorageAvailable());
    }

    /**
     * Checks whether internal storage is available or not.
     *
     * @return True if internal storage is available, false otherwise.
     */
    @Override
    public boolean isInternalStorageAvailable() {
        // True only on non-dual tablets whose primary storage is mounted.
        return (isEmmcUsedAsMainStorage() && isStorageAvailable());
    }

    /**
     * Checks whether the main external storage is removable.
     * @return True if emmc is not used as main storage, false otherwise.
     */
    @Override
    public boolean isMainExternalStorageRemovable() {
        return !isEmmcUsedAsMainStorage();
    }

    /**
     * Gets available size of the selected storage.
     *
     * @return Available size of each environment.
     */
    private double getStorageAvailableSize() {
        String path = getStoragePath();
        // The volume is always the same primary storage directory, whichever side asks for its
        // size.
        StatFs internalStorageStatFs = new StatFs(path);
        long blockSize = internalStorageStatFs.getBlockSize();
        long avaliableBlock = internalStorageStatFs.getAvailableBlocks();

        // Block size times available blocks, multiplied in long before the cast to double.
        return (double)(blockSize * avaliableBlock);
    }

    /**
     * Checks whether storage is available or not.
     *
     * @return True if storage is available, false otherwise.
     */
    private boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts as available; read-only and other states give false.
        String status = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * Gets storage path.
     *
     * @return Storage path.
     */
    private String getStoragePath() {
        // An absolute path is returned, and both getInternalStoragePath and getExternalCardPath
        // pass it on unchanged.
        File path = Environment.getExternalStorageDirectory();

        return path.getAbsolutePath();
    }

    /**
     * Check whether emmc used as main storage is or not. The judgment is based on whether Tablet is
     * Smart Tablet or Dual Tablet.
     *
     * @return If emmc using, true; Otherwise, return false;
     */
    private static boolean isEmmcUsedAsMainStorage() {
        // Every category except TABLET_DUAL, including categories that are not tablets, counts as
        // using eMMC as main storage.
        return (DeviceCategory.getDeviceCategory() != DeviceCategory.Category.TABLET_DUAL);
    }

    /**
     * Determines if the device supports the SEMC framework.
     *
     * Accesses the SEMC specific framework api's using java reflection. A log will be printed
     * when a runtime exception occurs. The result is cached after the first check.
     *
     * @return True if a SEMC device, otherwise false.
     */
    public static boolean isSemcFrameworkAvailable() {
        // After the first probe the cached result is returned, and this logging is not gated by
        // DEBUG.
        if (isSemcFrameworkChecked) {
            Log.d(TAG, "isSemcFrameworkAvailable is " + isSemcFrameworkAvailable);
            return isSemcFrameworkAvailable;
        }

        try {

            // A null result means the StorageType enum could not be obtained, which leaves the
            // flag false.
            Object[] volumesUnaccesibleObjs = MemberAccessor.getEnumObjectArray(
                    StorageManager.class, "StorageType");

            if (volumesUnaccesibleObjs != null) {
                // The looked-up methods are not kept; the flag is set to true only if all three
                // lookups finish without a RuntimeException.
                MethodAccessor
                    .getMethod(PACKAGE_NAME_STORAGE_MGR, "getVolumeState", new Class[] {
                        String.class
                    });
                MethodAccessor
                    .getMethod(PACKAGE_NAME_STORAGE_MGR, "getVolumePath", new Class[] {
                        volumesUnaccesibleObjs.getClass().getComponentType()
                    });
                MethodAccessor
                    .getMethod(PACKAGE_NAME_STORAGE_MGR, "getVolumePaths", (Class[]) null);
                if (DEBUG) {
                    Log.d(TAG, "Private api call of SEMC framework is enabled.");
                }
                isSemcFrameworkAvailable = true;
            } else {
                if (DEBUG) {
                    Log.d(TAG, "Private api call of SEMC framework is disabled.");
                }
            }
        } catch (RuntimeException e) {
            // A RuntimeException from any lookup leaves the flag false; since the checked flag is
            // still set, the failure is cached too.
            if (DEBUG) {
                Log.d(TAG, "Private api call of SEMC framework is disabled.", e);
            }
        } finally {
            // Set in finally, so the probe runs at most once per process whether it succeeds,
            // returns null or throws a RuntimeException.
            isSemcFrameworkChecked = true;
        }

        return isSemcFrameworkAvailable;
    }

}
