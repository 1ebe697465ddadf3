/*
 * Forwards getCurrentUri to the wrapped MediaInfo. The factory only builds it with a non-null one.
 */
package com.sonyericsson.dlna.pushplayer.media.impl.wrapper;

import com.draratro.huey.dlna.MediaInfo;

class MediaInfoExImpl implements MediaInfoEx {

	MediaInfo mMediaInfo = null;

	public MediaInfoExImpl(MediaInfo obj) {
		mMediaInfo = obj;
	}

	@Override
	public String getCurrentUri() {
		return mMediaInfo.getCurrentUri();
	}

}
