package com.syvebex.ringtonedoraemonoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Screen 53 opened from the launcher, its services run by the Host; each track lasts 3 s. */
@RunWith(RobolectricTestRunner.class)
public class Audio364753Test {
    private final Host host = new Host();
    private ActivityController<Audio364753> controller;
    private Audio364753 screen;

    @Before
    public void open() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 100));
        // The screen's tasks run when started; their results come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Screens.start(host, Audio364753.class);
        screen = controller.get();
    }

    @After
    public void finish() {
        host.finish();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String row(int position, int id) {
        return ((TextView) Screens.row(screen, position).findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensWithItsTitleTracksAndAnIdleBar() {
        assertEquals("Ringtones", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        String[] titles = {"Low Bell", "Middle Bell", "High Bell"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], row(i, R.id.row_title));
        }
        assertEquals("A plain tone at 330 Hz", row(1, R.id.row_description));
        assertEquals("No track 0:00 0:00 true false", text(R.id.track_title) + " " + text(R.id.time_current)
                + " " + text(R.id.time_total) + " " + shows(R.id.play) + " " + shows(R.id.pause));
    }
}
