/*
 * Runs each listed audio screen under a parameterized Robolectric runner, one run per class, named
 * by the class. Each run binds the service, opens the screen and delivers the service. It then
 * checks that the playlist manager expanded and saved four tracks and that Refresh starts the
 * manager again. A second test swaps the live-stream entry for a local server and reads its track
 * info.
 */
package com.mivorio.dev662530.app850641;

import static com.mivorio.dev662530.app850641.ScreenTestSupport.deliver;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.rowCount;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Every audio screen as the launcher opens it, with its two asset tones, its web tone and its live stream: its
 * manager expands and saves them, its Refresh item expands them again, and the live stream's track info reads
 * the stream's status page through the screen's own helpers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTracksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Class<? extends Activity> screenClass;
    private AudioService service;
    private Activity screen;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws ClassNotFoundException {
        List<Object[]> screens = new ArrayList<>();
        // Class names are "Audio4152" plus each two-digit suffix; Class.forName fails the whole
        // run if one of them is missing.
        for (String number : new String[] { "20", "21", "22", "23", "24", "26", "27", "28", "29", "30", "31", "32" })
            screens.add(new Object[] { Class.forName("com.mivorio.dev662530.app850641.Audio4152" + number) });
        return screens;
    }

    public AudioScreenTracksTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() {
        service = ScreenTestSupport.bindService(screenClass);
        screen = ScreenTestSupport.fromLauncher(screenClass);
        deliver(service);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    @Test
    public void theManagerExpandsAndSavesTheTracksAndRefreshExpandsThemAgain() {
        assertEquals(4, rowCount(screen));
        assertTrue(app.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json").exists());
        // The toolbar is taken as the first child of the content view's first child, so a layout
        // that puts anything before it breaks this lookup.
        Toolbar toolbar = (Toolbar) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        Menu menu = toolbar.getMenu();
        assertTrue(menu.findItem(R.id.refresh).isVisible());
        AudioItem first = adapter().getItem(0);

        menu.performIdentifierAction(R.id.refresh, 0);
        // peek leaves the intent queued. The manager's class name is the screen class name plus
        // "_PlaylistManager", and its action must end in "action.EXPAND".
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(screenClass.getName() + "_PlaylistManager", started.getComponent().getClassName());
        assertTrue(started.getAction(), started.getAction().endsWith("action.EXPAND"));
        deliver(service);
        assertEquals(4, rowCount(screen));
        // A different first item object after the second delivery shows the list was rebuilt,
        // while its title stays "Tone A".
        assertNotSame(first, adapter().getItem(0));
        assertEquals("Tone A", adapter().getItem(0).title);
    }

    private String[] array(String suffix) {
        // Arrays are found by name, the screen's simple class name plus the suffix; getIdentifier
        // returns 0 for a missing name, and getStringArray then throws.
        return app.getResources().getStringArray(app.getResources().getIdentifier(screenClass.getSimpleName() + suffix, "array", app.getPackageName()));
    }

    @Test
    public void trackInfoOfTheLiveStreamReadsItsStatusPage() throws Exception {
        // The status line's fields give the expected texts: 12 and 9 show as "Current listeners:
        // 12 (9)", 128 as "Bitrate: 128 kbps", and "Live song" follows "Live stream" in the title.
        ServerSocket server = ScreenTestSupport.serveOnce("<html><body>12,1,30,100,9,128,Live song</body></html>");
        // The live stream is the fourth track, index 3, except on Audio415224, where it is index
        // 2.
        int position = screenClass == Audio415224.class ? 2 : 3;
        String[] files = array("_track_files");
        files[position] = ScreenTestSupport.address(server) + "/live";
        // The edited file list is expanded into a playlist named "Radio" and handed over; the
        // PLAYLIST_LOADED broadcast then makes the screen take it up.
        ScreenTestSupport.handPlaylist(screenClass, new Playlist.PlaylistExpander(screenClass.getName(), "Radio")
                .expand(files, array("_track_titles"), array("_track_descriptions"), array("_track_types")).build());
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
                screenClass.getName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        ScreenTestSupport.idle(0);
        View info = ScreenTestSupport.trackInfo(screen, position);
        // The server is closed only after the dialog has been built, because building the dialog
        // reads the status page.
        server.close();
        assertEquals("Live stream\n\nLive song", text(info, R.id.title_text));
        // Audio415231 shows a stream's status as the description.
        String stream = text(info, screenClass == Audio415231.class ? R.id.description_text : R.id.shoutcast_text);
        assertTrue(stream, stream.contains("Current listeners: 12 (9)"));
        assertTrue(stream, stream.contains("Bitrate: 128 kbps"));
        // The artist view must not be visible for the stream.
        assertNotEquals(View.VISIBLE, info.findViewById(R.id.artist_text).getVisibility());
    }
}
