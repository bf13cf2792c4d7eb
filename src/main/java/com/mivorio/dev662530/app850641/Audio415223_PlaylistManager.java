/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Progress is kept both in the volatile status field
 * and in shared preferences, so other components can poll it through the static is… helpers
 * without binding to the service. The playlist in use lives in the static currentPlaylist field: a
 * successful load or expand replaces it, and a save writes it out. Cancel requests arrive through
 * onStartCommand on the main thread while a queued request may still be running, so the flag,
 * loader and expander they touch are volatile.
 */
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

public class Audio415223_PlaylistManager extends IntentService {
    
    /**
     * Each action and broadcast string starts with the value returned by actionPrefix(), while the
     * extra keys use a shorter prefix without the Audio415223 segment.
     */
    private static final String ACTION_LOAD   = "com.mivorio.dev662530.app850641.Audio415223.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev662530.app850641.Audio415223.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.mivorio.dev662530.app850641.Audio415223.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev662530.app850641.Audio415223.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME        = "com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID     = "com.mivorio.dev662530.app850641.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID    = "com.mivorio.dev662530.app850641.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID   = "com.mivorio.dev662530.app850641.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.mivorio.dev662530.app850641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID   = "com.mivorio.dev662530.app850641.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app850641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS    = "com.mivorio.dev662530.app850641.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS  = "com.mivorio.dev662530.app850641.PlaylistManager.extra.STATUS";

    /**
     * These are sent through LocalBroadcastManager, so only receivers in this app's process get
     * them; every one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev662530.app850641.Audio415223.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app850641.Audio415223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev662530.app850641.Audio415223.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev662530.app850641.Audio415223.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR               = "com.mivorio.dev662530.app850641.Audio415223.PlaylistManager.broadcast.ERROR";

    private static final String PREFERENCES_KEY = "com.mivorio.dev662530.app850641.Audio415223.PlaylistManager";  // Shared preferences file holding the status
    private static final String STATUS_KEY  = "STATUS";  // For looking up the status value

    /**
     * Starts as UNKNOWN for each new service instance; setStatus updates it together with the
     * persisted copy that the static getters read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields so that onStartCommand and onDestroy can cancel whichever expand or save/load
     * is in flight.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Assigned in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Only ever set to true here, so once a cancel arrives it stays in force for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;  // Set when a cancel request arrives.
    /**
     * Static, so it outlives a single service instance and can be read or replaced by callers
     * through the accessors below.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it also reflects work done by a service instance
     * that has since stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant but not the EXTRA_ keys.
     */
    public static String actionPrefix() {
        return "com.mivorio.dev662530.app850641.Audio415223.PlaylistManager.";
    }

    /**
     * Adds the current status name so receivers can tell which failure or cancellation happened;
     * filename and playlist id are only added when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Creates an intent for loading a playlist.
     *
     * @param context  The context
     * @param filename  The playlist filename
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service; the max age of 0 turns off the staleness check in
        // loadPlaylist, so any saved copy is accepted.
        Intent intent = new Intent(ACTION_LOAD,null, context, Audio415223_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Creates the IntentService, naming its worker thread.
     */
    public Audio415223_PlaylistManager() {
        super("Audio415223_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any broadcast is sent; every send in this class goes through this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without changing the status.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Takes a snapshot of the shared playlist so the expansion works on one object
                // even if currentPlaylist is replaced meanwhile.
                final Playlist originalPlaylist = Audio415223_PlaylistManager.currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = originalPlaylist.id;
                // Missing resource ids arrive as 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces saving off; a null filename keeps the extra's value,
                // and a later save then ends in ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that came in before this request started skips the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                } else if (originalPlaylist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // The expander gets the original id and title plus the copied metadata,
                        // and its storageKey comes from the playlist's folder.
                        this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.artist = originalPlaylist.artist;
                            expander.album = originalPlaylist.album;
                            expander.year = originalPlaylist.year;
                            expander.genre = originalPlaylist.genre;
                            expander.storageKey = originalPlaylist.folder;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel received during expand() takes precedence over whatever playlist it
                // returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the original playlist before currentPlaylist
                        // is switched to the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist sees the expanded playlist.
                            Audio415223_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save reuses this worker thread, so status moves from EXPANDED to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, i.e. one
                // day.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // If the service was cancelled or the loader or expander is stopping,
                    // report the load as cancelled instead of broadcasting the result.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // The playlist should only be broadcast if the load succeeded
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before broadcasting so receivers of PLAYLIST_LOADED can read
                                // the new playlist at once.
                                Audio415223_PlaylistManager.currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // Status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING if the loader failed without
                            // throwing.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Cancellation wins even when a playlist was loaded; currentPlaylist is
                        // left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if(ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }

    }

    /**
     * On any path without a successful save, status ends as ERROR_SAVING and an error broadcast
     * follows.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            IOException exception = null;
            // Stored in the field so a cancel arriving through onStartCommand can mark this loader
            // CANCELLED mid-save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    // Returning here skips the error handling below, which is reached only for bad
                    // arguments or an IOException.
                    return;
                } catch (IOException ex) {
                    exception = ex;
                }
            }
            if (exception != null) {
                exception.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null on staleness, cancellation, failure or any IOException; on success it notifies
     * AudioService and sets status to FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // UNKNOWN serves as "no error": only the catch blocks change it, so a cancelled or failed
        // load that throws nothing leaves status at LOADING.
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load() starts, so a slow load does not add to the
                // measured age.
                final long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: start 10,000, timestamp 4,000 gives an age of 6,000; with a limit
                    // of 5,000 the copy is STALE, and with a limit of 0 it is accepted.
                    long age = startTime - loader.timestamp;
                    if (maxAgeMilliseconds > 0 && ((age < 0) || (age > maxAgeMilliseconds))) {
                        // The copy is too old (or dated in the future), so report it as stale.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    // Resets the sentinel so the check below does not overwrite FRESH.
                    errorStatus = PlaylistStatus.UNKNOWN;
                }
            } catch (FileNotFoundException ex) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        }

        // Only a caught exception replaces the status set by the code above.
        if (errorStatus != PlaylistStatus.UNKNOWN) {
            setStatus(errorStatus);
        }

        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                // Setting loader.state to LoaderState.CANCELLED tells the loader
                // that it's time to stop loading or saving the playlist.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels anything still pending or
                // running.
                stopSelf();
            }
        }
        // The cancel intent is still queued through super; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so destroying the service does not mark a
        // save in progress as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns the status of the playlist manager, as stored in the shared preferences.
     *
     * @param contextWrapper  The context used to read the shared preferences
     * @return  The playlist manager intent service's status
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first so a broadcast built right after this call carries the new
        // status.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit writes synchronously, so the new status is stored before the worker
                // thread goes on to broadcast.
                editor.commit();
            }
        }
    }
}
