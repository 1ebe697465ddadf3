/*
 * Forwards getRelTime to the PositionInfo set in the constructor. A null one would throw on every
 * call.
 */
package com.sonyericsson.dlna.pushplayer.media.impl.wrapper;

import com.draratro.huey.dlna.PositionInfo;

class PositionInfoExImpl implements PositionInfoEx {

	PositionInfo mPositionInfo = null;

	PositionInfoExImpl(PositionInfo obj) {
		mPositionInfo = obj;
	}

	@Override
	public String getRelTime() {
		return mPositionInfo.getRelTime();
	}

}
