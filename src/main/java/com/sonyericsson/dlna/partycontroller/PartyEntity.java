/*
 * One party: its session, its singer and its listeners, and the master volume the UI shows. The
 * party operations go to the singer's Party service.
 */
package com.sonyericsson.dlna.partycontroller;

import com.draratro.huey.dlna.DlnaDmcParty;

import java.util.ArrayList;
import java.util.List;

class PartyEntity {

    /** Master volume (UI scale 0..100) of a party that has not been changed yet. */
    private static final int DEFAULT_MASTER_VOLUME = 50;

    String mSessionId;

    DmrEntity mSinger;

    List<DmrEntity> mListenerList = new ArrayList<DmrEntity>();

    int mMaximumListenerCount;

    int mListenerCount;

    int mMasterVolume = DEFAULT_MASTER_VOLUME;

    boolean addListener(DmrEntity listener) {
        if (mListenerList == null) {
            mListenerList = new ArrayList<DmrEntity>();
        }
        if (listener == null || mListenerList.contains(listener)) {
            return false;
        }
        mListenerList.add(listener);
        mListenerCount = mListenerList.size();
        return true;
    }

    boolean removeListener(DmrEntity listener) {
        boolean removed = mListenerList != null && mListenerList.remove(listener);
        if (removed) {
            mListenerCount = mListenerList.size();
        }
        return removed;
    }

    void setListenerList(List<DmrEntity> listenerList) {
        mListenerList = listenerList;
        mListenerCount = listenerList == null ? 0 : listenerList.size();
    }

    DmrEntity getSinger() {
        return mSinger;
    }

    IPartyController.PartyInfo getPartyInfo() {
        IPartyController.PartyInfo info = new IPartyController.PartyInfo();
        info.mSessionId = mSessionId;
        info.mSinger = mSinger == null ? null : mSinger.getDmrInfo();
        info.mListenerList = new ArrayList<IPartyController.DmrInfo>();
        if (mListenerList != null) {
            for (DmrEntity listener : mListenerList) {
                info.mListenerList.add(listener.getDmrInfo());
            }
        }
        info.mMasterVolume = mMasterVolume;
        info.mMaximumListenerCount = mMaximumListenerCount;
        return info;
    }

    /**
     * Starts the party on the singer.
     * @return the session id, or null/empty on failure
     */
    String start(List<String> listenerUdns) {
        return mSinger.mPartyCp.start(DlnaDmcParty.PartyMode.PARTY, listenerUdns);
    }

    int enter(List<String> listenerUdns) {
        return mSinger.mPartyCp.entry(mSessionId, listenerUdns);
    }

    int leave(List<String> listenerUdns) {
        return mSinger.mPartyCp.leave(mSessionId, listenerUdns);
    }

    int abort() {
        return mSinger.mPartyCp.abort(mSessionId);
    }

    /**
     * Sets the master volume and moves each member's volume by the same share: a decrease scales
     * the members down by the part of the old level given up, an increase moves them toward their
     * maximum by the part of the remaining range taken.
     * @param uiVolume master volume, 0..100
     */
    void setMasterVolume(int uiVolume) {
        int volume = Math.max(0, Math.min(100, uiVolume));
        int old = mMasterVolume;
        mMasterVolume = volume;
        if (volume == old) {
            return;
        }
        float percent = (volume < old) ? (float) (volume - old) / old
                : (float) (volume - old) / (100 - old);
        if (mSinger != null) {
            mSinger.setVolumeFromMaster(percent);
        }
        if (mListenerList != null) {
            for (DmrEntity listener : mListenerList) {
                listener.setVolumeFromMaster(percent);
            }
        }
    }
}
