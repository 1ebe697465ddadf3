package com.sonyericsson.mediaproxy.playerservice;

import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for the player-service binder interface of the vendor's media framework (mediaproxy),
 * which cannot be had. Written from its one implementation here, PushServiceBinder, which other
 * apps reach by binding com.sonyericsson.dlna.intent.action.BIND_PUSH_SERVICE.
 */
interface IPlayerService {
    void init();
    void setPlayerId(String playerId);
    String getPlayerId();
    int getCapabilities();
    void release();
    void startWinding(boolean forward);
    void stopWinding();
    void setRepeatMode(int mode);
    int getRepeatMode();
    void open(in Uri uri, int playlistPosition, int playbackPosition, boolean autoPlay,
            in Bundle currentRenderer);
    void openUriList(in List<Uri> uriList, int playlistPosition, int playbackPosition,
            boolean autoPlay, in Bundle currentRenderer);
    int getState();
    void play();
    void pause();
    void next();
    void previous();
    Uri getTrackUri();
    int getDuration();
    void setPlaybackPosition(int position);
    int getPlaybackPosition();
    void setPlayQueuePosition(int playQueuePosition, boolean startPlay);
    int getPlayQueuePosition();
    void setVolume(int volume);
    int getVolume();
    void playQueueUpdated(int currentPlayQueuePosition);
}
