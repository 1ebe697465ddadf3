/*
 * Passes every DlnaDmcPartyEx call on to one wrapped DlnaDmcParty. Results come back unchanged,
 * except that state and device info objects are wrapped in PartyDeviceStateExImpl and
 * PartyDeviceInfoExImpl.
 */
package com.sonyericsson.dlna.common.stub;

import com.draratro.huey.dlna.DlnaDmcParty;

import java.util.List;

public class DlnaDmcPartyExImpl implements DlnaDmcPartyEx {

    private DlnaDmcParty mEntity = null;

    /**
     * The entity is not checked for null, so a null entity makes every method throw
     * NullPointerException.
     */
    public DlnaDmcPartyExImpl(DlnaDmcParty entity) {
        mEntity = entity;
    }

    @Override
    public String start(DlnaDmcParty.PartyMode party_mode, List<String> num) {
        // The party mode and the list go through unchanged, and the returned String comes straight
        // from the entity.
        return mEntity.start(party_mode, num);
    }

    @Override
    public int abort(String session_id) {
        return mEntity.abort(session_id);
    }

    @Override
    public int entry(String session_id, List<String> num) {
        return mEntity.entry(session_id, num);
    }

    @Override
    public int leave(String session_id, List<String> num) {
        return mEntity.leave(session_id, num);
    }

    @Override
    public PartyDeviceStateEx getState() {
        PartyDeviceStateEx result = null;
        DlnaDmcParty.PartyDeviceState state = mEntity.getState();
        // A null state stays null, so callers can tell that no state is available.
        if (state != null) {
            result = new PartyDeviceStateExImpl(state);
        }
        return result;
    }

    @Override
    public PartyDeviceInfoEx getDeviceInfo() {
        PartyDeviceInfoEx result = null;
        DlnaDmcParty.PartyDeviceInfo info = mEntity.getDeviceInfo();
        // As with getState, a null info is returned as null and not wrapped.
        if (info != null) {
            result = new PartyDeviceInfoExImpl(info);
        }
        return result;
    }
}
