/*
 * Checks Audio415224, whose manager expands its playlist, including a live stream at row 2, before
 * AudioService plays it. The tests cover the rows, playing a tapped track, pause then previous,
 * the repeat and shuffle menu items, and the tags in the info view. setUp binds, opens from the
 * launcher, then delivers the service.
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

/** Audio415224 as the launcher opens it: its manager expands the playlist, AudioService plays it. */
@RunWith(RobolectricTestRunner.class)
public class Audio415224Test {
    private AudioService service;
    private Audio415224 screen;

    @Before
    public void setUp() {
        service = ScreenTestSupport.bindService(Audio415224.class);
        screen = ScreenTestSupport.fromLauncher(Audio415224.class);
        deliver(service);
    }

    @Test
    public void launcherOpensTheScreenWithItsExpandedTracks() {
        assertEquals(4, ScreenTestSupport.rowCount(screen));
        assertEquals("Tone E", text(row(screen, 1), R.id.row_title));
        // Row 2 is the live stream item, listed by title among the file tracks.
        assertEquals("Live stream", text(row(screen, 2), R.id.row_title));
    }

    @Test
    public void tappingATrackPlaysIt() {
        tap(row(screen, 0), service);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone A", text(screen, R.id.track_title));
        // While a track plays, the play button is gone.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseAndPreviousActOnTheService() {
        tap(row(screen, 1), service);
        tap(screen.findViewById(R.id.pause), service);
        assertTrue(service.isPaused());
        // Previous from the paused second track goes back to index 0 and resumes playback.
        tap(screen.findViewById(R.id.prev), service);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatAndShuffleMenuItemsSetThePlaylistModes() {
        Playlist playlist = service.getPlaylist();
        // repeat_mode_single maps to ONE_TRACK.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfAFileTrack() throws Exception {
        // The asset folder is named outright, because this playlist comes from the manager's
        // expansion.
        ScreenTestSupport.tagToneA("Audio415224/playlist_850641_662530_415224", null);
        ScreenTestSupport.assertTagsShown(trackInfo(screen, 0));
    }
}
