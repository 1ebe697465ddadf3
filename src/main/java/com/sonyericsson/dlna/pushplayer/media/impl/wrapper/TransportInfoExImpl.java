/*
 * Forwards getState to the wrapped TransportInfo. The method is final, so subclasses cannot change
 * how the state is read.
 */
package com.sonyericsson.dlna.pushplayer.media.impl.wrapper;

import com.draratro.huey.dlna.TransportInfo;

class TransportInfoExImpl implements TransportInfoEx {

	TransportInfo mTransportInfo = null;

	TransportInfoExImpl(TransportInfo obj) {
		mTransportInfo = obj;
	}

	@Override
	public final int getState() {
		return mTransportInfo.getState();
	}

}
