package com.syvebex.ringtonedoraemonoffline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of a screen, with the current track and the shuffle and repeat modes that move it.
 * A screen and AudioService share one Playlist object, so the index and player state set by one
 * show in the other.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC, MANUAL }

    /** Why the player moves on: AUTOMATIC when the track ended by itself. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** The id is the class name of the screen that owns the playlist; assets lie under folder. */
    public String id, title, folder, creator, image, annotation, info;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    /** The play order in SHUFFLE mode, as indexes into items. */
    private int[] order;

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUriAt(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Moves to the next track of the play order. A track that ended by itself is repeated in
     * ONE_TRACK mode, and the last one ends the list in OFF mode: then this returns false.
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position == items.size()) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the track before the current one in the play order, from the first to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
        return true;
    }

    /** Draws a new play order for SHUFFLE mode; the list keeps its order. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    private int positionOf(int index) {
        if (!isValidIndex(index) || shuffleMode != ShuffleMode.SHUFFLE) {
            return isValidIndex(index) ? index : -1;
        }
        int[] playOrder = playOrder();
        for (int position = 0; position < playOrder.length; position++) {
            if (playOrder[position] == index) {
                return position;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder()[position] : position;
    }

    private int[] playOrder() {
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    /** The same playlist, that is the same id. */
    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** An equal copy: the same playlist with the same tracks and the same current track. */
    public boolean isEqualTo(Playlist other) {
        return matches(other) && hasSameTracks(other) && currentIndex == other.currentIndex;
    }

    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether a playlist made from these arrays has entries that the playlist manager's
     * EXPAND must replace by the tracks they list. The types alone tell it.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (AudioItem.Type.fromName(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called by the screens before they merge a playlist; a playlist needs no check. */
    public static void validate() {
    }

    private static void addItems(List<AudioItem> items, String[] files, String[] titles,
            String[] descriptions, String[] types) {
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
        }
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Makes a screen's playlist from its resource arrays. */
    public static class Builder {
        public String path;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            addItems(items, resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.folder = path;
            playlist.updateMode = updateMode;
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /** Loads a playlist from, or saves one to, a JSON file in the app's private files folder. */
    public static class PlaylistLoader {
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to drop what a running load reads. */
        public volatile State state = State.IDLE;
        /** The time of the loaded file, in milliseconds since the epoch. */
        public long lastModified;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file that holds no playlist
         * leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            InputStream in = context.openFileInput(filename);
            lastModified = context.getFileStreamPath(filename).lastModified();
            Playlist loaded = null;
            try {
                loaded = fromJson(new JSONObject(readText(in)));
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            if (state == State.LOADING) {
                playlist = loaded;
                state = loaded == null ? State.FAILED : State.LOADED;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            String text;
            try {
                text = toJson(playlist).toString();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = State.SAVED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("folder", playlist.folder).put("creator", playlist.creator)
                    .put("image", playlist.image).put("annotation", playlist.annotation)
                    .put("info", playlist.info).put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("updateMode", playlist.updateMode == null ? null : playlist.updateMode.name())
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", null);
            playlist.creator = json.optString("creator", null);
            playlist.image = json.optString("image", null);
            playlist.annotation = json.optString("annotation", null);
            playlist.info = json.optString("info", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            if (json.has("updateMode")) {
                playlist.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
            }
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }
            return playlist;
        }
    }

    /**
     * The playlist manager's expander: makes a playlist from resource arrays in which each entry
     * of type PLAYLIST, an M3U asset in folder or an http(s) URL, is replaced by the tracks that
     * its file lists.
     */
    public static class PlaylistBuilder {
        private enum State { IDLE, LOADING, BUILDING, DONE, CANCELLED }

        public String creator, image, annotation, info, folder;
        public UpdateMode updateMode;
        private final Context context;
        private final String id, title;
        private final List<AudioItem> entries = new ArrayList<>();
        private volatile State state = State.IDLE;

        /** The context opens the M3U assets. */
        public PlaylistBuilder(Context context, String id, String title) {
            this.context = context;
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            addItems(entries, files, titles, descriptions, types);
            return this;
        }

        /** Returns null when a listed playlist can't be read, or when cancelled. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = folder;
            playlist.updateMode = updateMode;
            playlist.creator = creator;
            playlist.image = image;
            playlist.annotation = annotation;
            playlist.info = info;
            setState(State.BUILDING);
            try {
                for (AudioItem entry : entries) {
                    if (entry.type == AudioItem.Type.PLAYLIST) {
                        setState(State.LOADING);
                        expand(entry, playlist.items);
                    } else {
                        playlist.items.add(entry);
                    }
                    setState(State.BUILDING);
                }
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
            }
            setState(State.DONE);
            return isCancelled() ? null : playlist;
        }

        /** Reads the M3U lines "#EXTINF:seconds,Title" and the uri that follows; -1 seconds is a live stream. */
        private void expand(AudioItem entry, List<AudioItem> items) throws IOException {
            boolean remote = isHttp(entry.uri);
            InputStream in = remote ? new URL(entry.uri).openStream()
                    : context.getAssets().open(TextUtils.isEmpty(folder) ? entry.uri : folder + "/" + entry.uri);
            String trackTitle = null;
            boolean live = false;
            for (String line : readText(in).split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    trackTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    live = line.startsWith("#EXTINF:-1");
                } else if (line.length() > 0 && !line.startsWith("#") && !isCancelled()) {
                    String uri = remote ? new URL(new URL(entry.uri), line).toString() : line;
                    AudioItem.Type type = isHttp(uri) ? (live ? AudioItem.Type.STREAM : AudioItem.Type.FILE)
                            : uri.startsWith("/") || uri.contains(":") ? AudioItem.Type.FILE : AudioItem.Type.ASSET;
                    items.add(new AudioItem(uri, trackTitle != null ? trackTitle : line, entry.title, type));
                    trackTitle = null;
                    live = false;
                }
            }
        }

        private static boolean isHttp(String uri) {
            return uri.toLowerCase(Locale.US).matches("https?://.*");
        }

        private synchronized void setState(State value) {
            if (state != State.CANCELLED) {
                state = value;
            }
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Reading a listed playlist. */
        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isBuilding() {
            return state == State.BUILDING;
        }
    }
}
