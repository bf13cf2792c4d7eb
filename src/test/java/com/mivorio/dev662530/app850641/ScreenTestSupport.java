/*
 * Drives the app's screens under Robolectric much as the system would, keeping every step on the
 * test thread. A test first calls bindService, which clears the static state an earlier test left
 * behind, fakes all media and registers one AudioService instance as the target of every bind. It
 * then opens a screen through fromLauncher. Clicks go through tap or choose, which end in deliver:
 * deliver drains the started-service queue into that AudioService, a per-test AudioCacheService
 * held in cacheService, or a directly called IntentService handler. The row, menu and track-info
 * helpers lay out the screen's RecyclerView and read the dialogs it shows.
 */
package com.mivorio.dev662530.app850641;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The steps the screen tests share: open a screen from the launcher, run the services it starts, tap, read, track info. */
final class ScreenTestSupport {
    private ScreenTestSupport() {
    }

    /** Every track lasts three seconds and is ready as soon as it is asked for; an asset is known by its offset. */
    static void fakeTracks() {
        // The key for a descriptor-based source is built from the asset's offset alone, such as
        // "asset@1024". tagToneA's toDataSource goes through this same transform, so fakeTracks
        // must run first for the tags to land on the key the app's player uses.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The first argument is the duration in milliseconds and the second is the preparation
        // delay, so prepare completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** An AudioService that the screens bind to, playing fake tracks; deliver() hands it the intents they start it with. */
    static AudioService bindService(Class<? extends Activity> screen) {
        // This must run before the service is built, so that no receiver or playlist left by an
        // earlier test reacts to it.
        freshStart(screen);
        Application app = RuntimeEnvironment.getApplication();
        fakeTracks();
        // create() runs only onCreate, so start intents reach this service only through deliver.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService call the app makes for this component afterwards connects to this
        // instance's binder, so the service must be registered before the screen is built.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        return service;
    }

    /** The AudioCacheService that deliver() hands its intents to; a fresh start has none. */
    private static AudioCacheService cacheService;

    /** The launcher's list of entries. */
    static ListView entries(Activity launcher) {
        // This assumes the launcher's content view has a ListView as its first child; any other
        // layout fails with a ClassCastException.
        return (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Taps the screen's entry in the launcher and starts the screen with the intent that the launcher sent. */
    static <T extends Activity> T fromLauncher(Class<T> screen) {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // The row is the screen's simple name's place in the activity_000_classes array, so that
        // array must list classes in the order of the launcher's rows.
        int index = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screen.getSimpleName());
        entries(launcher).performItemClick(null, index, index);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        // This checks that the launcher resolved this screen and not a neighbouring row.
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        // The screen is built with the launcher's own intent, so it gets the extras the launcher
        // sets.
        return Robolectric.buildActivity(screen, opened).setup().get();
    }

    /**
     * A fresh start of the app, before its service and screen start: no screen of an earlier test still listens
     * to local broadcasts, and the screen's manager holds no playlist; both live in static fields, which outlive a test.
     */
    static void freshStart(Class<? extends Activity> screen) {
        // The next start of an AudioCacheService in deliver builds a new instance.
        cacheService = null;
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        try {
            // LocalBroadcastManager keeps its singleton in mInstance. Nulling it makes the next
            // getInstance create a manager with no registered receivers.
            Field receivers = LocalBroadcastManager.class.getDeclaredField("mInstance");
            receivers.setAccessible(true);
            receivers.set(null, null);
            handPlaylist(screen, null);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError, so callers need not declare checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    /** Puts this playlist in the screen's manager, as its LOAD does before it broadcasts PLAYLIST_LOADED. */
    static void handPlaylist(Class<? extends Activity> screen, Playlist playlist) {
        try {
            // The manager is found only by the naming convention "<screen class>_PlaylistManager".
            // Every static field whose declared type is exactly Playlist is set, so a manager with
            // several such fields gets the playlist in all of them.
            for (Field held : Class.forName(screen.getName() + "_PlaylistManager").getDeclaredFields()) {
                if (held.getType() == Playlist.class && Modifier.isStatic(held.getModifiers())) {
                    held.setAccessible(true);
                    held.set(null, playlist);
                }
            }
        } catch (ClassNotFoundException noManager) {
            // A screen without a playlist manager.
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle(long millis) {
        // With 0 it runs only tasks that are already due and does not move the clock; a larger
        // value also runs tasks delayed up to that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper and sleeps between, until done or five seconds have passed (for worker threads). */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The limit is 200 rounds of 25 ms, or 5 s. On timeout it returns quietly, and the
        // caller's next assertion fails. Each round sleeps first so a worker thread can progress,
        // then idles so the results it posted to the main thread run.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle(0);
        }
    }

    /** Hands each started service its intent, as the system would, until none is left: the AudioService and the AudioCacheService on their start calls, a worker on its own. */
    static void deliver(AudioService service) {
        // Main-thread work that is already queued may itself start services, so it runs before the
        // queue is first polled.
        idle(0);
        // After each intent is handled the looper idles again, so any services that handler starts
        // are queued before the next poll. The loop ends only when the queue is empty.
        for (Intent sent; (sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle(0)) {
            try {
                Class<? extends Service> started = Class.forName(sent.getComponent().getClassName()).asSubclass(Service.class);
                if (started == AudioService.class) {
                    // Every start uses flags 0 and start ID 1.
                    service.onStartCommand(sent, 0, 1);
                } else if (started == AudioCacheService.class) {
                    // Built lazily once per test and then reused, so the cache service's state
                    // carries over between intents within one test.
                    if (cacheService == null)
                        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
                    cacheService.onStartCommand(sent, 0, 1);
                } else if (IntentService.class.isAssignableFrom(started)) {
                    // onHandleIntent is protected, so it is called by reflection. Each intent gets
                    // a new, created instance, and its handler runs synchronously on this thread
                    // rather than on a worker. Started services of any other kind are dropped.
                    Method handleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handleIntent.setAccessible(true);
                    handleIntent.invoke(Robolectric.buildService(started, sent).create().get(), sent);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps a control or a row, and hands on what it started. */
    static void tap(View control, AudioService service) {
        control.performClick();
        deliver(service);
    }

    /** The row of the screen's list at this position, laid out. */
    static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out at a fixed 480×800 makes the RecyclerView bind holders. Only
        // rows that fit in 800 px get one; for any other row, findViewHolderForAdapterPosition
        // gives null and the next step throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and returns its menu, as it shows. */
    static android.app.AlertDialog menu(Activity screen, int position) {
        // performLongClick returns true only when a listener consumed the press, so this checks
        // that the row has a long-press handler.
        assertTrue(row(screen, position).performLongClick());
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The titles that the row's menu offers. */
    static List<String> offers(Activity screen, int position) {
        android.app.AlertDialog menu = menu(screen, position);
        ListAdapter entries = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        // The adapter's items are the menu's MenuItem objects, so the title is read from each one.
        for (int i = 0; i < entries.getCount(); i++)
            titles.add(((MenuItem) entries.getItem(i)).getTitle().toString());
        // Dismissing the menu lets the next getLatestDialog see a newly shown menu instead of this
        // one.
        menu.dismiss();
        return titles;
    }

    /** Picks this entry of the row's menu and hands on what it started. */
    static void choose(Activity screen, int position, String title, AudioService service) {
        // The menu is opened twice, once to read its titles and once to click. The index from the
        // first opening is used on the second, so both must list entries in the same order.
        int index = offers(screen, position).indexOf(title);
        // The title is the failure message, so a missing entry is named.
        assertTrue(title, index >= 0);
        menu(screen, position).getListView().performItemClick(null, index, index);
        deliver(service);
    }

    static int rowCount(Activity screen) {
        // This counts adapter items, including rows that are not laid out.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    static String text(View root, int id) {
        // This throws if root holds no view with this id or the view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of a view in the screen's own window. */
    static String text(Activity screen, int id) {
        // Searching from the decor view covers the whole window, not only the content view.
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Gives the asset tone_a.wav of this folder artist, album and year tags, and a title tag where one is given. */
    static void tagToneA(String folder, String title) throws IOException {
        AssetFileDescriptor tone = RuntimeEnvironment.getApplication().getAssets().openFd(folder + "/tone_a.wav");
        // The source key goes through the transform set in fakeTracks, which yields the same key
        // the app gets for this asset.
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        // With a null title no title tag is set.
        if (title != null)
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pitches");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    }

    /** Long-presses a row, picks "Track info" from its menu and returns the track-info dialog's view once it shows. */
    static View trackInfo(Activity screen, int position) throws InterruptedException {
        // This is the same long-press as menu, but it leaves the menu open so its first entry can
        // be picked.
        assertTrue(row(screen, position).performLongClick());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The look-up finishes off the main thread. Until the info dialog is the latest dialog,
        // findViewById gives null and the wait goes on.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        return info.getWindow().getDecorView();
    }

    /** Asserts that the track-info view shows tone_a.wav's title and the tags that tagToneA gives it. */
    static void assertTagsShown(View info) {
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("The Tuners", text(info, R.id.artist_text));
        assertEquals("Pitches", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
    }

    /** The http address of a server socket, as it is bound. */
    static String address(ServerSocket server) {
        // The port is the one actually bound, which matters when the server was opened on port 0.
        return "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    /** Serves one HTTP answer with this body on a loopback port, in the background. */
    static ServerSocket serveOnce(final String body) throws IOException {
        // Port 0 lets the system pick a free port. The backlog is 1, and only loopback clients can
        // connect.
        final ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Only one connection is accepted; the socket is closed when the try block ends, and
            // the thread then exits.
            try (Socket client = server.accept()) {
                // One read of up to 4096 bytes takes in the request, which is never parsed.
                client.getInputStream().read(new byte[4096]);
                OutputStream out = client.getOutputStream();
                // The HTTP/1.0 answer has no Content-Length, so the body ends when the socket
                // closes. ISO-8859-1 writes each character as one byte.
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n" + body).getBytes("ISO-8859-1"));
                out.flush();
            } catch (IOException ignored) {
                // The test fails on its own assertion.
            }
        }).start();
        return server;
    }
}
