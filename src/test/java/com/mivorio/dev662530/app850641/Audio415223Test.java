package com.mivorio.dev662530.app850641;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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

import java.time.Duration;
import java.util.Arrays;

/** Audio415223 as the launcher opens it: its manager expands the playlist, AudioService plays it. */
@RunWith(RobolectricTestRunner.class)
public class Audio415223Test {
    private AudioService service;
    private Audio415223 screen;

    @Before
    public void setUp() {
        service = bindService();
        screen = Robolectric.buildActivity(Audio415223.class, openFromLauncher("Audio415223")).setup().get();
        deliver(service);
    }

    /** An AudioService that the screens bind to, playing fake tracks of three seconds. */
    static AudioService bindService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioServiceTest.fakeTracks();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        return service;
    }

    /** The intent that the launcher's entry for the screen starts. */
    static Intent openFromLauncher(String screen) {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView entries = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int index = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screen);
        entries.performItemClick(null, index, index);
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Hands the services the intents the screen started them with, until none is left. */
    static void deliver(AudioService service) {
        idle(0);
        for (Intent sent; (sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle(0)) {
            String name = sent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
                service.onStartCommand(sent, 0, 1);
            else if (name.equals(Audio415223_PlaylistManager.class.getName()))
                Robolectric.buildIntentService(Audio415223_PlaylistManager.class).create().get().onHandleIntent(sent);
            else if (name.equals(Audio415224_PlaylistManager.class.getName()))
                Robolectric.buildIntentService(Audio415224_PlaylistManager.class).create().get().onHandleIntent(sent);
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Gives the screen's asset tone_a.wav artist, album and year tags. */
    static void tagToneA(Activity screen, String folder) throws Exception {
        AssetFileDescriptor tone = screen.getAssets().openFd(folder + "/tone_a.wav");
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pitches");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    }

    /** Picks "Track info" from a row's context menu and waits for the info dialog. */
    static View trackInfo(Activity screen, int position) throws Exception {
        assertTrue(row(screen, position).performLongClick());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
            Thread.sleep(25);
            idle(0);
        }
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void launcherOpensTheScreenWithItsExpandedTracks() {
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone A", text(row(screen, 0), R.id.row_title));
        assertEquals("Web tone", text(row(screen, 2), R.id.row_title));
    }

    @Test
    public void tappingATrackPlaysIt() {
        row(screen, 1).performClick();
        deliver(service);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone E", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseAndNextActOnTheService() {
        row(screen, 0).performClick();
        deliver(service);
        screen.findViewById(R.id.pause).performClick();
        deliver(service);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.next).performClick();
        deliver(service);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatAndShuffleButtonsStepThePlaylistModes() {
        Playlist playlist = service.getPlaylist();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    }

    @Test
    public void trackInfoShowsTheTagsInTheirOwnFields() throws Exception {
        tagToneA(screen, "Audio415223/playlist_850641_662530_415223");
        View info = trackInfo(screen, 0);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("The Tuners", text(info, R.id.artist_text));
        assertEquals("Pitches", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
    }
}
