/*
 * Declares the party control operations over sessions and renderer devices, plus two plain data
 * holders for their results. PartyInfo describes one session with its singer, listeners and master
 * volume. DmrInfo describes one renderer and is filled by DmrEntity.getDmrInfo. StateListener is
 * the single callback registered with setListener.
 */
package com.sonyericsson.dlna.partycontroller;

import java.util.List;

public interface IPartyController{
	/**
	 * The fields are package-private, so only classes in this package can fill them; callers
	 * outside read through the getters.
	 */
	class PartyInfo{
		String mSessionId = null;
		List<DmrInfo> mListenerList = null;
		DmrInfo mSinger = null;
		int mMasterVolume = 0;
		int mMaximumListenerCount;
		
		public String getSessionId() {
			return mSessionId;
		}
		public List<DmrInfo> getListenerList() {
			return mListenerList;
		}
		public DmrInfo getSinger() {
			return mSinger;
		}
		public int getMasterVolume() {
			return mMasterVolume;
		}
        public int getMaximumListenerCount() {
            return mMaximumListenerCount;
        }
	}
	
	/**
	 * mRoleInParty and mVolume arrive already resolved for display: the requested role and a
	 * 0..100 volume, or 50 when volume cannot be controlled.
	 */
	class DmrInfo{
		String mUdn;
		String mIconUrl;
		String mFriendlyName;
		String mModelName;
		PartyControllerConstants.DmrType mDmrType = PartyControllerConstants.DmrType.UNKNOWN;
		PartyControllerConstants.PartyRole mRoleInParty = PartyControllerConstants.PartyRole.IDLE;
		int mVolume;
		boolean mCanControlVolume = false;
		int mCapability = 0;
		
		public String getUdn() {
			return mUdn;
		}
		public String getIconUrl() {
			return mIconUrl;
		}
		public String getFriendlyName() {
			return mFriendlyName;
		}
		public String getModelName() {
			return mModelName;
		}
		public PartyControllerConstants.DmrType getDmrType() {
			return mDmrType;
		}
		public PartyControllerConstants.PartyRole getRoleInParty() {
			return mRoleInParty;
		}
		public int getVolume() {
			return mVolume;
		}
		public boolean isCanControlVolume() {
			return mCanControlVolume;
		}
	}
	
	interface StateListener{
		void onStateChange();
	}
	
	void setListener(StateListener stateListener);
	
	void enterParty(String sessionId, String listenerId);
	
	void enterParty(String sessionId, List<String> listenerIds);
	
	void leaveParty(String sessionId, String deviceId);
	
	void leaveParty(String sessionId, List<String> deviceIds);
	
	void abortParty(String sessionId);

    /**
     * Starts a session from the given device ids and returns the renderer description as a
     * DmrInfo.
     */
    DmrInfo startParty(List<String> deviceIds);
	
	List<PartyInfo> getPartyList(); 
	
	PartyInfo getParty(String sessionId); 
	
	void setMasterVolume(String sessionId, int vol);
	
	int getMasterVolume(String sessionId); 
	
	void setIndividualVolume(String sessionId, String deviceId, int vol);
	
	List<DmrInfo> getIdlePartyDevices();
}
