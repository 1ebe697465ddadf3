package com.sonyericsson.dlna.pushplayer.media;

/**
 * Receives the events of a DlnaMediaPlayer. PlayerBase delivers each event to every listener
 * added with addPlayerListener.
 */
public interface PlayerListener {

    /**
     * Called when the player reports an event.
     * 
     * @param player
     *            player that sent the event
     * @param event
     *            event name ("started", "paused", "deviceAvailable", "trackChanged",
     *            "transitionComplete", "endOfMedia", "error", "closed", ...)
     * @param eventData
     *            data of the event, or null
     */
    public void playerUpdate(DlnaMediaPlayer player, String event, Object eventData);
}
