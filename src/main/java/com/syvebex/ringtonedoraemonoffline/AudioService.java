/*
 * A MediaPlayer service that is both started and bound. onStartCommand dispatches the five
 * actions, and play builds a fresh player for each track and prepares it asynchronously, after
 * which onPrepared, onCompletion and onError drive the next step. Every state change goes through
 * setState, which mirrors the state into the shared playlist, broadcasts STATE_CHANGED and moves
 * the service into or out of the foreground. A play request for a playlist not held here is
 * deferred: it fires the load intent, and the playlist arrives later through the static hand-over
 * methods and is played at the pending index. stop releases the player and calls stopSelf.
 */
package com.syvebex.ringtonedoraemonoffline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of a playlist with MediaPlayer. The screens start it with the play, pause,
 * stop, previous and next actions and bind it to read its state; it tells them of changes by
 * local broadcasts. It shares the playlist object with the screen that handed it over, and keeps
 * its current index and player state in step.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Playing, Paused, Preparing }

    private static final String PACKAGE = "com.syvebex.ringtonedoraemonoffline.";
    private static final String ACTION = PACKAGE + "audio.action.";
    private static final String EXTRA = PACKAGE + "extra.";
    private static final String BROADCAST = PACKAGE + "broadcast.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, to which the playlist managers hand the playlists they load. */
    private static volatile AudioService running;

    /** Where the next prepared track starts, in milliseconds; it is used once. */
    public int resumePosition;

    /**
     * Changes made here to its current index and playerState are seen by the screen that shares
     * it.
     */
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True only between onPrepared and the next release, and guards every call that needs a
     * prepared player.
     */
    private boolean prepared;
    private boolean streaming;
    /** Play the playlist pendingPlaylistId at pendingIndex once its manager hands it over. */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex;
    private int playerType;
    private LocalBroadcastManager broadcaster;

    /** A playlist manager loaded a playlist: the running service takes it if it is the one it holds or waits for. */
    public static void playlistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A playlist manager expanded a playlist, which the running service takes as a loaded one. */
    public static void playlistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** The managers call from their worker thread; the player is only used on the main thread. */
    private static void handOver(final Playlist loaded) {
        // running is read once into a local. The Runnable then uses that same instance even if
        // onDestroy clears the field, and a playlist that arrives while no service is running is
        // dropped.
        final AudioService service = running;
        if (service != null && loaded != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(loaded);
                }
            });
        }
    }

    private void takePlaylist(Playlist loaded) {
        // A pending request wins: the loaded playlist replaces the held one and plays
        // pendingIndex, where -1 means the current track or the first.
        if (autoPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            autoPlay = false;
            setPlaylist(loaded);
            play(pendingIndex);
        } else if (loaded.matches(playlist)) {
            int index = loaded.indexOf(currentItem);
            if (index != -1) {
                loaded.setCurrentIndex(index);
            }
            setPlaylist(loaded);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Set at creation, before any command or binding, so hand-overs can reach the service as
        // soon as it exists.
        running = this;
    }

    @Override
    public void onDestroy() {
        release();
        // Cleared only if it still points at this instance.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the branches, so the command
        // does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Keeps the previous player type when the extra is absent, and the type is echoed in
            // every STATE_CHANGED broadcast.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A request with no playlist id, or with the held playlist's id, plays straight from
            // the held playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not the playlist held here: its manager loads it and hands it over.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                autoPlay = true;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                // With no load intent, autoPlay stays set and the request waits until a matching
                // playlist is handed over.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the pending play; pendingPlaylistId and
                        // pendingIndex stay set but are unused while autoPlay is false.
                        autoPlay = false;
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Pause acts only while Playing; in Preparing, Paused or Stopped it does nothing.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                // When previous or next returns false, nothing is played and the state is
                // unchanged.
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY the system does not restart the service after killing it, so no
        // command arrives with a null intent.
        return START_NOT_STICKY;
    }

    /** Plays the track at the index (-1: the current one, or the first), or resumes it when it is paused. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // Example: a current index of -1 gives 0, and a current index of 3 gives 3.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // When the playlist gives no item for the index, nothing changes, not even the current
        // index.
        if (item == null) {
            return;
        }
        // The index is stored before the resume check, so resuming also updates it.
        playlist.setCurrentIndex(index);
        // Resuming happens only while Paused and only for the same track (same type and uri);
        // every other case builds a new player and starts from the beginning, or from
        // resumePosition.
        if (state == State.Paused && item.isSameTrack(currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        // The old player is released before the new one is made, so at most one MediaPlayer exists
        // at a time.
        release();
        currentItem = item;
        // Any uri starting with "http" counts as streaming, https included.
        streaming = item.uri != null && item.uri.startsWith("http");
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // TRACK_CHANGED and Preparing go out before the data source is set, so a failure right
        // after still follows them with Stopped and ERROR.
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(State.Preparing);
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isAsset()) {
                // An asset is opened under the playlist's folder and handed over as a descriptor
                // with its start offset and length.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (Exception e) {
            // Any exception, such as a missing asset or an unreadable uri, goes through fail,
            // which stops the service and broadcasts ERROR.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // resumePosition is used only by the first prepare after it is set and is then reset to 0,
        // so later tracks start from the beginning.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        mp.start();
        setState(State.Playing);
    }

    /** Goes on by the playlist's repeat and shuffle modes, or stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            // When next returns false, stop releases the player, broadcasts Stopped and ends the
            // started service.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Stopped goes out before the error, because the screens blank the title on Stopped. */
    private void fail() {
        // The message uses the track's title, or its uri when the title is empty.
        String message = getString(R.string.unable_to_play_track, getNowPlayingText());
        stop();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void stop() {
        release();
        setState(State.Stopped);
        // stopSelf ends the started service, but a screen still bound keeps it alive until it
        // unbinds.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared so position, duration and seek stop using the released player.
        prepared = false;
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
        updateNotification();
    }

    private void send(Intent intent) {
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The service is in the foreground, with a notification that opens the playlist's screen, while it plays. */
    private void updateNotification() {
        // Paused and Stopped leave the foreground and remove the notification; Playing and
        // Preparing keep it.
        if (state != State.Playing && state != State.Preparing) {
            stopForeground(true);
            return;
        }
        // From Android O a notification needs a channel, and creating an existing channel again
        // changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        Intent screen = new Intent().putExtra("fromNotification", true);
        // The playlist id is used as the class name of the screen to open; with a null id, the
        // intent names no component.
        if (playlist.id != null) {
            screen.setClassName(this, playlist.id);
        }
        // The same id is used every time, so a new state or title replaces the notification
        // instead of adding another.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, 0))
                .build());
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Another playlist stops what plays; the playlist shares this service's state from here on. */
    public void setPlaylist(Playlist playlist) {
        // Setting a null or non-matching playlist stops playback first; a matching one is taken
        // over and the current state is kept.
        if (state != State.Stopped && (playlist == null || !playlist.matches(this.playlist))) {
            stop();
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Played from an http URL rather than from the device. */
    public boolean isStreaming() {
        // False once the player is released, even if the last track was a stream.
        return player != null && streaming;
    }

    /** In milliseconds, or -1 when no track is prepared. */
    public int getPosition() {
        // -1 before onPrepared and after release.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds, or -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // A seek before prepare is ignored, not queued; resumePosition is the way to start a track
        // at a position.
        if (prepared) {
            player.seekTo(position);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    /** The title of the track played last, or "no track". */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, OFF is reported here and SEQUENTIAL for shuffle, and setRepeatMode
        // does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These are fixed strings; senders must use the same full action names for onStartCommand to
     * match them.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
