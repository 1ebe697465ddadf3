/*
 * Empty type that the factory returns in place of a DlnaDmcRc.
 */
package com.sonyericsson.dlna.pushplayer.media.impl.wrapper;

public interface DlnaDmcRcEx {
}
