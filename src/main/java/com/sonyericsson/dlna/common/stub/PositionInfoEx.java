/*
 * Gives a track's relative play time and its total duration as strings.
 */
package com.sonyericsson.dlna.common.stub;

public interface PositionInfoEx {
    public String getRelTime();

    public String getTrackDuration();
}
