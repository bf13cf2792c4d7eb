/*
 * Checks Audio415222 against a bound AudioService: its four rows, playing a tapped track, pause
 * then previous, the repeat and shuffle menu items, and the tags in the info view. setUp binds,
 * opens the screen from the launcher, then delivers the service.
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


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio415222 as the launcher opens it, playing through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio415222Test {
    private AudioService service;
    private Audio415222 screen;

    @Before
    public void setUp() {
        service = ScreenTestSupport.bindService(Audio415222.class);
        screen = ScreenTestSupport.fromLauncher(Audio415222.class);
        deliver(service);
    }

    @Test
    public void launcherOpensTheScreenWithItsTracks() {
        assertEquals(4, ScreenTestSupport.rowCount(screen));
        assertEquals("Tone E", text(row(screen, 1), R.id.row_title));
    }

    @Test
    public void tappingATrackPlaysIt() {
        tap(row(screen, 0), service);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone A", text(screen, R.id.track_title));
    }

    @Test
    public void pauseAndPreviousActOnTheService() {
        // Starting on the second track lets prev move back to index 0.
        tap(row(screen, 1), service);
        tap(screen.findViewById(R.id.pause), service);
        assertTrue(service.isPaused());
        // Previous from a paused track resumes playback on the earlier track.
        tap(screen.findViewById(R.id.prev), service);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void repeatAndShuffleMenuItemsChangeTheModes() {
        // Menu items set a mode outright, whatever the current one is.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheTagsInTheirOwnPlaces() throws Exception {
        // Tags for Tone A are prepared in the playlist folder before the info view of row 0 opens.
        ScreenTestSupport.tagToneA(service.getPlaylist().folder, null);
        ScreenTestSupport.assertTagsShown(trackInfo(screen, 0));
    }
}
