/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatching on the intent action in onHandleIntent, while cancel requests are caught earlier in
 * onStartCommand on the main thread so they can reach work already in progress. Each step records
 * a PlaylistStatus both in a volatile field and in private SharedPreferences, which lets the
 * static getStatus and is-helpers answer from any component holding a context. The playlist being
 * worked on sits in a static field shared by the load, expand and save paths, and outcomes go out
 * as local broadcasts carrying filename, playlist id or status extras.
 */
package com.mivorio.dev662530.app850641;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * IntentService which loads, expands and saves the audio references which make up a playlist.
 */
public class Audio415224_PlaylistManager extends IntentService {
    // the currently-loaded playlist is maintained in the service
    private static Playlist currentPlaylist;
    /**
     * Holds the last value passed to setStatus, and broadcastError copies it into its status
     * extra; it is volatile because onDestroy reads it on the main thread while handlers write it
     * on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // status updates regarding the current playlist are sent as local broadcasts
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * The worker thread sets these and onStartCommand and onDestroy read them on the main thread,
     * which is how a cancel reaches a load or expansion that is already running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once a cancel request sets this it is never cleared on this instance, so later load and
     * expand requests handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    public Audio415224_PlaylistManager() {
        super("Audio415224_PlaylistManager");
    }

    /**
     * Builds an explicit load request for this service; the zero max age it sets replaces the
     * 24-hour default that onHandleIntent applies when the extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context, Audio415224_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);

        // a max age of 0 disables the staleness check when loading
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Returns the playlist built by a new PlaylistLoader, or null when the loader reports cancel
     * or failure, the file is stale, missing or unreadable; only on success does it set FRESH and
     * notify AudioService. The loader is kept in the field so onStartCommand or onDestroy can
     * cancel it mid-load, and a loader-reported cancel or failure writes no status here.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so age is measured from when this request started
                // rather than from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return result;
                }
                long age = now - loader.timestamp;
                // With the default max age of 86,400,000 ms, a file stamped 25 hours earlier has
                // age 90,000,000 and is STALE; a timestamp later than now gives a negative age and
                // is also STALE; a max age of 0 skips both tests.
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads what setStatus persisted, so it answers without a running service instance and keeps
     * the last value after the service stops; UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast; otherwise a new loader wraps the playlist and is stored in the field, which is
     * why onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // broadcast PLAYLIST_SAVED with extra filename
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first so a following broadcastError reports the new value, and commit
     * writes synchronously, so the static query helpers see the status as soon as this returns.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus; // volatile
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, aStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the specific failure status before calling, since it is what the status extra
     * carries; a null filename or playlist id is simply left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last step written by any
     * instance of the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any command is delivered, so every handler can rely on the
        // broadcaster being set.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // make an orderly shutdown as best we can
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Process the Intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to do.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the filename is checked so the static helpers report work
            // in progress for the whole request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, applied only when the
            // extra is absent.
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
            // A cancel can arrive while loadPlaylist runs; this test sees the service flag as well
            // as the loader's and any earlier expander's own state, and it outranks a playlist
            // that finished anyway.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                // broadcast PLAYLIST_LOADED with extras filename and playlist id
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced only on success, so a failed load leaves the
                // previous one in place for expand and save.
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(loadedIntent);
            } else {
                // broadcast PLAYLIST_NOT_LOADED with extras filename and status
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND, so
                // receivers can tell why nothing was loaded.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(notLoadedIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever an earlier load or setCurrentPlaylist left in the static
            // field; with none it fails straight away.
            Playlist originalPlaylist = currentPlaylist;
            if (originalPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String originalPlaylistId = originalPlaylist.id;

            // Each id names a string-array resource read below, and the four arrays go to the
            // expander together; absent extras read as 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test too, and savePlaylist then reports ERROR_SAVING
            // after the expansion succeeds.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
            } else if (originalPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander starts from the original id and title and copies the
                    // description, duration, artwork, track count and folder, so the built
                    // playlist keeps them.
                    expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = originalPlaylist.description;
                        expander.totalDuration = originalPlaylist.totalDuration;
                        expander.artwork = originalPlaylist.artwork;
                        expander.trackCount = originalPlaylist.trackCount;
                        expander.storageKey = originalPlaylist.folder;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that arrives during expand is caught here and wins over any playlist that
            // was built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is given the original playlist, before the shared field is replaced
                // by the expanded one.
                AudioService.onPlaylistExpanded(originalPlaylist);

                // broadcast PLAYLIST_EXPANDED with extra playlist id
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(expandedIntent);
                // Saving runs only after the EXPANDED broadcast, so receivers see that first and
                // then a saved or error broadcast.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the shared field holds, which may be a loaded or an expanded
            // playlist.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread as each request arrives, before it is queued for
        // onHandleIntent, which is the only place a cancel can reach work the worker thread is
        // already doing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Actions and broadcast names share this prefix; the broadcasts go through the local
     * broadcaster only.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev662530.app850641.Audio415224.PlaylistManager.";

    private static final String PREFS_NAME = "com.mivorio.dev662530.app850641.Audio415224.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";


    /**
     * Key under which setStatus stores the enum name and getStatus reads it back with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";


    /**
     * Extras use their own prefix, distinct from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev662530.app850641.PlaylistManager.extra.";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
}
