/*
 * Shared tests for every screen built on AudioPlaylistActivity; a subclass passes only its screen
 * class and the texts its track-info dialog must show. setUp binds the service, opens the screen
 * from the launcher and delivers the service. It is public so the refresh test can run it again
 * after rewriting the saved playlist file. That file is named from the screen's simple class name
 * plus "_playlist.json".
 */
package com.mivorio.dev662530.app850641;

import static com.mivorio.dev662530.app850641.ScreenTestSupport.deliver;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.row;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.tap;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.SeekBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The jobs of a screen on AudioPlaylistActivity, opened from the launcher, with its playlist manager
 * and AudioService run as the system would. Each screen's test names the dialog-2 texts that the
 * tags of its first track give.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioPlaylistActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Class<? extends AudioPlaylistActivity> screenClass;
    /**
     * Alternates a view id (an Integer) with its expected text; an odd length makes the check loop
     * index past the end.
     */
    private final Object[] trackInfoTexts;
    private AudioService service;
    private AudioPlaylistActivity screen;

    /** @param trackInfoTexts pairs of a dialog-2 view id and the text it shows */
    AudioPlaylistActivityTest(Class<? extends AudioPlaylistActivity> screenClass, Object... trackInfoTexts) {
        this.screenClass = screenClass;
        this.trackInfoTexts = trackInfoTexts;
    }

    @Before
    public void setUp() {
        service = ScreenTestSupport.bindService(screenClass);
        screen = ScreenTestSupport.fromLauncher(screenClass);
        deliver(service);
    }

    @Test
    public void launcherOpensTheScreenWithItsTracksExpandedAndSaved() {
        assertEquals(4, ScreenTestSupport.rowCount(screen));
        assertEquals("Tone A", text(row(screen, 0), R.id.row_title));
        assertEquals("Tone E", text(row(screen, 1), R.id.row_title));
        assertTrue(app.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json").exists());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsPauseSkipAndSeekIt() {
        tap(row(screen, 1), service);
        assertTrue(service.isPlaying());
        assertEquals("Tone E", service.getCurrentItem().title);
        assertEquals("Tone E", text(screen, R.id.track_title));
        tap(screen.findViewById(R.id.pause), service);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(screen.findViewById(R.id.prev), service);
        assertEquals("Tone A", service.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; the service's position
        // must then be at least 1500.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        ScreenTestSupport.idle(0);
        assertTrue(service.getPosition() >= 1500);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrackThroughTheHelpers() throws Exception {
        // Tags the first track's file in the screen's own playlist folder; "A440" is what
        // Audio415231Test expects as its title.
        ScreenTestSupport.tagToneA(screen.playlist.folder, "A440");
        View info = ScreenTestSupport.trackInfo(screen, 0);
        for (int i = 0; i < trackInfoTexts.length; i += 2)
            assertEquals(trackInfoTexts[i + 1], text(info, (Integer) trackInfoTexts[i]));
    }

    @Test
    public void refreshWhileARowOfAnotherSavedListPlaysShowsTheArrayRowsAndTheServicePlaysFromThem() throws Exception {
        File file = app.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Keeps only the second saved item (Tone E) and an order of [0], so the reopened screen
        // shows a single row.
        saved.put("items", new JSONArray().put(saved.getJSONArray("items").get(1))).put("order", new JSONArray().put(0));
        Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        // Runs setUp again so a new screen reads the rewritten file instead of the original list.
        setUp();
        assertEquals(1, ScreenTestSupport.rowCount(screen));
        tap(row(screen, 0), service);

        // Refresh must expand the full list again while Tone E keeps playing. The service must
        // then hold the screen's own Playlist object and its current item must still be Tone E.
        // Next must move on to "Web tone".
        shadowOf(screen).clickMenuItem(R.id.refresh);
        deliver(service);
        assertEquals(4, ScreenTestSupport.rowCount(screen));
        assertSame(screen.playlist, service.getPlaylist());
        assertEquals("Tone E", service.getPlaylist().getCurrentItem().title);
        tap(screen.findViewById(R.id.next), service);
        assertEquals("Web tone", service.getCurrentItem().title);
    }

    /** As when dialog 3 comes back without the track it was for. */
    @Test
    public void theErrorHelperToastsWhenThereIsNoTrackToLookUp() {
        // Opening the track-info progress dialog with no track chosen must show the error toast
        // and leave no dialog registered on the screen.
        screen.showDialog(AudioPlaylistActivity.DIALOG_GETTING_TRACK_INFO);
        ScreenTestSupport.idle(0);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(AudioPlaylistActivity.DIALOG_GETTING_TRACK_INFO));
    }
}
