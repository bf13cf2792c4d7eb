package com.mivorio.dev662530.app850641;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Audio415227 opened from the launcher, with AudioService bound to it. */
@RunWith(RobolectricTestRunner.class)
public class Audio415227Test {
    private static final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio415227 screen;

    @Before
    public void setUp() {
        service = bindService();
        screen = openFromLauncher(Audio415227.class);
    }

    /** The service the screen binds to; its tracks are fakes that last three seconds. */
    static AudioService bindService() {
        AudioServiceTest.fakeTracks();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
        return service;
    }

    /** Taps the screen's entry in the launcher and starts the activity it asks for. */
    static <T extends Activity> T openFromLauncher(Class<T> screen) {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView entries = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int at = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screen.getSimpleName());
        entries.performItemClick(null, at, at);
        T activity = Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup().get();
        idle(0);
        return activity;
    }

    /** Hands what the screen sent to AudioService over to it, as the system would. */
    static void deliver(AudioService service) {
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; )
            if (sent.getComponent() != null && sent.getComponent().getClassName().equals(AudioService.class.getName()))
                service.onStartCommand(sent, 0, 1);
        idle(0);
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

    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsItsTracks() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());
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
        assertTrue(shown(screen, R.id.pause));
    }

    @Test
    public void theControlsPauseAndSkip() {
        screen.findViewById(R.id.play).performClick();
        deliver(service);
        assertEquals("Tone A", service.getCurrentItem().title);
        screen.findViewById(R.id.pause).performClick();
        deliver(service);
        assertTrue(service.isPaused());
        assertTrue(shown(screen, R.id.play));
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

    /** Gives the asset track these tags and opens the track-info item of its row. */
    static Dialog trackInfo(Activity screen, int position, String folder, String file) throws Exception {
        String asset = "asset@" + app.getAssets().openFd(folder + "/" + file).getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pure Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0));
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
            Thread.sleep(10);
            idle(0);
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsTitleArtistAlbumAndYear() throws Exception {
        Dialog info = trackInfo(screen, 0, "Audio415227/playlist_850641_662530_415227", "tone_a.wav");
        assertEquals("Tone A", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("The Tuners", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Pure Tones", text(info.getWindow().getDecorView(), R.id.album_text));
        assertEquals("1999", text(info.getWindow().getDecorView(), R.id.year_text));
    }
}
