/*
 * Holds one page of music browse results together with the total match count reported alongside
 * it.
 */
package com.draratro.huey.dlna;

public class HueyMusicBrowseResult {

	private int mTotalMatches;
	/**
	 * Starts as an empty array rather than null; the setter stores whatever array it is given,
	 * null included.
	 */
	private HueyMusicObject[] mHueyObjects = new HueyMusicObject[0];

	public int getTotalMatches() {
		return mTotalMatches;
	}

	public void setTotalMatches(int mTotalMatch) {
		this.mTotalMatches = mTotalMatch;
	}

	public HueyMusicObject[] getHueyObjects() {
		return mHueyObjects;
	}

	public void setHueyObjects(HueyMusicObject[] mHueyObjects) {
		this.mHueyObjects = mHueyObjects;
	}

}
