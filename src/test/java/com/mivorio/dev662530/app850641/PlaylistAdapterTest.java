package com.mivorio.dev662530.app850641;

import static com.mivorio.dev662530.app850641.ScreenTestSupport.deliver;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The menu of an Audio415223 row, as the launcher opens the screen: its download and playback entries act on the cache and the player. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    private AudioService service;
    private Audio415223 screen;
    private HttpServer server;
    private byte[] tone;
    private AudioItem webTone;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = ScreenTestSupport.bindService(Audio415223.class);
        screen = ScreenTestSupport.fromLauncher(Audio415223.class);
        deliver(service);
        try (InputStream in = screen.getAssets().open("Audio415223/playlist_850641_662530_415223/tone_a.wav")) {
            tone = in.readAllBytes();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tone_a.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, tone.length);
            exchange.getResponseBody().write(tone);
            exchange.close();
        });
        server.start();
        webTone = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        webTone.url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/tone_a.wav";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Long-presses the row and returns its menu, as it shows. */
    private AlertDialog menu(int position) {
        assertTrue(row(screen, position).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The titles that the row's menu offers. */
    private List<String> offers(int position) {
        AlertDialog menu = menu(position);
        ListAdapter entries = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++)
            titles.add(((MenuItem) entries.getItem(i)).getTitle().toString());
        menu.dismiss();
        return titles;
    }

    /** Picks this entry of the row's menu and hands on what it started. */
    private void choose(int position, String title) {
        int index = offers(position).indexOf(title);
        assertTrue(title, index >= 0);
        menu(position).getListView().performItemClick(null, index, index);
        deliver(service);
    }

    @Test
    public void downloadStoresTheServedTrackAndDeleteTheDownloadRemovesIt() throws Exception {
        assertEquals(Arrays.asList("Track info", "Download and play", "Download", "Play"), offers(2));
        choose(2, "Download");
        AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
        File file = new File(cache.getPath(webTone.url));
        assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList("Track info", "Resume", "Delete the download"), offers(2));

        choose(2, "Delete the download");
        ScreenTestSupport.waitUntil(() -> !cache.isCached(webTone.url));
        assertFalse(file.exists());
        assertFalse(cache.isCached(webTone.url));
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
    public void pauseStartAgainAndStopActOnThePlayingRow() {
        ScreenTestSupport.tap(row(screen, 0), service);
        assertEquals(Arrays.asList("Track info", "Pause", "Stop", "Start again"), offers(0));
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
