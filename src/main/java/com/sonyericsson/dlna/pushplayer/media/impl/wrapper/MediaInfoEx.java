/*
 * Read-only view giving the current URI from media info.
 */
package com.sonyericsson.dlna.pushplayer.media.impl.wrapper;

public interface MediaInfoEx {
	
	public String getCurrentUri();
}
