package com.draratro.huey.dlna;

import android.util.Log;

/**
 * {@link IrccipStatusCallback} class.
 */
class IrccipStatusCallback {
    private static final String TAG = "Huey";
    private int mStatus;

    /**
     * Stores the given status code and returns it.
     */
    public int updateStatus(int status) {
        mStatus = status;
        return status;
    }

    /**
     * Get the current Device Status as a string.
     */
    public String getStatusString() {
        String stat = "STOPPED";
        switch (mStatus) {
        case IrccipService.ERROR:
            stat = "ERROR";
            break;
        case IrccipService.STOPPED:
            stat = "STOPPED";
            break;
        case IrccipService.RUNNING:
            stat = "RUNNING";
            break;
        default:
        }
        Log.d(TAG, "IRCC-IP Status: " + stat);
        return stat;
    }

    /**
     * Get the stored status code.
     * @return status code
     */
    public int getStatus() {
        return mStatus;
    }
}
