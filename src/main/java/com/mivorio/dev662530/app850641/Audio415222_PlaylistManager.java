package com.mivorio.dev662530.app850641;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio415222_PlaylistManager extends IntentService {
    // Constants related to Intent actions performed by this service.
    // Action to load a playlist file in the background and hand it off to the AudioService
    // when that is done.
    //		The extras passed in the triggering Intent should contain:
    //		•	FILENAME: The internal file path on the device
    //		•	MAX_AGE_MILLISECS: How fresh a local file must be. Defaults to one day.
    static final String ACTION_LOAD = getStoragePrefix() + "action.LOAD";
    // Action to expand the current playlist in the background and hand the result off
    // to the AudioService when that is done.
    //		The extras passed in the triggering intent should contain:
    //		•	FILES_RES_ID: the StringArray resource id containing the URIs for each track
    //		•	TITLES_RES_ID: " " " " " " titles "    "    "    "    "    "    "    "    "
    //		•	DESCRIPTIONS_RES_ID: " " " " " " descriptions "    "    "    "    "    " "
    //		•	TRACK_TYPES_RES_ID: " " " " " " track types "    "    "    "    "    "    " "
    //		•	FILENAME and SAVE_AFTER_EXPANDING: OPTIONAL: If the filename is not empty and
    //			SAVE_AFTER_EXPANDING is true, the expanded playlist is saved locally once it's available.
    static final String ACTION_EXPAND = getStoragePrefix() + "action.EXPAND";
    // Action to save the current playlist to a local file.
    //		The extras passed in the triggering intent should contain:
    //		•	FILENAME: The internal file path on the device.
    static final String ACTION_SAVE = getStoragePrefix() + "action.SAVE";
    // Action to cancel all current and pending playlist loads and expands.
    static final String ACTION_CANCEL = getStoragePrefix() + "action.CANCEL";
    // Extras that can be included in the Intent to direct playlist manager operation
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app850641.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Extra keys share one fixed prefix and omit the Audio415222 segment, so they are the same for
     * every playlist manager; only actions and broadcasts come from getStoragePrefix().
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app850641.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app850641.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app850641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app850641.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app850641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Extra carrying the id of the playlist concerned by a broadcast.
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app850641.PlaylistManager.extra.PLAYLIST_ID";
    // Extra carrying the status of the playlist manager.
    static final String EXTRA_STATUS = "com.mivorio.dev662530.app850641.PlaylistManager.extra.STATUS";

    /*
     * Broadcast Intents sent by the PlaylistManager
     */
    // Broadcast sent when a playlist has been successfully loaded.
    private static final String PLAYLIST_LOADED = getStoragePrefix() + "broadcast.PLAYLIST_LOADED";
    // Broadcast sent when a playlist has not been loaded
    private static final String PLAYLIST_NOT_LOADED = getStoragePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    // Broadcast sent when a playlist has been successfully expanded.
    private static final String PLAYLIST_EXPANDED = getStoragePrefix() + "broadcast.PLAYLIST_EXPANDED";
    // Broadcast sent when a playlist has been successfully saved
    private static final String PLAYLIST_SAVED = getStoragePrefix() + "broadcast.PLAYLIST_SAVED";
    // Broadcast sent when a playlist operation fails or is cancelled.
    private static final String BROADCAST_ERROR = getStoragePrefix() + "broadcast.ERROR";

    // Filename for shared preferences for the PlaylistManager
    private static final String PLAYLIST_MANAGER_PREFS_FILENAME = "com.mivorio.dev662530.app850641.Audio415222.PlaylistManager";
    // Name of shared prefs entry recording the status of the PlaylistManager
    private static final String STATUS_PREFS_NAME = "STATUS";

    /**
     * Keeps track of whether to cancel all operations
     */
    private volatile boolean cancelled;

    /**
     * The status of the Playlist manager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Link to asynchronous playlist loader class
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Link to asynchronous playlist expander class
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Currently loaded playlist, also used for a save
     */
    private static Playlist currentPlaylist;

    /**
     * Broadcaster used to transmit results back to the client
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The system creates the service through this no-argument constructor; the name is given to
     * the IntentService worker thread.
     */
    public Audio415222_PlaylistManager() {
        super("Audio415222_PlaylistManager");
    }

    /**
     * Builds an intent to load a playlist in the background.
     */
    static Intent buildLoadIntent(Context context, String dataSourceUrl) {
        // The explicit component means only this service receives the intent; the action then
        // selects the branch in onHandleIntent.
        Intent i = new Intent(ACTION_LOAD, null, context, Audio415222_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, dataSourceUrl);
        /*
         * A max age of zero disables the age check on the local file.
         */
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return i;
    }

    /**
     * Loads a playlist from the given file, provided it is fresh enough,
     * and passes it to the audio service
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null when the load is cancelled or stopped, the file is stale, or reading fails;
        // the recorded status tells these apart.
        Playlist rvPl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Load the playlist
                long now = System.currentTimeMillis();
                // now is read before this call, so time spent loading is not added to the file's
                // age.
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // If the loader was cancelled or stopped, leave the status
                    // as set.
                    return rvPl;
                }
                // Example: now 1,000,000 and timestamp 900,000 give fileAge 100,000 ms, which is
                // fresh under a one-day limit.
                long fileAge = now - loader.timestamp;
                // A negative age, a timestamp ahead of the clock, also counts as stale. A maxAge
                // of zero or less skips the age check entirely.
                if (maxAge > 0 && (fileAge < 0l || fileAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {

                    // Status becomes FRESH before AudioService is handed the playlist, so anything
                    // reading the status from that call already sees FRESH.
                    rvPl = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(rvPl);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so this catch must stay ahead of the
                // general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rvPl;
    }

    /**
     * Return the status of the playlist manager
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been recorded yet.
        PlaylistStatus rvStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences serviceStorage = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME, MODE_PRIVATE);
        if (serviceStorage != null && serviceStorage.contains(STATUS_PREFS_NAME)) {
            // Enum.valueOf throws for a name that is no longer a constant, so renaming a
            // PlaylistStatus constant breaks reading a value stored under the old name.
            rvStatus = PlaylistStatus.valueOf(serviceStorage.getString(STATUS_PREFS_NAME,
                                                                       PlaylistStatus.UNKNOWN.name
                                                                           ()));
        }
        return rvStatus;
    }

    /**
     * Returns a prefix for anything that needs distinguishing from outside this project
     * and across the sub-classes in this project.
     */
    public static String getStoragePrefix() {
        // Example: ACTION_LOAD becomes
        // "com.mivorio.dev662530.app850641.Audio415222.PlaylistManager.action.LOAD".
        return "com.mivorio.dev662530.app850641." + ("Audio415222") + ".PlaylistManager.";
    }

    /**
     * Set the current Playlist used for the
     * next save action
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // The field is static, so the playlist outlives one service instance and is shared by
        // every caller in the process.
        Audio415222_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Attempts to save the given playlist
     */
    private void savePlaylist(Playlist p, String filename) {
        // A null playlist or a null or empty filename writes nothing and ends as ERROR_SAVING with
        // an error broadcast.
        boolean error = false;
        if (p == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                // SAVED and the success broadcast happen only after save returns without an
                // IOException.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                // Returning here keeps the error branch below from running after a successful
                // save.
                return;
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Update the status and record it in shared Prefs so it persists between service calls
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError reads it. The preferences copy lets the
        // static status checks see it from other components and across service instances.
        status = newStatus;
        SharedPreferences serviceStorage = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME,
                                                                MODE_PRIVATE);
        if (serviceStorage != null) {
            SharedPreferences.Editor storageEditor = serviceStorage.edit();
            if (storageEditor != null) {
                storageEditor.putString(STATUS_PREFS_NAME, newStatus.name());
                // commit() writes before returning, so the status is stored even if the process
                // ends right after.
                storageEditor.commit();
            }
        }
    }

    /**
     * Broadcasts a playlist operation error
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends whatever status was last set, so callers set the status before broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Return any currently loaded playlist
     */
    static Playlist getCurrentPlaylist() {
        // Null until a load or expand succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    /**
     * Return whether the PlaylistManager is busy expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean rv = false;
        // This reads the stored preference rather than the field, so it works without a running
        // service instance.
        if (readStatus(context) == PlaylistStatus.EXPANDING) {
            rv = true;
        }
        return rv;
    }

    /**
     * Return whether the PlaylistManager is busy loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean rv = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            rv = true;
        }
        return rv;
    }

    /**
     * Return whether the PlaylistManager is busy saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean rv = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            rv = true;
        }
        return rv;
    }

    /**
     * Called when the service is instantiated
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before any intent is handled, since every broadcast goes through it.
        // LocalBroadcastManager delivers only within this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left to run, so a save in progress is not
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is set before the filename is checked, so an empty name goes from LOADING to
            // ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // buildLoadIntent sends a max age of 0, which disables the age check. Without the
                // extra, the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                String dataSourceUrl = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age is one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                           86400000L);
                if (dataSourceUrl == null || "".equals(dataSourceUrl)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(dataSourceUrl, null);
                    return;
                }
                // Load the playlist.
                Playlist pl = loadPlaylist(dataSourceUrl, maxAgeMillisecs);
                // Cancellation is checked after the load and replaces the status loadPlaylist set.
                // An error broadcast is sent instead of a loaded or not-loaded one.
                if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(dataSourceUrl, null);
                    return;
                }
                if (pl != null) {
                    // Broadcast the playlist now that it is loaded.
                    if (pl != null) {
                        Intent intermediateIntent = new Intent();
                        intermediateIntent.setAction(PLAYLIST_LOADED);
                        intermediateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before broadcasting, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = pl;
                        intermediateIntent.putExtra(EXTRA_FILENAME, dataSourceUrl);
                        intermediateIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcaster.sendBroadcast(intermediateIntent);
                    }
                    return;
                }
                // Reached for stale, missing or unreadable files; EXTRA_STATUS tells the receiver
                // which.
                Intent response = new Intent();
                response.setAction(PLAYLIST_NOT_LOADED);
                response.addCategory(Intent.CATEGORY_DEFAULT);
                response.putExtra(EXTRA_STATUS, status.name());
                response.putExtra(EXTRA_FILENAME, dataSourceUrl);
                broadcaster.sendBroadcast(response);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                // Expansion works on currentPlaylist; with none loaded or set, it ends as
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                boolean errorExpanding = false;
                Playlist pl = currentPlaylist;
                String plId = null;
                Playlist expandedPlaylist = null;
                if (pl != null) {
                    plId = pl.id;
                    // Extract the required tags
                    int fileUrlsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // All four resource ids are required: a missing extra defaults to 0, and
                    // looking up resource 0 fails.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String dataSourceUrl = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saving may be requested and
                    // then end in savePlaylist as ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(dataSourceUrl)
                                              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                        false);
                    // A cancel already received skips the resource reads and the expansion
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    } else if (pl != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (expander != null) {
                                String[] fileUrls = resources.getStringArray(fileUrlsResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.parentId = pl.parentId;
                                expander.owner = pl.owner;
                                expander.title = pl.title;
                                expander.social = pl.social;
                                expander.storageKey = pl.folder;
                                expandedPlaylist = expander.expand(fileUrls, titles,
                                                              descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during expansion overrides any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(pl);
                        // Broadcast the playlist now that it is expanded.
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before broadcasting, so receivers see
                            // the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so status moves from
                        // EXPANDED to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, dataSourceUrl);
                        }
                    } else {
                        errorExpanding = true;
                    }
                } else {
                    errorExpanding = true;
                }
                if (errorExpanding) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plId);
                }
            } else {
                if (ACTION_SAVE.equals(action)) {
                    // Extract the filename
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // SAVING is set before the arguments are checked; a null current playlist ends
                    // as ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(currentPlaylist, filename);
                } else {
                    // ACTION_CANCEL takes effect in onStartCommand; when the queued intent reaches
                    // here, nothing more is done.
                    final boolean isCancelAction = ACTION_CANCEL.equals(action);
                }
            }
        }
    }

    /**
     * Called when a new command is dispatched. This handles commands that
     * need to be handled immediately but everything else passes through
     * to the parent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs immediately on the main thread, while onHandleIntent waits in the queue. A
        // cancel must act here to reach the running load or expand, and the volatile fields make
        // the change visible to the worker.
        boolean cancelAction = false;
        // Handle actions that need to be handled immediately.
        if (intent != null) {
            final String action = intent.getAction();
            cancelAction = ACTION_CANCEL.equals(action);
            if (cancelAction) {
                // Once set, this stays true for this service instance, so later loads and expands
                // on it report cancellation.
                cancelled = true;
                if (loader != null) {
                    // Stop loading or saving a playlist
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    // Stop expanding a playlist
                    expander.cancel();
                }
                // Stop the entire service
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
