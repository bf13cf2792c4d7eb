package com.mivorio.dev662530.app850641;

import static com.mivorio.dev662530.app850641.Audio415221Test.deliver;
import static com.mivorio.dev662530.app850641.Audio415221Test.row;
import static com.mivorio.dev662530.app850641.Audio415221Test.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio415227 as the launcher opens it, playing through AudioService; the helpers are Audio415221Test's. */
@RunWith(RobolectricTestRunner.class)
public class Audio415227Test {
    private AudioService service;
    private Audio415227 screen;

    @Before
    public void setUp() {
        service = Audio415221Test.boundService();
        screen = Audio415221Test.fromLauncher(Audio415227.class);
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
        assertEquals("Tone E", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void theControlsPauseAndSkip() {
        screen.findViewById(R.id.play).performClick();
        deliver(service);
        assertEquals("Tone A", service.getCurrentItem().title);
        screen.findViewById(R.id.pause).performClick();
        deliver(service);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.next).performClick();
        deliver(service);
        assertTrue(service.isPlaying());
        assertEquals("Tone E", service.getCurrentItem().title);
    }

    @Test
    public void repeatAndShuffleChange() {
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTitleArtistAlbumAndYear() throws Exception {
        View info = Audio415221Test.trackInfoOfFirstTrack(screen, service, () -> screen.showingTrackInfo);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("The Tuners", text(info, R.id.artist_text));
        assertEquals("Pitches", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
    }
}
