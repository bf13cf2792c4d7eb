/*
 * Drives Audio415220 against a real AudioService. setUp binds the service, opens the screen from
 * the launcher, then delivers the service to it. Each test acts through the ScreenTestSupport
 * helpers and checks both the service's state and the visible controls: rows, play and pause
 * buttons, time, modes and the track info view.
 */
package com.mivorio.dev662530.app850641;

import static com.mivorio.dev662530.app850641.ScreenTestSupport.deliver;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.idle;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.row;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.tap;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.text;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio415220 as the launcher opens it, playing through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio415220Test {
    private AudioService service;
    private Audio415220 screen;

    @Before
    public void setUp() {
        // The service is bound before the screen opens and is delivered only afterwards, so the
        // screen gets it once it exists.
        service = ScreenTestSupport.bindService(Audio415220.class);
        screen = ScreenTestSupport.fromLauncher(Audio415220.class);
        deliver(service);
    }

    @Test
    public void launcherOpensTheScreenWithItsTracks() {
        assertEquals(4, ScreenTestSupport.rowCount(screen));
        assertEquals("Tone A", text(row(screen, 0), R.id.row_title));
        assertEquals("Tone E", text(row(screen, 1), R.id.row_title));
    }

    @Test
    public void tappingATrackPlaysItAndTheTimeMoves() {
        tap(row(screen, 1), service);
        assertTrue(service.isPlaying());
        // Row 1 is the second track, so the playlist's current index becomes 1.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Tone E", text(screen, R.id.track_title));
        // Only the playing row shows its status marker.
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_status).getVisibility());
        // idle advances 2100 ms, and TimeFormat renders two whole seconds as 0:02.
        idle(2100);
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void pauseNextPreviousAndSeekActOnTheService() {
        tap(row(screen, 0), service);
        tap(screen.findViewById(R.id.pause), service);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(screen.findViewById(R.id.next), service);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        tap(screen.findViewById(R.id.prev), service);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it, asking for
        // 1500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idle(0);
        assertTrue(service.getPosition() >= 1500);
        // 1500 ms shows as 0:01 because TimeFormat drops the remaining milliseconds.
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void repeatAndShuffleItemsChangeThePlaylistModes() {
        Playlist playlist = service.getPlaylist();
        // The menu items set the modes on the shared Playlist object, read here through its
        // fields.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // From ALL_TRACKS, a tap on the repeat indicator leads to OFF.
        tap(screen.findViewById(R.id.indicator_repeat), service);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheTagsOfATrack() throws Exception {
        // Tags for Tone A are prepared in the playlist's folder before row 0's info view is
        // opened.
        ScreenTestSupport.tagToneA(service.getPlaylist().folder, null);
        View info = trackInfo(screen, 0);
        ScreenTestSupport.assertTagsShown(info);
        // Row 0 is not a stream, so the shoutcast line stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
