/*
 * Passes each DMS and DMR list change and metadata update straight to DmsCursor's static method of
 * the same name, returning that method's result unchanged.
 */
package com.draratro.huey.dlna;

/**
 * DLNA device list callback.
 * 
 */
class DeviceListCallback {
    
    /**
     * Arguments go through unchecked, so any match between num and the array lengths is up to the
     * caller and DmsCursor.
     */
    public int notifyDmsListChanged(int num, String[] fnList, String[] udnList, int[] deviceState, int[] deviceErrorCode) {
        return(DmsCursor.notifyDmsListChanged(num, fnList, udnList, deviceState, deviceErrorCode));
    }

    public int notifyDmrListChanged(int num, String[] fnList, String[] udnList, int[] deviceState, int[] deviceErrorCode) {
        return(DmsCursor.notifyDmrListChanged(num, fnList, udnList, deviceState, deviceErrorCode));
    }

    /**
     * The dmsList array reaches DmsCursor as the same reference, not as a copy.
     */
    public int updateDmsMetadataList(int num, DeviceMetadata[] dmsList) {
        return(DmsCursor.updateDmsMetadataList(num, dmsList));
    }

    public int updateDmrMetadataList(int num, DeviceMetadata[] dmrList) {
        return(DmsCursor.updateDmrMetadataList(num, dmrList));
    }
    
}
