package com.sonyericsson.dlna.common;

/**
 * This interface is used for getting storage information.
 */
public interface IStorageProperty {

    /**
     * Returns true if there is a mounted external card.
     * 
     * @return true if there is a mounted external card, otherwise false.
     */
    public boolean isExternalCardAvailable();

    /**
     * Returns true if there is an internal storage.
     * 
     * @return true if there is an internal storage, otherwise false.
     */
    public boolean isInternalStorageAvailable();

    /**
     * Returns the path of the external card. (means *.sd card or usb drive)
     * 
     * @return The path of the external card.
     */
    public String getExternalCardPath();

    /**
     * Returns the available external card size.
     * 
     * @return The available size.
     */
    public double getExternalCardAvailableSize();

    /**
     * Returns the path of the internal storage.
     * 
     * @return The path of the internal storage.
     */
    public String getInternalStoragePath();

    /**
     * Returns the available internal storage size.
     * 
     * @return The available internal storage size.
     */
    public double getInternalStorageAvailableSize();

    /**
     * Returns true if the main external storage is removable. (means external
     * card)
     * 
     * @return true if the main external storage is removable, otherwise false.
     */
    public boolean isMainExternalStorageRemovable();

    /**
     * Returns true if the OS supports external card.
     * 
     * @return true if the OS supports external card, otherwise false.
     */
    public boolean isExternalCardSupported();

}
