/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. Loading reads a file through a
 * PlaylistLoader and rejects it if too old. Expanding builds a new playlist from the current one
 * plus four string-array resources through a PlaylistExpander. Saving writes the current playlist
 * back through a PlaylistLoader. Each step records its progress with setStatus, in a volatile
 * field and in shared preferences that getStatus and its helpers read, and results go out as local
 * broadcasts while the static loadedPlaylist holds the latest good playlist.
 */
package com.mivorio.dev662530.app850641;

import static com.mivorio.dev662530.app850641.PlaylistStatus.*;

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
 * An {@link IntentService} subclass for managing the loading, expanding and saving of
 * playlists in a background thread.
 */
public class Audio415232_PlaylistManager extends IntentService {

    /**
     * Last value given to setStatus; the broadcast helpers copy it into EXTRA_STATUS and onDestroy
     * reads it, and it is volatile because those main-thread callbacks run alongside the worker
     * thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Set by a cancel request on the main thread; nothing shown clears it, so every later load or
     * expand handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Held in a field, like loader, so that onStartCommand and onDestroy on the main thread can
     * reach the helper the worker is using.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Stores the currently loaded playlist.
     */
    private static Playlist loadedPlaylist;


    /**
     * Broadcasts sent through this reach only receivers registered in this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;


    /**
     * The name given to super names the worker thread that runs onHandleIntent.
     */
    public Audio415232_PlaylistManager() {
        super("Audio415232_PlaylistManager");
    }


// ---------- name generation functions ----------

