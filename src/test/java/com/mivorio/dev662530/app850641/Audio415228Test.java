package com.mivorio.dev662530.app850641;

import static com.mivorio.dev662530.app850641.Audio415227Test.deliver;
import static com.mivorio.dev662530.app850641.Audio415227Test.row;
import static com.mivorio.dev662530.app850641.Audio415227Test.shown;
import static com.mivorio.dev662530.app850641.Audio415227Test.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio415228 opened from the launcher, with AudioService bound to it. */
@RunWith(RobolectricTestRunner.class)
public class Audio415228Test {
    private AudioService service;
    private Audio415228 screen;

    @Before
    public void setUp() {
        service = Audio415227Test.bindService();
        screen = Audio415227Test.openFromLauncher(Audio415228.class);
    }

    @Test
    public void listsItsTracks() {
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone A", text(row(screen, 0), R.id.row_title));
        assertEquals("Tone E", text(row(screen, 1), R.id.row_title));
    }

    @Test
    public void aTappedTrackPlays() {
        row(screen, 1).performClick();
        deliver(service);
        assertTrue(service.isPlaying());
        assertEquals("Tone E", service.getCurrentItem().title);
        assertTrue(shown(screen, R.id.pause));
    }

    @Test
    public void theControlsPauseAndSkip() {
        row(screen, 1).performClick();
        deliver(service);
        screen.findViewById(R.id.pause).performClick();
        deliver(service);
        assertTrue(service.isPaused());
        assertTrue(shown(screen, R.id.play));
        screen.findViewById(R.id.prev).performClick();
        deliver(service);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", service.getCurrentItem().title);
    }

    @Test
    public void repeatAndShuffleChange() {
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTitleArtistAlbumAndYear() throws Exception {
        Dialog info = Audio415227Test.trackInfo(screen, 1, "Audio415228/playlist_850641_662530_415228", "tone_e.wav");
        assertEquals("Tone E", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("The Tuners", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Pure Tones", text(info.getWindow().getDecorView(), R.id.album_text));
        assertEquals("1999", text(info.getWindow().getDecorView(), R.id.year_text));
    }
}
