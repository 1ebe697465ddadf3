package com.sonyericsson.dlna.server;

import android.net.Uri;

/**
 * Binder of DlnaNfcHandoverProxyService, bound by an outside NFC handover app.
 */
interface IDlnaNfcHandoverProxyService {
    void setPinCode(String macAddress);
    String getDmsUdn(String macAddress);
    void startDmsShare();
    void stopDmsShare();
    String getObjectId(in Uri mediaUri);
    String getFolderId(String objectId);
}
