/*
 * Player UI contract: play, release control, and hand out a SurfaceView per instance id.
 */
package com.draratro.huey.dlna.dmr.player;

import android.view.SurfaceView;

public interface DmrPlayer {
    public void play();
    public void releaseControl();
    public SurfaceView getSurfaceView(int iid);
}
