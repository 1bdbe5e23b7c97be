package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playlist managers keep the playlist that playback works from current through the two
 * static hooks.
 */
public class AudioService extends Service {

    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
