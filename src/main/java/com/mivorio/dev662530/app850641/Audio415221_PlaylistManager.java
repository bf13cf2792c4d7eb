/*
 * IntentService that loads, expands and saves playlists on its worker thread, one queued intent at
 * a time, and reports each outcome through a local broadcast. Every step records a PlaylistStatus
 * in the volatile field and in shared preferences, so other components can poll progress through
 * the static is... helpers without binding. The static currentPlaylist holds the playlist last
 * loaded or expanded, and EXPAND and SAVE work on it, so a LOAD or setCurrentPlaylist must come
 * first. CANCEL is acted on in onStartCommand on the main thread, flagging the service and
 * stopping the running loader or expander instead of waiting in the queue.
 */
package com.mivorio.dev662530.app850641;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev662530.app850641.Playlist.PlaylistExpander;
import com.mivorio.dev662530.app850641.Playlist.PlaylistLoader;
import com.mivorio.dev662530.app850641.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio415221_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL and not reset within this instance, so any later LOAD handled by it
     * ends as CANCELLED_LOADING.
     */
    private volatile boolean cancelled;

    // The running loader/saver and expander, kept so that a cancel request can stop them.
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Every broadcast goes through this, so the results stay inside the app's own process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio415221_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio415221_PlaylistManager");
    }

    /**
     * Builds a LOAD request for this service. The max age of 0 makes loadPlaylistFile accept the
     * saved file whatever its timestamp, overriding the one-day default used when the extra is
     * absent.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev662530.app850641.Audio415221.PlaylistManager.action.LOAD", null,
                context, Audio415221_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a playlist from the given file, or returns null if it is missing, stale or could not be read.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field rather than a local so a CANCEL or onDestroy can mark it cancelled
        // while load is running.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read so that the age is measured from when the request began.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or failed load returns null without changing the status, which is
                // left as LOADING; the caller then chooses the broadcast.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                long playlistAge = now - loader.timestamp;
                // A max age of 0 or less accepts any age. Otherwise the age must lie between 0 and
                // the limit, so a timestamp in the future counts as stale. Example: with a limit
                // of 86400000 and a file saved 90000000 ms ago, the age is 90000000, which is over
                // the limit, so the result is STALE and null.
                if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent publishes it in
                    // currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnf) {
                // A missing file becomes NOT_FOUND and is not logged; any other read error is
                // logged and becomes ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last committed by setStatus, from any instance, and falls back to UNKNOWN
     * when none is stored. Enum.valueOf throws IllegalArgumentException if the stored text is not
     * a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper client) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = client.getSharedPreferences(
                "com.mivorio.dev662530.app850641.Audio415221.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

    /**
     * The prefix shared by this service's action and broadcast strings; the extra keys use a
     * different prefix and do not start with it.
     */
    public static String getPrefix() {
        return "com.mivorio.dev662530.app850641.Audio415221.PlaylistManager.";
    }

    /**
     * Lets a caller supply the playlist for a later EXPAND or SAVE without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader. It ends either in SAVED with a PLAYLIST_SAVED
     * broadcast or in ERROR_SAVING with an ERROR broadcast, and a null playlist or a null or empty
     * filename fails before any file is touched.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the loader alone, so the service going away
        // does not interrupt a save.
        setStatus(PlaylistStatus.SAVING);

        // Replaces any loader left by an earlier LOAD, so a CANCEL arriving now reaches this saver
        // through the field.
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev662530.app850641.Audio415221.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException io) {
            io.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Mirrors the status into preferences because the static is... helpers read only from there.
     * commit writes synchronously, so a reader running after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev662530.app850641.Audio415221.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editBucket = prefs.edit();
            if (editBucket != null) {
                editBucket.putString("STATUS", newStatus.name());
                editBucket.commit();
            }
        }
    }

    /**
     * The status extra carries whatever the caller set just before this call, so receivers can
     * tell which step failed. The filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev662530.app850641.Audio415221.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns <code>true</code> if this service is currently expanding a playlist.
     *
     * @return True if this service is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper client) {
        // Reads preferences, not the live field, so the answer reflects the last committed status
        // even when no instance is running.
        PlaylistStatus status = Audio415221_PlaylistManager.readStatus(client);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns <code>true</code> if this service is currently loading or expanding a playlist.
     *
     * @return True if this service is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper client) {
        PlaylistStatus status = Audio415221_PlaylistManager.readStatus(client);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns <code>true</code> if this service is currently saving or expanding a playlist.
     *
     * @param client the context whose preferences hold the stored status
     * @return True if this service is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper client) {
        PlaylistStatus status = Audio415221_PlaylistManager.readStatus(client);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since onHandleIntent and the save and error helpers
        // all broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels an active loader or expander when the service is destroyed; the loader is
        // skipped while saving so that the write can finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread for each queued intent in order and branches on the action string.
     * A null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev662530.app850641.Audio415221.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see the load as
                // soon as it starts.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME");
                // The one-day default of 86400000 ms applies only when the extra is missing.
                long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev662530.app850641.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a CANCEL during the load
                    // reports CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent completeIntent = new Intent();
                            completeIntent.setAction(
                                    "com.mivorio.dev662530.app850641.Audio415221.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast so that
                            // PLAYLIST_LOADED receivers can read it through getCurrentPlaylist.
                            Audio415221_PlaylistManager.currentPlaylist = playlist;
                            completeIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME",
                                    filename);
                            completeIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(completeIntent);
                        }
                    } else {
                        // Reached for NOT_FOUND, STALE, ERROR_LOADING, or a failed load that left
                        // LOADING; the status extra tells receivers which one.
                        Intent notloadedIntent = new Intent();
                        notloadedIntent.setAction(
                                "com.mivorio.dev662530.app850641.Audio415221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notloadedIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.STATUS",
                                status.name());
                        notloadedIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastManager.sendBroadcast(notloadedIntent);
                    }
                }
            } else if ("com.mivorio.dev662530.app850641.Audio415221.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static currentPlaylist, so it fails at once if no LOAD or
                // setCurrentPlaylist has set one.
                Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;
                // Captured before expansion so that error broadcasts can name the original
                // playlist.
                String token = original.id;
                // Each of the four array resource ids defaults to 0 when absent, so callers must
                // supply all of them for the lookups below.
                int filesResourceId = intent.getIntExtra(
                        "com.mivorio.dev662530.app850641.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResourceId = intent.getIntExtra(
                        "com.mivorio.dev662530.app850641.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResourceId = intent.getIntExtra(
                        "com.mivorio.dev662530.app850641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResourceId = intent.getIntExtra(
                        "com.mivorio.dev662530.app850641.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // An empty filename turns off the save. A null filename still reads the flag, and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(
                            "com.mivorio.dev662530.app850641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the original's id, title, settings, source, options,
                        // extras and folder, so the expanded playlist keeps them.
                        expander = new PlaylistExpander(original.id, original.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            expander.settings = original.settings;
                            expander.source = original.source;
                            expander.options = original.options;
                            expander.extras = original.extras;
                            expander.storageKey = original.folder;
                            // Runs synchronously on this thread; a CANCEL arriving meanwhile
                            // cancels this expander through the field.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel takes precedence over a result. Otherwise a null playlist, including
                // when resources were unavailable, leads to ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, token);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the original playlist from before expansion, while
                    // currentPlaylist is then replaced by the expanded one.
                    AudioService.onPlaylistExpanded(original);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(
                                "com.mivorio.dev662530.app850641.Audio415221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio415221_PlaylistManager.currentPlaylist = playlist;
                        expandedIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs after the EXPANDED broadcast and moves the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, token);
                }
            } else if ("com.mivorio.dev662530.app850641.Audio415221.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null playlist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev662530.app850641.Audio415221.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while an earlier intent is still running on the worker thread. The CANCEL is still
     * passed to super and later ignored in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev662530.app850641.Audio415221.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf with no id asks the service to stop however many start requests came
            // before.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
