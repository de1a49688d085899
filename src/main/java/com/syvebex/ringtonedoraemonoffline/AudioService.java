package com.syvebex.ringtonedoraemonoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Placeholder so that Playlist and the playlist managers compile; branch issue3-service holds the real service. */
public class AudioService extends Service {

    public enum State { Stopped, Playing, Paused, Preparing }

    public static void playlistLoaded(Playlist playlist) {
    }

    public static void playlistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
