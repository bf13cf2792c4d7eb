package com.mivorio.dev662530.app850641;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

/** Audio415220 as the launcher opens it, playing through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio415220Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio415220 screen;
    private RecyclerView list;

    /** The service the screen binds to; the intents the screen starts it with are handed on by deliver(). */
    @Before
    public void setUp() {
        AudioServiceTest.fakeTracks();
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));

        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView entries = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int index = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes)).indexOf("Audio415220");
        entries.performItemClick(null, index, index);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio415220.class, opened).setup().get();
        idle(0);
        list = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void deliver() {
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(sent.getComponent().getClassName()))
                service.onStartCommand(sent, 0, 1);
        }
        idle(0);
    }

    private View row(int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks "Track info" from its context menu, then waits for dialog 2. */
    private View trackInfo(int position) throws InterruptedException {
        assertTrue(row(position).performLongClick());
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(null, 0, 0);
        for (int i = 0; i < 200 && !screen.showingTrackInfo; i++) {
            Thread.sleep(25);
            idle(0);
        }
        Dialog info = ShadowDialog.getLatestDialog();
        return info.findViewById(R.id.scrollview);
    }

    @Test
    public void launcherOpensTheScreenWithItsTracks() {
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Tone A", text(row(0), R.id.row_title));
        assertEquals("Tone E", text(row(1), R.id.row_title));
    }

    @Test
    public void tappingATrackPlaysItAndTheTimeMoves() {
        row(1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Tone E", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_status).getVisibility());
        idle(2100);
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void pauseNextPreviousAndSeekActOnTheService() {
        row(0).performClick();
        deliver();
        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        tap(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idle(0);
        assertTrue(service.getPosition() >= 1500);
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void repeatAndShuffleItemsChangeThePlaylistModes() {
        Playlist playlist = service.getPlaylist();
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheTagsOfATrack() throws Exception {
        AssetFileDescriptor tone = app.getAssets().openFd(service.getPlaylist().folder + "/tone_a.wav");
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pitches");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        View info = trackInfo(0);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("The Tuners", text(info, R.id.artist_text));
        assertEquals("Pitches", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoShowsTheListenersAndBitrateOfAStream() throws Exception {
        ServerSocket server = TrackInfoTest.serveOnce("<html><body>12,1,30,100,9,128,Live song</body></html>");
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/;stream";
        Playlist radio = new Playlist.PlaylistExpander(Audio415220.class.getName(), "Radio")
                .expand(new String[] { url }, new String[] { "Radio" }, new String[] { "" }, new String[] { "LIVE_STREAM" }).build();
        Audio415220_PlaylistManager.setCurrentPlaylist(radio);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.mivorio.dev662530.app850641.Audio415220.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        idle(0);

        View info = trackInfo(0);
        server.close();
        assertEquals("Radio\n\nLive song", text(info, R.id.title_text));
        String stream = text(info, R.id.shoutcast_text);
        assertTrue(stream, stream.contains("Current listeners: 12 (9)"));
        assertTrue(stream, stream.contains("Bitrate: 128 kbps"));
        assertNotEquals(View.VISIBLE, info.findViewById(R.id.artist_text).getVisibility());
    }
}
