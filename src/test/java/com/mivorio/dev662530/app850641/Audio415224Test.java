package com.mivorio.dev662530.app850641;

import static com.mivorio.dev662530.app850641.Audio415223Test.deliver;
import static com.mivorio.dev662530.app850641.Audio415223Test.row;
import static com.mivorio.dev662530.app850641.Audio415223Test.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/** Audio415224 as the launcher opens it, with the helpers of Audio415223Test. */
@RunWith(RobolectricTestRunner.class)
public class Audio415224Test {
    private AudioService service;
    private Audio415224 screen;

    @Before
    public void setUp() {
        service = Audio415223Test.bindService();
        screen = Robolectric.buildActivity(Audio415224.class, Audio415223Test.openFromLauncher("Audio415224")).setup().get();
        deliver(service);
    }

    @Test
    public void launcherOpensTheScreenWithItsExpandedTracks() {
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone E", text(row(screen, 1), R.id.row_title));
        assertEquals("Live stream", text(row(screen, 2), R.id.row_title));
    }

    @Test
    public void tappingATrackPlaysIt() {
        row(screen, 0).performClick();
        deliver(service);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone A", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseAndPreviousActOnTheService() {
        row(screen, 1).performClick();
        deliver(service);
        screen.findViewById(R.id.pause).performClick();
        deliver(service);
        assertTrue(service.isPaused());
        screen.findViewById(R.id.prev).performClick();
        deliver(service);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatAndShuffleMenuItemsSetThePlaylistModes() {
        Playlist playlist = service.getPlaylist();
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfAFileTrack() throws Exception {
        Audio415223Test.tagToneA(screen, "Audio415224/playlist_850641_662530_415224");
        View info = Audio415223Test.trackInfo(screen, 0);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("The Tuners", text(info, R.id.artist_text));
        assertEquals("Pitches", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusLine() throws Exception {
        ServerSocket server = TrackInfoTest.serveOnce("<html><body>12,1,30,100,9,128,Live song</body></html>");
        Audio415224_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(Audio415224.class.getName(), "Radio")
                .expand(new String[] { "http://127.0.0.1:" + server.getLocalPort() + "/" }, new String[] { "Radio" },
                        new String[] { "" }, new String[] { "LIVE_STREAM" }).build());
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
                "com.mivorio.dev662530.app850641.Audio415224.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        Audio415223Test.idle(0);
        View info = Audio415223Test.trackInfo(screen, 0);
        server.close();
        assertEquals("Radio\n\nLive song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
    }
}
