/*
 * Holds the state of one renderer taking part in a party and turns it into the values the UI
 * shows. getDmrInfo copies the fields into a DmrInfo, resolving the displayed role from the party
 * state and any requested role, and the displayed volume from any requested volume. The volume
 * methods send mute and volume commands on the "Master" channel through mDlnaDmcRc. They store the
 * requested level in mTargetVolume, which then takes precedence over mVolume when volume is shown.
 */
package com.sonyericsson.dlna.partycontroller;

import com.draratro.huey.dlna.DlnaDmcParty;
import com.sonyericsson.dlna.common.stub.DlnaDmcPartyEx;
import com.sonyericsson.dlna.common.stub.DlnaDmcRcEx;
import com.sonyericsson.dlna.pushplayer2.service.PushServiceUtil;

class DmrEntity {
    private static final int MUTE_ON = 1;

    private static final int MUTE_OFF = 0;

    private static final int VOLUME_WHEN_DISABLED = 50;

    String mUdn;

    String mIconUrl;

    String mFriendlyName;

    String mModelName;

    PartyControllerConstants.DmrType mDmrType = PartyControllerConstants.DmrType.UNKNOWN;
    
    PartyControllerConstants.PartyRole mRoleInParty = PartyControllerConstants.PartyRole.IDLE;

    PartyControllerConstants.PartyRole mTargetRole = null;

    String mSingerSessionId = null;
    
    /**
     * -1 means no volume has been requested, so getUIVolume falls back to mVolume.
     */
    int mTargetVolume = -1;

    int mVolume;

    IPartyController.DmrInfo mDmr = null;

    DlnaDmcParty.PartyState mPartyState = DlnaDmcParty.PartyState.NOT_READY;

    DlnaDmcPartyEx mPartyCp = null;

    DlnaDmcRcEx mDlnaDmcRc = null;

    boolean mCanControlVolume = false;

    int mMinVolume = -1;

    int mMaxVolume = -1;

    int mStepVolume = -1;

    int mSingerCapability = 0;
    
    public IPartyController.DmrInfo getDmrInfo() {
        // One DmrInfo is reused and overwritten on every call, so a reference returned earlier
        // changes as well.
        if(mDmr==null){
            mDmr = new IPartyController.DmrInfo();
        }
        mDmr.mUdn = mUdn;
        mDmr.mIconUrl = mIconUrl;
        mDmr.mFriendlyName = mFriendlyName;
        mDmr.mModelName = mModelName;
        mDmr.mDmrType = mDmrType;
        mDmr.mRoleInParty = getCurrentRole();
        mDmr.mVolume = getUIVolume();
        mDmr.mCapability = mSingerCapability;
        mDmr.mCanControlVolume = mCanControlVolume;
        return mDmr;
    }
    
	private int getUIVolume() {
		int volume;
		int volumeWanted = -1;
		if (!mCanControlVolume) {
			// A renderer whose volume cannot be controlled always shows 50.
			volume = VOLUME_WHEN_DISABLED;
		} else {
		    volumeWanted = (mTargetVolume!=-1)?mTargetVolume:mVolume;
			volume = PushServiceUtil.convertRendererVolume(
                    volumeWanted, mMaxVolume,
					mMinVolume);
		}
		return volume; 
	}

    private PartyControllerConstants.PartyRole getCurrentRole() {
        // Party states not listed here, such as NOT_READY, keep the previously stored
        // mRoleInParty.
        switch (mPartyState) {
        case IDLE: {
            mRoleInParty = PartyControllerConstants.PartyRole.IDLE;
            break;
        }
        case START_SINGING:
        case SINGING: {
            mRoleInParty = PartyControllerConstants.PartyRole.SINGER;
            break;
        }
        case LISTENING: {
            mRoleInParty = PartyControllerConstants.PartyRole.LISTENER;
            break;
        }
        default:{
            break;
        }
        }
        
        // A requested role wins while it differs from the state-derived one: with state LISTENING
        // and target SINGER, SINGER is reported.
        if(mTargetRole!=null && mRoleInParty!=mTargetRole){
            return mTargetRole;
        }
        else{
            return mRoleInParty;
        }
    }
	
	public void setPartyRoleToSet(PartyControllerConstants.PartyRole newRole){
	    mTargetRole = newRole;
	}

    public void setVolume(final int uiVolume) {
        if (mCanControlVolume) {
            int volume = uiVolume;
            // The UI value is clamped to 0..100 first; 0 mutes instead of setting a level and
            // records a target of 0.
            if (volume < 0) {
				volume = 0;
			}
            if (volume > 100) {
				volume = 100;
			}

			if (volume == 0) {
                mDlnaDmcRc.setMute("Master",
                        true);
                mTargetVolume = volume;
				return;
			}
			
			final int rendererVolume = PushServiceUtil.convertServiceVolume(
					volume, mMaxVolume, mMinVolume, mStepVolume);

            mDlnaDmcRc.setMute("Master",
                    false);
            mDlnaDmcRc.setVolume("Master",
					rendererVolume);
            // The target is stored in renderer units, the same units getUIVolume converts back for
            // display.
            mTargetVolume = rendererVolume;
        }
    }

    public void setVolumeFromMaster(final float percent) {
        if (mCanControlVolume && mDlnaDmcRc != null) {
            int actual = mVolume;
            // Negative percents scale down from the current level and positive ones move toward
            // the maximum. With mVolume 40 and max 100, 0.5 gives 40 + 30 = 70, -0.25 gives 30,
            // and -1 gives 0, which mutes.
            if (percent < 0) {
                actual += Math.round(mVolume * percent);
            } else {
                actual += Math.round((mMaxVolume - mVolume) * percent);
            }

            if (actual == 0) {
                mDlnaDmcRc.setMute("Master", true);
            } else {
                mDlnaDmcRc.setMute("Master", false);
                mDlnaDmcRc.setVolume("Master", actual);
            }
            mTargetVolume = actual;
        }
    }

    public boolean isMute() {
        boolean isMute = false;
        if (mCanControlVolume && mDlnaDmcRc != null) {
            int muteValue = mDlnaDmcRc
                    .getMute("Master");
            // Any value other than MUTE_ON counts as not muted, and so does a renderer whose
            // volume cannot be controlled.
            switch (muteValue) {
            case MUTE_ON: {
                isMute = true;
                break;
            }
            case MUTE_OFF: {
                isMute = false;
                break;
            }
            default: {
                isMute = false;
                break;
            }

            }

        }
        return isMute;
    }
}
