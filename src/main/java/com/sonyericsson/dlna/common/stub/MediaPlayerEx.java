/*
 * Declares the playback operations callers need from a media player, mirroring
 * android.media.MediaPlayer method for method so code can depend on this interface instead of the
 * platform class. The listener setters still take the platform's own callback types, so events
 * arrive with a MediaPlayer argument rather than this interface.
 */
package com.sonyericsson.dlna.common.stub;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public interface MediaPlayerEx {
    public int getCurrentPosition();

    public int getDuration();

    public void pause() throws IllegalStateException;

    public void prepareAsync() throws IllegalStateException;

    public void release();

    public void reset();

    /**
     * Position is in milliseconds, the same unit that getCurrentPosition and getDuration return.
     */
    public void seekTo(int msec) throws IllegalStateException;

    public void setDataSource(Context context, Uri uri) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException;

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener);

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener);

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener);

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener);

    public void start() throws IllegalStateException;

    public void stop() throws IllegalStateException;

    public void setVolume(float leftVolume, float rightVolume);
}
