/*
 * Drives Audio415220_PlaylistManager, an IntentService, by calling onHandleIntent directly with
 * the action and extra names its screen uses, and records every local broadcast it sends. The
 * current playlist is static on the manager. Each test sets it, runs EXPAND, SAVE, LOAD or CANCEL,
 * and then checks the broadcast sequence, the status from readStatus, the file
 * Audio415220_playlist.json in private storage, and the playlist left as current. Broadcasts go
 * through LocalBroadcastManager, so each handled intent is followed by idling the main looper.
 */
package com.mivorio.dev662530.app850641;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio415220's playlist manager, driven with the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are named MANAGER + action. + name, and broadcasts MANAGER + broadcast. + name.
     * Extras use the separate EXTRA prefix.
     */
    private static final String MANAGER = "com.mivorio.dev662530.app850641.Audio415220.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev662530.app850641.PlaylistManager.extra.";
    private static final String FILE = "Audio415220_playlist.json";

    private Audio415220_PlaylistManager manager;
    /** Each broadcast as its name, with its status when it has one. */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Only create() is run, and intents are handed to onHandleIntent directly on the test
        // thread.
        manager = Robolectric.buildIntentService(Audio415220_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED" })
            filter.addAction(MANAGER + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The 10 characters after MANAGER are broadcast., so both are cut off. For
                // example, broadcast.PLAYLIST_NOT_LOADED with status STALE is recorded as
                // PLAYLIST_NOT_LOADED STALE.
                broadcasts.add(intent.getAction().substring(MANAGER.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /** The template that Audio415220.expandPlaylist hands to its manager. */
    private Playlist template() {
        // The template carries only the storage key and owner class, and the EXPAND action adds
        // the tracks from resources.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(manager);
        expander.storageKey = "Audio415220/playlist_850641_662530_415220";
        expander.ownerClassName = "com.mivorio.dev662530.app850641.Audio415220";
        return expander.build();
    }

    private void handle(String action, Intent intent) {
        manager.onHandleIntent(intent.setAction(MANAGER + "action." + action));
        // LocalBroadcastManager delivers on the main looper, so idling it lets this intent's
        // broadcasts reach the receiver before the assertions.
        ScreenTestSupport.idle(0);
    }

    private Intent expandIntent() {
        // The four resource ids name the arrays of files, titles, descriptions and track types.
        // SAVE_AFTER_EXPANDING true makes the manager save after expanding, which produces the
        // second broadcast.
        return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio415220_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio415220_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio415220_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio415220_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadIntent(long maxAge) {
        return new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandWithSaveBuildsTheTracksWritesTheFileAndBroadcastsExpandedThenSaved() {
        Audio415220_PlaylistManager.setCurrentPlaylist(template());
        handle("EXPAND", expandIntent());

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(PlaylistStatus.SAVED, Audio415220_PlaylistManager.readStatus(manager));
        assertTrue(manager.getFileStreamPath(FILE).exists());
        Playlist expanded = Audio415220_PlaylistManager.getCurrentPlaylist();
        // The owner class name becomes the playlist id and the storage key becomes its folder.
        assertEquals("com.mivorio.dev662530.app850641.Audio415220", expanded.id);
        assertEquals("Audio415220/playlist_850641_662530_415220", expanded.folder);
        assertEquals(4, expanded.size());
        assertEquals("tone_e.wav", expanded.getItem(1).url);
        // Of Audio415220's four tracks, the first is a local asset that cannot be downloaded, and
        // the last is a remote live stream.
        AudioItem tone = expanded.getItem(0), live = expanded.getItem(3);
        assertTrue(tone.isAsset() && !tone.isRemote() && !tone.isDownloadable() && !tone.type.isLiveStream());
        assertTrue(!live.isAsset() && live.isRemote() && live.type.isLiveStream());
        // isExpandable must accept the same type and file arrays that the expansion used.
        assertTrue(Playlist.isExpandable(manager, R.array.Audio415220_track_types, R.array.Audio415220_track_files));
    }

    @Test
    public void loadReadsBackWhatSaveWroteFreshWithItsModesOrderCurrentTrackAndMetadata() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(manager).fromResources(manager,
                R.array.Audio415223_track_files, R.array.Audio415223_track_titles,
                R.array.Audio415223_track_descriptions, R.array.Audio415223_track_types);
        expander.storageKey = "Audio415223/playlist_850641_662530_415223";
        expander.ownerClassName = "com.mivorio.dev662530.app850641.Audio415223";
        // The shuffle mode, repeat mode, current index and image url are set to values other than
        // the defaults, so the load can show that each one survives the save.
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.imageUrl = "cover.png";
        Playlist saved = expander.build();
        saved.setCurrentIndex(1);
        Audio415220_PlaylistManager.setCurrentPlaylist(saved);
        handle("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE));
        // Clearing the current playlist before LOAD ensures the result comes from the file, and
        // loaded != saved below checks that it is a new object.
        Audio415220_PlaylistManager.setCurrentPlaylist(null);
        handle("LOAD", loadIntent(86400000L));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
        // A file written just now and loaded within the max age counts as FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio415220_PlaylistManager.readStatus(manager));
        Playlist loaded = Audio415220_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.hasSameOrder(saved) && loaded != saved);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("cover.png", loaded.imageUrl);
        assertEquals(saved.folder, loaded.folder);
        assertEquals(4, loaded.size());
        for (int i = 0; i < saved.size(); i++)
            assertTrue(AudioItem.areSame(saved.getItem(i), loaded.getItem(i)));
        assertEquals(TrackType.REMOTE, loaded.getItem(2).type);
        assertEquals(saved.getItem(2).description, loaded.getItem(2).description);
    }

    @Test
    public void loadOfAMissingOrOldFileIsNotLoaded() throws Exception {
        // No file has been written yet, so this first load reports NOT_FOUND.
        handle("LOAD", loadIntent(86400000L));
        FileOutputStream out = manager.openFileOutput(FILE, Context.MODE_PRIVATE);
        // A hand-written file with timestamp 1000 and no items. With a max age of 86400000 ms it
        // is STALE, and with a max age of 0 the test expects it to load.
        out.write("{\"timestamp\": 1000, \"shuffleMode\": \"SEQUENTIAL\", \"repeatMode\": \"OFF\", \"currentIndex\": -1, \"items\": [], \"order\": []}".getBytes("UTF-8"));
        out.close();
        handle("LOAD", loadIntent(86400000L));
        handle("LOAD", loadIntent(0L));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), broadcasts);
    }

    @Test
    public void cancelEndsTheLoadInTheCancelledStatus() {
        // The cancel goes through onStartCommand with start id 1 rather than through handle. The
        // LOAD after it must then end with ERROR CANCELLED_LOADING and no load broadcast.
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
        handle("LOAD", loadIntent(0L));

        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio415220_PlaylistManager.readStatus(manager));
    }
}
