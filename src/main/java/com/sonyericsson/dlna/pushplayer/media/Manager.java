/*
 * Validates its arguments, loads the player stub factory named in DlnaMediaConfig, and wraps it
 * together with the device UDN and the context in a new DlnaRendererPlayer.
 */
package com.sonyericsson.dlna.pushplayer.media;

import android.content.Context;

import com.sonyericsson.dlna.common.stub.PlayerStubFactory;
import com.sonyericsson.dlna.pushplayer.media.config.DlnaMediaConfig;
import com.sonyericsson.dlna.pushplayer.media.impl.DlnaRendererPlayer;

public class Manager {

    private final static String TAG = "dlna-media";
    private final static String SUB_TAG = "Manager :";

    public static DlnaMediaPlayer createPlayer(String udn, Context context)
            throws IllegalArgumentException, InstantiationException,
            MediaException {
        // A null or empty UDN fails first, before the context is checked.
        if (udn == null || udn.length() <= 0) {
            throw new IllegalArgumentException("no udn is given.");
        }

        if (context == null) {
            throw new IllegalArgumentException("no context is given.");
        }

        PlayerStubFactory playerFactory = PlayerStubFactory
                .getFactory(DlnaMediaConfig.PLAYER_STUB_FACTORY_CLASSNAME);
        // A null factory becomes a checked InstantiationException instead of being passed on to
        // the player.
        if (playerFactory == null) {
            throw new InstantiationException(
                    "fails to instantiate PlayerStubFactory.");
        }

        // Each call builds a separate player; nothing is cached or shared between calls.
        DlnaMediaPlayer dlnaMediaPlayer = new DlnaRendererPlayer(udn, context,
                playerFactory);
        return dlnaMediaPlayer;
    }

}
