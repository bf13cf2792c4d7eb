package com.mivorio.dev662530.app850641;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that plays the screens' playlists. This holds only what the playlist model and the
 * playlist managers use; the player itself is written with the playback work.
 */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Called by a playlist manager on its worker thread when it has read a playlist file.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Called by a playlist manager on its worker thread when it has expanded a playlist, with the
     * playlist as it was before the expansion.
     */
    public static void onPlaylistExpanded(Playlist original) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
