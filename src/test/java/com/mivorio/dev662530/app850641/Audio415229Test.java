package com.mivorio.dev662530.app850641;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The screen Audio415229 as the launcher opens it, with AudioService bound and the tones as its tracks. */
@RunWith(RobolectricTestRunner.class)
public class Audio415229Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;

    @Before
    public void setUp() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    private Audio415229 open() {
        return Robolectric.buildActivity(Audio415229.class).setup().get();
    }

    /** Hands the service the intents the screen started, as the system would. */
    private void deliver() {
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(sent.getComponent().getClassName())) {
                service.onStartCommand(sent, 0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsItsTracksFromTheLauncherPlaysATappedOneAndPausesAndSkips() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView entries = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int entry = java.util.Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes)).indexOf("Audio415229");
        entries.performItemClick(null, entry, entry);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio415229.class.getName(), opened.getComponent().getClassName());
        Audio415229 screen = Robolectric.buildActivity(Audio415229.class, opened).setup().get();

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Tone E", ((TextView) row.findViewById(R.id.row_title)).getText().toString());

        row.performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.prev).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Tone A", service.getCurrentItem().title);
    }

    @Test
    public void repeatAndShuffleReachTheService() {
        Audio415229 screen = open();
        screen.findViewById(R.id.indicator_repeat).performClick();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheTrack() throws InterruptedException {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuning Fork");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Audio415229 screen = open();
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        for (int i = 0; i < 200 && !screen.showingTrackInfo; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tuning Fork", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Tones", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2026", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
    }
}
