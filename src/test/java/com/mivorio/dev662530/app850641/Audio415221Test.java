/*
 * Checks Audio415221 against a bound AudioService: its four rows, playing a tapped track, pause
 * and next, the repeat and shuffle indicators, and the tags in the track info view. setUp binds
 * first, opens the screen from the launcher, then delivers the service.
 */
package com.mivorio.dev662530.app850641;

import static com.mivorio.dev662530.app850641.ScreenTestSupport.deliver;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.row;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.tap;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.text;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio415221 as the launcher opens it, playing through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio415221Test {
    private AudioService service;
    private Audio415221 screen;

    @Before
    public void setUp() {
        service = ScreenTestSupport.bindService(Audio415221.class);
        screen = ScreenTestSupport.fromLauncher(Audio415221.class);
        deliver(service);
    }

    @Test
    public void launcherOpensTheScreenWithItsTracks() {
        assertEquals(4, ScreenTestSupport.rowCount(screen));
        assertEquals("Tone A", text(row(screen, 0), R.id.row_title));
        assertEquals("Tone E", text(row(screen, 1), R.id.row_title));
    }

    @Test
    public void tappingATrackPlaysIt() {
        tap(row(screen, 1), service);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // Once playback starts, the pause control is visible in place of play.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Tone E", text(screen, R.id.track_title));
    }

    @Test
    public void pauseAndNextActOnTheService() {
        tap(row(screen, 0), service);
        // Pause leaves the service paused rather than stopped, and play shows again.
        tap(screen.findViewById(R.id.pause), service);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Next from the paused first track starts the second one playing.
        tap(screen.findViewById(R.id.next), service);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void repeatAndShuffleIndicatorsChangeTheModes() {
        // These indicators are clicked directly, without tap; from the default modes one click
        // gives ONE_TRACK and one gives SHUFFLE.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
        // Tags for Tone A are prepared in the playlist's own folder before row 0's info view is
        // read.
        ScreenTestSupport.tagToneA(service.getPlaylist().folder, null);
        ScreenTestSupport.assertTagsShown(trackInfo(screen, 0));
    }
}
