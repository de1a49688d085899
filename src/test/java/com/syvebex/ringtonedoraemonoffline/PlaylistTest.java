/*
 * Checks Playlist and AudioItem on their own: building a playlist from a screen's resource arrays,
 * stepping through tracks under each repeat and shuffle mode, expanding a remote M3U list served
 * locally, and an AudioItem parcel round trip. playlist53() gives each test a fresh three-track
 * playlist, so a mode changed in one test does not leak into another.
 */
package com.syvebex.ringtonedoraemonoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist playlist53() {
        Playlist.Builder builder = new Playlist.Builder(context).addTracks(context, R.array.Audio364753_track_files,
                R.array.Audio364753_track_titles, R.array.Audio364753_track_descriptions,
                R.array.Audio364753_track_types);
        builder.path = "Audio364753/playlist_831327_245788_364753";
        return builder.build();
    }

    @Test
    public void buildsAScreenPlaylistFromItsArrays() {
        Playlist playlist = playlist53();
        assertEquals(3, playlist.size());
        assertEquals("tone_2.wav", playlist.getUriAt(1));
        assertEquals("Middle Bell", playlist.getItem(1).title);
        assertEquals("A plain tone at 330 Hz", playlist.getItem(1).description);
        assertTrue(playlist.getItem(2).isAsset());
        // An index past the end gives null, and a new playlist has no current track, -1.
        assertNull(playlist.getItem(3));
        assertEquals(-1, playlist.getCurrentIndex());
        // The Audio364753 arrays cannot be expanded, while the Audio364757 ones can; those are the
        // arrays the manager test expands into five tracks.
        assertFalse(Playlist.isExpandable(context, R.array.Audio364753_track_types, R.array.Audio364753_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio364757_track_types, R.array.Audio364757_track_files));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist53();
        // From -1, an automatic next under the default repeat mode starts at track 0.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        // previous from the first track wraps round to the last, 2.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        // In the default mode, an automatic next past the last track fails and stays on 2, while a
        // manual next wraps round to 0.
        assertFalse(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats track 0 on an automatic advance, but a manual next still moves on to
        // 1.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps an automatic next from 2 round to 0.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleModePlaysEachTrackOnceAndGoesBackTheSameWay() {
        Playlist playlist = playlist53();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle() is called after the mode is set; the three automatic advances must then visit
        // all three tracks once each.
        playlist.shuffle();
        int[] played = new int[3];
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
            played[i] = playlist.getCurrentIndex();
            seen.add(played[i]);
        }
        assertEquals(3, seen.size());
        // A fourth automatic advance fails once every track has played.
        assertFalse(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        // previous from the third track played returns to the second one played, so the shuffled
        // order is kept rather than drawn again.
        playlist.previous();
        assertEquals(played[1], playlist.getCurrentIndex());
        // Shuffling leaves the tracks' own order alone: index 0 is still tone_1.wav.
        assertEquals("tone_1.wav", playlist.getUriAt(0));
    }

    @Test
    public void expandsARemoteM3uIntoFilesAndStreams() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // Two entries: a relative song.mp3 with duration 5 and an absolute URL with duration
            // -1.
            byte[] body = "#EXTM3U\n#EXTINF:5,Song\nsong.mp3\n#EXTINF:-1,Radio\nhttp://127.0.0.1:1/live\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // The asset stays one track and the playlist entry expands into two, giving 3.
            Playlist playlist = new Playlist.PlaylistBuilder(context, "id", "title").addTracks(
                    new String[]{"a.wav", base + "list.m3u"}, new String[]{"A", "List"},
                    new String[]{"", ""}, new String[]{"asset", "playlist"}).build();
            assertEquals(3, playlist.size());
            // The relative entry is resolved against the M3U's own URL.
            assertEquals(base + "song.mp3", playlist.getUriAt(1));
            assertTrue(playlist.getItem(1).isCacheable());
            assertEquals("Radio", playlist.getItem(2).title);
            // The entry with duration -1 is typed as a live stream, and the file entry as
            // cacheable.
            assertTrue(playlist.getItem(2).type.isLiveStream());
            // HttpServer matches contexts by path prefix, so /none.m3u gets a 404. A builder whose
            // only list fails to load builds null.
            assertNull(new Playlist.PlaylistBuilder(context, "id", "title").addTracks(new String[]{base + "none.m3u"},
                    new String[]{"None"}, new String[]{""}, new String[]{"playlist"}).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "Title", "Text", AudioItem.Type.fromName("Web Link"));
        item.artist = "Artist";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel so that reading starts at the item just written.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameTrack(item));
        assertTrue(copy.isWebLink());
        // album was never set, so it reads null after the round trip, while the other four fields
        // survive it.
        assertEquals("Title Text Artist null 1999",
                copy.title + " " + copy.description + " " + copy.artist + " " + copy.album + " " + copy.year);
        parcel.recycle();
    }
}
