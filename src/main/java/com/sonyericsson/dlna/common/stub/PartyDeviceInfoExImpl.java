/*
 * Wraps a DlnaDmcParty.PartyDeviceInfo, which may be null.
 */
package com.sonyericsson.dlna.common.stub;

import com.draratro.huey.dlna.DlnaDmcParty;

public class PartyDeviceInfoExImpl implements PartyDeviceInfoEx {
    private DlnaDmcParty.PartyDeviceInfo mEntity = null;

    public PartyDeviceInfoExImpl(DlnaDmcParty.PartyDeviceInfo deviceInfo) {
        mEntity = deviceInfo;
    }

    @Override
    public int getSingerCapability() {
        // Both getters return 0 instead of throwing when no device info was supplied.
        return mEntity != null ? mEntity.getSingerCapability() : 0;
    }

    @Override
    public int getTransportPort() {
        return mEntity != null ? mEntity.getTransportPort() : 0;
    }
}
