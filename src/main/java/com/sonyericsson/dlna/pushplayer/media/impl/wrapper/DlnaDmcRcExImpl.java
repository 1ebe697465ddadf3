/*
 * Implements the empty interface. The constructor ignores its DlnaDmcRc and keeps nothing.
 */
package com.sonyericsson.dlna.pushplayer.media.impl.wrapper;

import com.draratro.huey.dlna.DlnaDmcRc;

class DlnaDmcRcExImpl implements DlnaDmcRcEx {

	DlnaDmcRcExImpl(DlnaDmcRc obj) {
		/* do nothing */
	}

}