    public static String getActionPrefix() {
        // Every ACTION_ constant and every broadcast action starts with this prefix, so receivers
        // can filter on the full strings.
        return "com.mivorio.dev662530.app850641.Audio415232.PlaylistManager.";
    }


// ---------- Service lifecycle methods ----------

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here because onCreate runs before any intent is delivered, and every broadcast
        // helper uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while an earlier request is still running instead of waiting behind it; the cancel
     * intent is still passed to super and later ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is stopped by setting its state field directly, while the
                    // expander has its own cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which cancels any work still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the saver, so it is left alone while SAVING to let a save in
        // progress finish.
        if (status != SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called once per queued intent on the single worker thread, so the three operations never
        // overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // set the in-memory and on-disk status
                setStatus(LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the extra missing the limit is one day; createLoadIntent passes 0, which
                // turns the age check in loadPlaylist off.
                long maxPlaylistAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
                // A null or empty name fails at once with ERROR_LOADING, before any loader is
                // made.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMilliSecs);

                // Cancellation may arrive on the main thread during the load, so it is checked
                // after the load returns and wins over any result.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // broadcastPlaylistLoaded also makes this playlist the loadedPlaylist that expand
                // and save work on.
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // a null playlist may be because of a bad file, a missing file or an old file
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // set the in-memory and on-disk status
                setStatus(EXPANDING);

                // Expansion needs a playlist loaded earlier; the static value is copied once so a
                // concurrent setLoadedPlaylist cannot change it mid-step.
                Playlist initialPlaylist = loadedPlaylist;
                if (initialPlaylist == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String initialPlaylistId = initialPlaylist.id;

                int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test, because only the empty string is
                // excluded; savePlaylist then sets ERROR_SAVING.
                boolean mustSave = !"".equals(saveToFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    // cancel call intercepted
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylist.id);
                } else if (initialPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the loaded playlist's id and title and, below, its
                        // other metadata, with its folder going to storageKey.
                        expander = new Playlist.PlaylistExpander(initialPlaylist.id,
                                initialPlaylist.title);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filesRes);
                            String[] titles = resources.getStringArray(titlesRes);
                            String[] descriptions = resources.getStringArray(descriptionsRes);
                            String[] trackTypeNames = resources.getStringArray(trackTypesRes);

                            expander.title = initialPlaylist.title;
                            expander.description = initialPlaylist.description;
                            expander.subtitle = initialPlaylist.subtitle;
                            expander.artist = initialPlaylist.artist;
                            expander.storageKey = initialPlaylist.folder;

                            // The four arrays are read by index in parallel, one entry per track,
                            // and build turns the expander into the new playlist.
                            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypeNames)
                                    .build();
                        }
                    }
                }

                // Checked before the success branch so that a cancel arriving during expand
                // suppresses the expanded broadcast and any save.
                if (expander != null && expander.isCancelled()) {
                    // cancel call intercepted
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylistId);
                } else if (expandedPlaylist != null) {
                    // This sets EXPANDED and replaces loadedPlaylist before any save, so the save
                    // then moves the status on to SAVING and SAVED.
                    broadcastPlaylistExpanded(initialPlaylist, expandedPlaylist);

                    if (mustSave) {
                        savePlaylist(expandedPlaylist, saveToFilename);
                    }
                } else {
                    // playlist failed to expand
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, initialPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // set the in-memory and on-disk status
                setStatus(SAVING);

                // Saves whatever is loaded now; a null playlist or filename ends in ERROR_SAVING
                // inside savePlaylist.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // actual cancelling takes place in onStartCommand()
            }
        }
    }


    /**
     * The status goes in memory for this service and is committed synchronously to shared
     * preferences, so another component calling getStatus sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences
                (SHARED_PREFERENCES_FILE_KEY, MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor e = prefs.edit();
            if (null != e) {
                e.putString(PLAYLIST_MANAGER_STATUS_KEY, status.name());
                e.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored names come from setStatus via
     * name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)  {
        PlaylistStatus storedStatus = UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences
                (SHARED_PREFERENCES_FILE_KEY, MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
                storedStatus = PlaylistStatus.valueOf
                        (prefs.getString(PLAYLIST_MANAGER_STATUS_KEY, UNKNOWN.name()));
            }
        }
        return storedStatus;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == EXPANDING;
    }
    /**
     * Both helpers read the persisted status, so they work from any Context without a reference to
     * the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }




    /**
     * Static so other components can read the playlist without binding to the service; no locking
     * guards it.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Load a playlist.
     * @param filename name of file containing the playlist to load.
     * @param maxPlaylistAgeMilliSecs maximum age of playlist in milliseconds
     * @return a valid loaded playlist, or null if cancelled, failed, missing or too old
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMilliSecs) {
        Playlist playlist = null;

        // A fresh loader per call replaces the field, so a cancel from the main thread reaches the
        // one in use.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from when loading began. With a limit of 86,400,000 and a
                // timestamp 90,000,000 ms before startTime, the age exceeds the limit and the
                // result is STALE.
                long startTime = System.currentTimeMillis();

                // load the playlist
                loader.load(this, filename);

                // Returns null without changing the status; the caller then reports cancellation
                // or a not-loaded broadcast.
                if (loader.isCancelled() || loader.hasFailed()) { // cancelled or error occurred
                    return playlist;
                }

                // exit if file too old
                final long playlistAge = startTime - loader.timestamp;
                // A limit of zero or below disables the check; a negative age, meaning a timestamp
                // later than startTime, also counts as stale.
                if (maxPlaylistAgeMilliSecs > 0
                        && (playlistAge < 0 || playlistAge > maxPlaylistAgeMilliSecs)) {
                    setStatus(STALE);
                    return null;
                }

                playlist = loader.createPlaylist(this);

                // load succeeded; now it's fresh
                setStatus(FRESH);
                // The audio service is told of the new playlist before the load broadcast is sent
                // from onHandleIntent.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // Must come before the IOException handler, since FileNotFoundException is a
                // subclass and would otherwise never be reached here.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Shared by the save action and save-after-expand; it sets its own status and sends its own
     * broadcasts.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(SAVING);
        // The saving loader goes in the same field as a loading one, which is why onDestroy checks
        // for SAVING before cancelling it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (null == loader) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Carries the status set just before the call, so receivers learn which step failed; filename
     * and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * loadedPlaylist is assigned before sending, so a receiver calling getLoadedPlaylist sees the
     * new playlist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sets EXPANDED and replaces loadedPlaylist before broadcasting, while the audio service is
     * told about the playlist as it was before expansion.
     */
    private void broadcastPlaylistExpanded(Playlist initialPl, Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            setStatus(EXPANDED);

            AudioService.onPlaylistExpanded(initialPl);
            final Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status extra tells receivers why nothing loaded, for example STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS , status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other components replace the playlist that later expand and save requests use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }


// ---------- static constants ----------

    public static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    /**
     * The action strings are built from getActionPrefix, while the extras below share their own
     * fixed prefix.
     */
    public static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    public static final String EXTRA_FILENAME =
            "com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev662530.app850641.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev662530.app850641.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev662530.app850641.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev662530.app850641.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev662530.app850641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev662530.app850641.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev662530.app850641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev662530.app850641.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
     */
    public static final long ONE_DAY_IN_MILLISECS = 86400000L;

    /**
     * Builds a load request with a maximum age of 0, so the saved playlist is accepted however old
     * it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(Audio415232_PlaylistManager.ACTION_LOAD, null, context,
                Audio415232_PlaylistManager.class);
        i.putExtra(Audio415232_PlaylistManager.EXTRA_FILENAME, filename);
        // Stored as a long so that getLongExtra in onHandleIntent reads it instead of the one-day
        // default.
        i.putExtra(Audio415232_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Key of the status entry inside the shared preferences file below.
     */
    private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

    /**
     * Name of the shared preferences file used by setStatus and getStatus.
     */
    public static final String SHARED_PREFERENCES_FILE_KEY =
            "com.mivorio.dev662530.app850641.Audio415232.PlaylistManager";

}
