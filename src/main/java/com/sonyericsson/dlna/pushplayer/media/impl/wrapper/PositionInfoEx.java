/*
 * Read-only view giving the relative time string of a playback position.
 */
package com.sonyericsson.dlna.pushplayer.media.impl.wrapper;

public interface PositionInfoEx {
	
	public String getRelTime();
}
