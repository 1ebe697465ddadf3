package com.sonyericsson.dlna.common.stub;

import android.content.Context;

import com.draratro.huey.dlna.DlnaDmcPlayer;
import com.draratro.huey.dlna.IUpnpServiceCp;
import com.sonyericsson.dlna.pushplayer.media.impl.wrapper.DlnaDmcPlayerEx;
import com.sonyericsson.dlna.pushplayer.media.impl.wrapper.DlnaDmcRcEx;
import com.sonyericsson.dlna.pushplayer.media.impl.wrapper.MediaInfoEx;
import com.sonyericsson.dlna.pushplayer.media.impl.wrapper.PositionInfoEx;
import com.sonyericsson.dlna.pushplayer.media.impl.wrapper.TransportInfoEx;

/**
 * Implementations are chosen by class name at runtime through getFactory. Each must be a concrete
 * subclass with an accessible no-argument constructor.
 */
public abstract class PlayerStubFactory {

    /**
     * Factory for Player
     * @param className
     * @return Factory
     */
    public static PlayerStubFactory getFactory(String className) {
        // Returns null rather than throwing when the class cannot be found or instantiated.
        PlayerStubFactory factory = null;
        try {
            factory =
                    (PlayerStubFactory) Class.forName(className).newInstance();
        } catch (IllegalAccessException e) {
        } catch (InstantiationException e) {
        } catch (ClassNotFoundException e) {
        }
        return factory;
    }

    /**
     * Create dlna Player
     * @param context the Context
     * @param upnpServiceCp UpnpServiceCp
     * @param dmrUdn DMR udn
     * @return dlna Player
     */
    public abstract DlnaDmcPlayerEx createDlnaDmcPlayerEx(Context context,
            IUpnpServiceCp upnpServiceCp, String dmrUdn);

    /**
     * Create dlna RC
     * @param context the Context
     * @param upnpServiceCp UpnpServiceCp
     * @param dmrUdn DMR udn
     * @return dlna RC
     */
    public abstract DlnaDmcRcEx createDlnaDmcRcEx(Context context, IUpnpServiceCp upnpServiceCp,
            String dmrUdn);

    /**
     * Create MediaInfo
     * @param player dlna player
     * @return MediaInfo
     */
    public abstract MediaInfoEx createMediaInfoEx(DlnaDmcPlayer player);

    /**
     * Create PositionInfo
     * @param player dlna player
     * @return PositionInfo
     */
    public abstract PositionInfoEx createPositionInfoEx(DlnaDmcPlayer player);

    /**
     * Create TransportInfo
     * @param player dlna player
     * @return TransportInfo
     */
    public abstract TransportInfoEx createTransportInfoEx(DlnaDmcPlayer player);
}
