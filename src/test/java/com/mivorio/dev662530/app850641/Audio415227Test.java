/*
 * Checks Audio415227 against a bound AudioService: its four rows, playing a tapped track, play,
 * pause and next, the repeat and shuffle controls, and the tags in the info view. Unlike the other
 * screen tests, it checks the current item by title instead of by index. setUp binds, opens the
 * screen from the launcher, then delivers the service.
 */
package com.mivorio.dev662530.app850641;

import static com.mivorio.dev662530.app850641.ScreenTestSupport.deliver;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.row;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.tap;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.text;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio415227 as the launcher opens it, playing through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio415227Test {
    private AudioService service;
    private Audio415227 screen;

    @Before
    public void setUp() {
        service = ScreenTestSupport.bindService(Audio415227.class);
        screen = ScreenTestSupport.fromLauncher(Audio415227.class);
        deliver(service);
    }

    @Test
    public void listsItsTracks() {
        assertEquals(4, ScreenTestSupport.rowCount(screen));
        assertEquals("Tone A", text(row(screen, 0), R.id.row_title));
        assertEquals("Tone E", text(row(screen, 1), R.id.row_title));
    }

    @Test
    public void aTappedTrackPlays() {
        tap(row(screen, 1), service);
        assertTrue(service.isPlaying());
        // The service's current item is checked, not just the text shown on screen.
        assertEquals("Tone E", service.getCurrentItem().title);
        assertEquals("Tone E", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void theControlsPauseAndSkip() {
        // Play with no track chosen starts the first one, Tone A.
        tap(screen.findViewById(R.id.play), service);
        assertEquals("Tone A", service.getCurrentItem().title);
        tap(screen.findViewById(R.id.pause), service);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Next from the paused first track plays Tone E.
        tap(screen.findViewById(R.id.next), service);
        assertTrue(service.isPlaying());
        assertEquals("Tone E", service.getCurrentItem().title);
    }

    @Test
    public void repeatAndShuffleChange() {
        // The indicator steps from the default mode to ONE_TRACK; the menu item then sets
        // ALL_TRACKS outright.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTitleArtistAlbumAndYear() throws Exception {
        // Tags for Tone A are prepared in the playlist's folder before row 0's info view is
        // checked.
        ScreenTestSupport.tagToneA(service.getPlaylist().folder, null);
        ScreenTestSupport.assertTagsShown(trackInfo(screen, 0));
    }
}
