/*
 * Exercises the per-row menu of the playlist list on four screens, running once per class name
 * from screens(). Each run starts a loopback HTTP server that serves the bundled tone_a.wav and
 * opens the screen with its bound AudioService. It then points the row 2 item at that server, so
 * the download entries fetch real bytes. The tests pick menu entries through ScreenTestSupport and
 * check the cache map saved as audio_cache.dat, the file it stores, and the play state of the
 * service.
 */
package com.mivorio.dev662530.app850641;

import static com.mivorio.dev662530.app850641.ScreenTestSupport.deliver;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The menu of a row, on Audio415223 and on the screens that share AudioPlaylistActivity, each opened from the launcher: its
 * download and playback entries act on the cache and the player.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistAdapterTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each parameter is a simple class name, resolved in the constructor against the package
        // of Audio415223.
        return Arrays.asList(new Object[][] {{"Audio415223"}, {"Audio415226"}, {"Audio415230"}, {"Audio415231"}});
    }

    private final Class<? extends Activity> screenClass;
    private AudioService service;
    private Activity screen;
    private HttpServer server;
    /**
     * tone holds the bytes of the bundled tone_a.wav, and the server sends exactly these bytes for
     * /tone_a.wav.
     */
    private byte[] tone;
    private AudioItem webTone;

    public PlaylistAdapterTest(String screenName) throws ClassNotFoundException {
        screenClass = Class.forName(Audio415223.class.getPackage().getName() + "." + screenName).asSubclass(Activity.class);
    }

    @Before
    public void setUp() throws IOException {
        // External storage is reported as mounted before the server starts and the screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free loopback port, and open() reads the real port back
        // from getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tone_a.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The handler reads tone only when a request arrives, so it can be filled in after
            // start and open. Nothing is downloaded before a test chooses an entry.
            exchange.sendResponseHeaders(200, tone.length);
            exchange.getResponseBody().write(tone);
            exchange.close();
        });
        server.start();
        open();
        try (InputStream in = screen.getAssets().open("Audio415223/playlist_850641_662530_415223/tone_a.wav")) {
            tone = in.readAllBytes();
        }
    }

    /** Opens the screen from the launcher, on a fresh start of the app; its web tone comes from the loopback server. */
    private void open() {
        service = ScreenTestSupport.bindService(screenClass);
        screen = ScreenTestSupport.fromLauncher(screenClass);
        deliver(service);
        // Row 2's item is taken from the adapter after deliver and its url is overwritten. Since
        // each open() builds a new screen, the override is applied again on every call.
        webTone = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        webTone.url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/tone_a.wav";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private List<String> offers(int position) {
        return ScreenTestSupport.offers(screen, position);
    }

    private void choose(int position, String title) {
        ScreenTestSupport.choose(screen, position, title, service);
    }

    @Test
    public void downloadStoresTheServedTrackAndDeleteTheDownloadRemovesIt() throws Exception {
        // Before a download, row 2 offers the download entries. After it, the same row offers
        // Resume and Delete the download instead.
        assertEquals(Arrays.asList("Track info", "Download and play", "Download", "Play"), offers(2));
        choose(2, "Download");
        AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
        // The cache map gives the local file for a url, and that file's bytes must match exactly
        // what the server sent.
        File file = new File(cache.getPath(webTone.url));
        assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList("Track info", "Resume", "Delete the download"), offers(2));

        choose(2, "Delete the download");
        // The deletion finishes asynchronously, so the test polls until the map no longer lists
        // the url before checking the file.
        ScreenTestSupport.waitUntil(() -> !cache.isCached(webTone.url));
        assertFalse(file.exists());
        assertFalse(cache.isCached(webTone.url));
    }

    @Test
    public void theCacheIndexIsSavedAndAFreshStartOffersDeleteTheDownload() throws Exception {
        choose(2, "Download");
        File file = new File(AudioCacheService.findCacheMap("audio_cache.dat").getPath(webTone.url));
        // The cache index must be written to the app's private files as audio_cache.dat right
        // after the download.
        assertTrue(screen.getFileStreamPath("audio_cache.dat").exists());

        // A second open simulates a fresh start of the app. The cache service is started with its
        // START action before the service is delivered, and Delete the download must still be
        // offered for the downloaded track.
        open();
        screen.startService(new Intent("com.mivorio.dev662530.app850641.AudioCache.action.START", null, screen, AudioCacheService.class));
        deliver(service);
        choose(2, "Delete the download");
        ScreenTestSupport.waitUntil(() -> !file.exists());
        assertFalse(file.exists());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFile() throws Exception {
        choose(2, "Download");
        String path = AudioCacheService.findCacheMap("audio_cache.dat").getPath(webTone.url);
        // With the server stopped, Resume can only succeed by playing the downloaded file.
        server.stop(0);
        choose(2, "Resume");
        assertTrue(service.isPlaying());
        // player is private in AudioService, and its shadow's data source must be the cached path
        // rather than the url.
        Field player = AudioService.class.getDeclaredField("player");
        player.setAccessible(true);
        assertEquals(DataSource.toDataSource(path), shadowOf((MediaPlayer) player.get(service)).getDataSource());
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsInTheCache() {
        choose(2, "Download and play");
        assertTrue(AudioCacheService.findCacheMap("audio_cache.dat").isCached(webTone.url));
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Web tone", service.getCurrentItem().title);
    }

    @Test
    public void playPauseStartAgainAndStopActOnTheRow() {
        choose(0, "Play");
        assertTrue(service.isPlaying());
        assertEquals(Arrays.asList("Track info", "Pause", "Stop", "Start again"), offers(0));
        // idle(1000) advances the clock, so the paused position is above zero and Start again has
        // something to reset to 0.
        ScreenTestSupport.idle(1000);
        choose(0, "Pause");
        assertTrue(service.isPaused());
        assertTrue(service.getPosition() > 0);
        choose(0, "Start again");
        assertEquals(0, service.getPosition());
        choose(0, "Stop");
        assertTrue(service.isStopped());
    }
}
