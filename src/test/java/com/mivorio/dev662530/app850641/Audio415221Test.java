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
import java.util.concurrent.Callable;

/** Audio415221 as the launcher opens it, playing through AudioService. Audio415222Test shares its helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio415221Test {
    private static final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio415221 screen;

    @Before
    public void setUp() {
        service = boundService();
        screen = fromLauncher(Audio415221.class);
    }

    /** The service a screen binds to; deliver() hands it the intents the screen starts it with. */
    static AudioService boundService() {
        AudioServiceTest.fakeTracks();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        return service;
    }

    static <T extends Activity> T fromLauncher(Class<T> screen) {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView entries = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int index = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screen.getSimpleName());
        entries.performItemClick(null, index, index);
        T opened = Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup().get();
        idle();
        return opened;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ZERO);
    }

    static void deliver(AudioService service) {
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(sent.getComponent().getClassName())) {
                service.onStartCommand(sent, 0, 1);
            }
        }
        idle();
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

    /** Gives the first asset track these tags, picks "Track info" from its row's menu and returns dialog 2's view. */
    static View trackInfoOfFirstTrack(Activity screen, AudioService service, Callable<Boolean> shown) throws Exception {
        AssetFileDescriptor tone = app.getAssets().openFd(service.getPlaylist().folder + "/tone_a.wav");
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pitches");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        assertTrue(row(screen, 0).performLongClick());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        for (int i = 0; i < 200 && !shown.call(); i++) {
            Thread.sleep(25);
            idle();
        }
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void launcherOpensTheScreenWithItsTracks() {
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone A", text(row(screen, 0), R.id.row_title));
        assertEquals("Tone E", text(row(screen, 1), R.id.row_title));
    }

    @Test
    public void tappingATrackPlaysIt() {
        row(screen, 1).performClick();
        deliver(service);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Tone E", text(screen.getWindow().getDecorView(), R.id.track_title));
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
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void repeatAndShuffleIndicatorsChangeTheModes() {
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
        View info = trackInfoOfFirstTrack(screen, service, () -> screen.showingTrackInfo);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("The Tuners", text(info, R.id.artist_text));
        assertEquals("Pitches", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
    }
}
