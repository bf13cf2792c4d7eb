/*
 * Exercises AudioCacheService against a real loopback HTTP server: downloads, deletes, a cancelled
 * download, and saving and reloading the cache index. Commands reach the service through direct
 * onStartCommand calls. The worker IntentServices it starts are taken from Robolectric's
 * started-service queue and run by hand. Results are read from the local broadcasts that a
 * receiver collects.
 */
package com.mivorio.dev662530.app850641;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev662530.app850641.";
    private static final byte[] TRACK = "ID3 not really an mp3".getBytes();
    /**
     * 2,621,440 bytes; /slow.mp3 announces 2 * HALF = 5,242,880 bytes but sends only the first
     * HALF until release is counted down.
     */
    private static final int HALF = 5 * 1024 * 1024 / 2;

    /**
     * Holds back the second half of /slow.mp3; tearDown counts it down so that a handler still
     * waiting does not block its thread forever.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Serves /track.mp3; any other path answers 404.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            exchange.getResponseBody().write(TRACK);
            exchange.close();
        });
        // Serves half of /slow.mp3, then waits for the test before the rest.
        server.createContext("/slow.mp3", exchange -> {
            // The full length is declared up front, so the client reads the first half and then
            // blocks waiting for bytes that arrive only after release.
            exchange.sendResponseHeaders(200, 2 * HALF);
            exchange.getResponseBody().write(new byte[HALF]);
            try {
                release.await();
                exchange.getResponseBody().write(new byte[HALF]);
            } catch (InterruptedException | IOException ignored) {
                // The client has gone.
            }
            exchange.close();
        });
        // With no executor, HttpServer runs handlers on its single dispatcher thread, so a
        // /slow.mp3 handler waiting on release would stall every other request; a pool lets
        // /track.mp3 be served meanwhile.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // A fresh start: no index registered yet; the service loads audio_cache.dat, which is not there.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // create() must start an AudioCacheLoader first; runStarted asserts that and runs it, so
        // the loader is not mistaken for a worker that a test starts itself.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        runStarted(AudioCacheLoader.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // CATEGORY_DEFAULT lets the filter match broadcasts sent with that category; a broadcast
        // carrying a category the filter lacks is not delivered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Release comes first, so a /slow.mp3 handler that is still blocked can finish before
        // stop(0) closes the server without delay.
        release.countDown();
        server.stop(0);
        // LocalBroadcastManager is a process-wide singleton: no receiver may outlive its test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    private String url(String path) {
        // Uses the port the server actually bound to, which the system chose because the server
        // was created with port 0.
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    private void startService(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        service.onStartCommand(intent, 0, 1);
    }

    /** Runs the worker service that was started last, as the system would, and delivers its broadcasts. */
    private void runStarted(Class<? extends IntentService> type) {
        // getNextStartedService removes the intent from the queue, so each call consumes one
        // started service, in order.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        ScreenTestSupport.idle(0);
    }

    /** The broadcast with this action; waits for it up to five seconds (a FileDeleteTask reports from a worker thread). */
    private Intent broadcast(String action) throws InterruptedException {
        // 500 rounds with a 10 ms sleep each make up the five seconds; the first matching
        // broadcast in the list is returned, so an earlier one with the same action always wins.
        for (int i = 0; i < 500; i++) {
            ScreenTestSupport.idle(0);
            for (Intent intent : broadcasts) {
                if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " broadcast in " + broadcasts);
    }

    @Test
    public void downloadLandsInTheCacheAndPlaysThenDeleteRemovesIt() throws Exception {
        String uri = url("/track.mp3");
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(P + "extra.FROM_URI", uri);
        download.putExtra(P + "extra.AUTOPLAY", true);
        // The service is expected to send this PendingIntent once the download is done, which
        // shows up as a started service with action PLAY.
        download.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0,
                new Intent("PLAY", null, app, AudioCacheService.class), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(download, 0, 1);
        runStarted(FileDownloader.class);

        File file = new File(broadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertTrue(file.getPath().startsWith(app.getExternalFilesDir(null).getPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertEquals("PLAY", shadowOf(app).getNextStartedService().getAction());

        startService("DELETE", "FROM_URI", uri);
        assertEquals(uri, broadcast("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void downloadOfATrackAlreadyInTheCacheLeavesTheForeground() throws Exception {
        String uri = url("/track.mp3");
        startService("DOWNLOAD", "FROM_URI", uri);
        runStarted(FileDownloader.class);
        broadcast("DOWNLOADED");
        startService("DOWNLOAD", "FROM_URI", uri);
        // A second DOWNLOAD of the cached uri only has to take the service out of the foreground;
        // the test runs no downloader for it.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfAMissingFileEndsInTheErrorBroadcast() throws Exception {
        String uri = url("/missing.mp3");
        startService("DOWNLOAD", "FROM_URI", uri);
        runStarted(FileDownloader.class);

        // HttpServer answers an unregistered path with 404, and the error message is expected to
        // start with that status code.
        assertTrue(broadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").startsWith("404"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        assertFalse(service.isCached(uri));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        startService("DOWNLOAD", "FROM_URI", uri);
        Intent download = shadowOf(app).getNextStartedService();
        // create().get() builds the downloader without handling the intent, so onHandleIntent can
        // run on its own thread and block inside /slow.mp3 while the test thread cancels.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // A non-null progressReporter is taken as the sign that the transfer has begun; the wait
        // gives up after about five seconds.
        for (int i = 0; i < 500 && downloader.progressReporter == null; i++) {
            Thread.sleep(10);
        }

        service.cancelDownload(uri);
        // The intent that cancelDownload started is handed to the live downloader as a second
        // start, startId 2, while its first intent is still being handled.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releasing the server lets the blocked read return so the worker's onHandleIntent can
        // end; join waits up to ten seconds for it.
        release.countDown();
        worker.join(10000);
        Thread.sleep(100);
        ScreenTestSupport.idle(0);

        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(new File(service.getCachePath(uri)).exists());
        // A cancel must produce no broadcast at all, not even ERROR; if one did arrive, the
        // message shows its extras.
        assertTrue("no error: " + (broadcasts.isEmpty() ? "" : broadcasts.get(0).getExtras()), broadcasts.isEmpty());

        // The downloader goes on with the next download in its queue.
        startService("DOWNLOAD", "FROM_URI", url("/track.mp3"));
        Intent next;
        // Other started services are skipped until the FileDownloader intent turns up; the same
        // downloader instance then handles it.
        do {
            next = shadowOf(app).getNextStartedService();
        } while (!FileDownloader.class.getName().equals(next.getComponent().getClassName()));
        downloader.onHandleIntent(next);
        ScreenTestSupport.idle(0);
        assertEquals(url("/track.mp3"), broadcast("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void saveCacheThenLoadCacheGivesBackTheIndex() throws Exception {
        // a.mp3 gets a state, a cached flag and progress 42, while b.mp3 gets only a state, so the
        // reload is checked for both a full and a bare entry.
        service.setStatus("http://host/a.mp3", CacheItem.CacheState.PAUSED);
        service.setDownloaded("http://host/a.mp3", true);
        service.setProgress("http://host/a.mp3", 42);
        service.setStatus("http://host/b.mp3", CacheItem.CacheState.QUEUED);

        AudioCacheMap saved = service.cacheMap;
        startService("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        runStarted(AudioCacheSaver.class);
        assertEquals("audio_cache.dat", broadcast("SAVED").getStringExtra(P + "extra.FILENAME"));

        startService("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        runStarted(AudioCacheLoader.class);
        AudioCacheMap loaded = AudioCacheService.findCacheMap("audio_cache.dat");
        assertNotNull(loaded);
        assertNotSame(saved, loaded);
        assertSame(loaded, service.cacheMap);
        CacheItem a = loaded.getItem("http://host/a.mp3");
        assertEquals(CacheItem.CacheState.PAUSED, a.state);
        assertTrue(a.cached);
        assertEquals(42, a.progress);
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus("http://host/b.mp3"));
        assertFalse(loaded.isCached("http://host/b.mp3"));
    }
}
