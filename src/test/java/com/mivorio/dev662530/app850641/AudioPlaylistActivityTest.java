package com.mivorio.dev662530.app850641;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The jobs of a screen on AudioPlaylistActivity, opened from the launcher, with its playlist manager
 * and AudioService run as the system would. Each screen's test names the dialog-2 texts that the
 * tags of its first track give.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioPlaylistActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Class<? extends AudioPlaylistActivity> screenClass;
    private final Object[] trackInfoTexts;
    private AudioService service;
    private AudioPlaylistActivity screen;
    private RecyclerView list;

    /** @param trackInfoTexts pairs of a dialog-2 view id and the text it shows */
    AudioPlaylistActivityTest(Class<? extends AudioPlaylistActivity> screenClass, Object... trackInfoTexts) {
        this.screenClass = screenClass;
        this.trackInfoTexts = trackInfoTexts;
    }

    @Before
    public void setUp() throws Exception {
        AudioServiceTest.fakeTracks();
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView entries = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int index = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screenClass.getSimpleName());
        entries.performItemClick(null, index, index);
        screen = Robolectric.buildActivity(screenClass, shadowOf(launcher).getNextStartedActivity()).setup().get();
        deliver();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Hands each service the screen started its intent, the playlist manager on its worker's call. */
    private void deliver() throws Exception {
        Method handleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handleIntent.setAccessible(true);
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> started = Class.forName(sent.getComponent().getClassName()).asSubclass(Service.class);
            if (started == AudioService.class)
                service.onStartCommand(sent, 0, 1);
            else
                handleIntent.invoke(Robolectric.buildService(started, sent).create().get(), sent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View row(int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherOpensTheScreenWithItsTracksExpandedAndSaved() {
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Tone A", text(row(0), R.id.row_title));
        assertEquals("Tone E", text(row(1), R.id.row_title));
        assertTrue(app.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json").exists());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsPauseSkipAndSeekIt() throws Exception {
        row(1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Tone E", service.getCurrentItem().title);
        assertEquals("Tone E", text(screen.getWindow().getDecorView(), R.id.track_title));
        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals("Tone A", service.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getPosition() >= 1500);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrackThroughTheHelpers() throws Exception {
        AssetFileDescriptor tone = app.getAssets().openFd(screen.playlist.folder + "/tone_a.wav");
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "A440");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pitches");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        assertTrue(row(0).performLongClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        for (int i = 0; i < 200 && screen.trackInfoView == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; i < trackInfoTexts.length; i += 2)
            assertEquals(trackInfoTexts[i + 1], text(screen.trackInfoView, (Integer) trackInfoTexts[i]));
    }

    /** As when dialog 3 comes back without the track it was for. */
    @Test
    public void theErrorHelperToastsWhenThereIsNoTrackToLookUp() {
        screen.showDialog(AudioPlaylistActivity.DIALOG_GETTING_TRACK_INFO);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(AudioPlaylistActivity.DIALOG_GETTING_TRACK_INFO));
    }
}
