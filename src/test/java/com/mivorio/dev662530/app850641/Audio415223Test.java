/*
 * Checks Audio415223, whose playlist manager expands the tracks and stores them in
 * Audio415223_playlist.json before AudioService plays them. The tests cover the expanded rows,
 * including a web track, and recovery from a corrupt stored file. They also cover playing, pause
 * and next, the repeat and shuffle buttons, and the tags in the info view.
 */
package com.mivorio.dev662530.app850641;

import static com.mivorio.dev662530.app850641.ScreenTestSupport.deliver;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.row;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.tap;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.text;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;

/** Audio415223 as the launcher opens it: its manager expands the playlist, AudioService plays it. */
@RunWith(RobolectricTestRunner.class)
public class Audio415223Test {
    private AudioService service;
    private Audio415223 screen;

    @Before
    public void setUp() {
        service = ScreenTestSupport.bindService(Audio415223.class);
        screen = ScreenTestSupport.fromLauncher(Audio415223.class);
        deliver(service);
    }

    @Test
    public void launcherOpensTheScreenWithItsExpandedTracks() {
        assertEquals(4, ScreenTestSupport.rowCount(screen));
        assertEquals("Tone A", text(row(screen, 0), R.id.row_title));
        // Row 2 is the web track, so the expanded list mixes asset and remote items.
        assertEquals("Web tone", text(row(screen, 2), R.id.row_title));
    }

    @Test
    public void aCorruptPlaylistFileIsExpandedAgainAndRewritten() throws Exception {
        // Overwrites the stored playlist with text that is not valid JSON.
        OutputStream out = screen.openFileOutput("Audio415223_playlist.json", Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        // The app stops before the manager answers this open, so only the stored status tells the next open.
        ScreenTestSupport.fromLauncher(Audio415223.class);
        // A fresh service is bound and delivered, then the screen is opened again so the stored
        // status leads to a new expansion.
        service = ScreenTestSupport.bindService(Audio415223.class);
        deliver(service);
        screen = ScreenTestSupport.fromLauncher(Audio415223.class);
        deliver(service);

        assertEquals(4, ScreenTestSupport.rowCount(screen));
        // Loading the file back with PlaylistLoader shows it was rewritten with all four tracks,
        // not just shown from memory.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(screen, "Audio415223_playlist.json");
        assertEquals(4, loader.createPlaylist(screen).size());
    }

    @Test
    public void tappingATrackPlaysIt() {
        tap(row(screen, 1), service);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone E", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseAndNextActOnTheService() {
        tap(row(screen, 0), service);
        tap(screen.findViewById(R.id.pause), service);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(screen.findViewById(R.id.next), service);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatAndShuffleButtonsStepThePlaylistModes() {
        Playlist playlist = service.getPlaylist();
        // Two clicks step the repeat mode from OFF to ONE_TRACK and then to ALL_TRACKS.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    }

    @Test
    public void trackInfoShowsTheTagsInTheirOwnFields() throws Exception {
        // The asset folder is named outright rather than read from the playlist, since this
        // playlist comes from expansion.
        ScreenTestSupport.tagToneA("Audio415223/playlist_850641_662530_415223", null);
        ScreenTestSupport.assertTagsShown(trackInfo(screen, 0));
    }
}
