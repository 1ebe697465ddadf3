/*
 * Wraps a DlnaDmcParty.PartyDeviceState that may be null and substitutes fixed defaults when it
 * is, so a missing state can be queried without extra null checks.
 */
package com.sonyericsson.dlna.common.stub;

import com.draratro.huey.dlna.DlnaDmcParty;

import java.util.List;

public class PartyDeviceStateExImpl implements PartyDeviceStateEx {
    private DlnaDmcParty.PartyDeviceState mEntity = null;

    public PartyDeviceStateExImpl(DlnaDmcParty.PartyDeviceState state) {
        mEntity = state;
    }

    @Override
    public List<String> getListenerList() {
        return mEntity != null ? mEntity.getListenerList() : null;
    }

    @Override
    public int getNumberOfListeners() {
        // A missing state gives -1, not 0, so "unknown" stays distinct from "no listeners".
        return mEntity != null ? mEntity.getNumberOfListeners() : -1;
    }

    @Override
    public DlnaDmcParty.PartyMode getPartyMode() {
        // Without a state the defaults are IDLE mode, PRIVATE song and NOT_READY state, while the
        // list and id getters return null.
        return mEntity != null ? mEntity.getPartyMode()
                : DlnaDmcParty.PartyMode.IDLE;
    }

    @Override
    public DlnaDmcParty.PartySong getPartySong() {
        return mEntity != null ? mEntity.getPartySong()
                : DlnaDmcParty.PartySong.PRIVATE;
    }

    @Override
    public DlnaDmcParty.PartyState getPartyState() {
        return mEntity != null ? mEntity.getPartyState()
                : DlnaDmcParty.PartyState.NOT_READY;
    }

    @Override
    public String getSessionId() {
        return mEntity != null ? mEntity.getSessionId() : null;
    }

    @Override
    public String getSingerSessionId() {
        return mEntity != null ? mEntity.getSingerSessionId() : null;
    }

    @Override
    public String getSingerUuid() {
        return mEntity != null ? mEntity.getSingerUuid() : null;
    }

}
