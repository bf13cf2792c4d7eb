/*
 * Runs the list, play, pause and skip steps of Audio415228Test against Audio415229, but reaches
 * repeat through its indicator and shuffle through its menu. It also checks the playlist's current
 * index as well as the track title. The screen class is a constructor argument so that
 * Audio415232Test can inherit every test and run it against another screen. JUnit builds this
 * class through its public no-argument constructor.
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

import android.app.Activity;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio415229 as the launcher opens it, playing through AudioService; Audio415232Test runs the same jobs. */
@RunWith(RobolectricTestRunner.class)
public class Audio415229Test {
    /**
     * Typed as Class<? extends Activity> so any screen with the same view and menu ids fits; only
     * Activity methods are used on the screen.
     */
    private final Class<? extends Activity> screenClass;
    private AudioService service;
    private Activity screen;

    public Audio415229Test() {
        this(Audio415229.class);
    }

    /** For a screen whose jobs take these same steps (Audio415232Test). */
    Audio415229Test(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() {
        service = ScreenTestSupport.bindService(screenClass);
        screen = ScreenTestSupport.fromLauncher(screenClass);
        deliver(service);
    }

    @Test
    public void listsItsTracksPlaysATappedOneAndPausesAndSkips() {
        assertEquals(4, ScreenTestSupport.rowCount(screen));
        assertEquals("Tone E", text(row(screen, 1), R.id.row_title));

        tap(row(screen, 1), service);
        assertTrue(service.isPlaying());
        // Index 1 is the second row, so the tapped row and the playlist position must line up.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        tap(screen.findViewById(R.id.pause), service);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        tap(screen.findViewById(R.id.prev), service);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", service.getCurrentItem().title);
    }

    @Test
    public void repeatAndShuffleReachTheService() {
        // One click of the repeat indicator from the starting mode must land on ONE_TRACK.
        screen.findViewById(R.id.indicator_repeat).performClick();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheTrack() throws Exception {
        ScreenTestSupport.tagToneA(service.getPlaylist().folder, null);
        ScreenTestSupport.assertTagsShown(trackInfo(screen, 0));
    }
}
