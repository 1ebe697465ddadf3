/*
 * Read-only view giving the integer transport state of the player.
 */
package com.sonyericsson.dlna.pushplayer.media.impl.wrapper;

public interface TransportInfoEx {
	
	public int getState();
}
