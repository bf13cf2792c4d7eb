/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers build intents such as
 * createLoadIntent, and onHandleIntent dispatches them by action to loadPlaylist, the inline
 * expansion code or savePlaylist. Every step records its progress through setStatus, which keeps a
 * volatile field and a shared-preferences copy; the static is… helpers read that copy from other
 * components. The static currentPlaylist links the steps: a successful load or expansion replaces
 * it, and expand and save both work on it, so a load or setCurrentPlaylist has to come first. A
 * cancel intent is acted on in onStartCommand before it reaches the queue.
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

@SuppressWarnings({"deprecation", "unused", "RedundantSuppression"})
public class Audio415229_PlaylistManager extends IntentService
{
    // Prefix of the action and broadcast names
    private static final String PREFIX = "com.mivorio.dev662530.app850641.Audio415229.PlaylistManager.";
    // Prefix of the extra names
    private static final String EXTRA_PREFIX = "com.mivorio.dev662530.app850641.PlaylistManager.";

    // Shared Preferences
    private static final String PREFS_NAME = "com.mivorio.dev662530.app850641.Audio415229.PlaylistManager";
    // Key under which setStatus stores the PlaylistStatus name and readStatus reads it back.
    private static final String PREFS_STATUS = "STATUS";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    // All failure outcomes share this one action, and receivers tell them apart by the
    // EXTRA_STATUS extra; the filename or playlist id extra is added only when known.
    private static final String BROADCAST_PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";

    // Intent Actions
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    // The work is done in onStartCommand; the queued copy of this intent does nothing in
    // onHandleIntent.
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Intent Extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    // Applies to ACTION_LOAD; a value of zero or less turns off the age check in loadPlaylist, and
    // a missing extra falls back to DEFAULT_MAX_AGE_MILLISECS.
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    // Read by ACTION_EXPAND only; the save afterwards can succeed only with a non-empty
    // EXTRA_FILENAME.
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;   // 24 hours

    // Static, so it outlives each service instance and is shared with the static accessors; LOAD
    // and EXPAND replace it, and EXPAND and SAVE read it.
    private static Playlist currentPlaylist;

    // Set on the main thread by onStartCommand and read by onHandleIntent on the worker thread,
    // hence volatile; nothing resets it, so it lasts for the life of this service instance.
    private volatile boolean cancelled;
    // In-memory copy of the last status; setStatus also persists it, and broadcastError and the
    // not-loaded broadcast report this value.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Holds whichever loader loadPlaylist or savePlaylist created last, so onStartCommand and
    // onDestroy can mark it cancelled from another thread.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Audio415229_PlaylistManager()
    {
        super("Audio415229_PlaylistManager");
    }

    /**
     * Create an Intent to load a playlist file.
     *
     * @param context  the context the Intent is created for
     * @param filename the name of the playlist file to read
     * @return an Intent initialised with the required parameters
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio415229_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check, so a file loaded through this intent is never reported as
        // STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Reads the file through a PlaylistLoader and builds a Playlist only if the load neither
    // failed nor was cancelled and the file is young enough. Otherwise it returns null and leaves
    // the reason in status; a cancelled or failed load that throws nothing leaves LOADING in
    // place.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before the load, so the time spent reading does not add to the file's age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with the default limit of 86400000 ms, a file stamped 25 hours ago
                    // gives 90000000 ms and is STALE; a timestamp in the future gives a negative
                    // age and is also STALE.
                    long ageMillisecs = timeNow - loader.timestamp;

                    // If the file is too old then consider it unavailable
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent publishes
                        // it as currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // A missing file is reported as NOT_FOUND rather than as a load error; this catch
                // has to stay ahead of the IOException one because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Return the prefix of this service's action and broadcast names.
     *
     * @return the prefix of the action and broadcast names
     */
    public static String getPrefix()
    {
        return PREFIX;
    }

    /**
     * Return the status stored in the shared preferences.
     *
     * @param wrapper the base context for accessing the shared preferences.
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        // Falls back to UNKNOWN when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS))
        {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Lets other components install the playlist that EXPAND and SAVE will work on.
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    // Writes the playlist through a PlaylistLoader and broadcasts PLAYLIST_SAVED with the filename
    // on success. A null playlist, a null or empty filename, or an IOException all end in
    // ERROR_SAVING and an error broadcast.
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Save the playlist file if one has been loaded and a filename specified
        boolean saving = false;
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    // Set only after save returns, so an exception skips it and falls through to
                    // the error path below.
                    saving = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }
        if (!saving)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // commit writes synchronously, so once this returns the new status is visible to readStatus
    // from any context of the app.
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    // Sends the current status with the error so receivers can tell which operation failed.
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    // These helpers read the persisted status, so they work from components that hold no reference
    // to the running service.
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; only a pending or running load is cancelled when
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService runs this on one worker thread, one intent at a time, in the order the
        // intents were started.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before any check, so isLoadingOrExpanding reports true
                // while the file is read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                Playlist playlist = null;
                // A null or empty filename is reported as ERROR_LOADING without any attempt to
                // read.
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loadPlaylist returns, so a cancel that arrives during the load
                // discards the result and reports CANCELLED_LOADING even if a playlist was built.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The loaded playlist becomes currentPlaylist before PLAYLIST_LOADED is sent, so
                // receivers can fetch it with getCurrentPlaylist.
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // The status extra carries whatever status loadPlaylist left, such as
                    // NOT_FOUND, STALE or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared currentPlaylist; with none loaded it ends in
                // ERROR_EXPANDING with neither a filename nor a playlist id.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;

                    // getStringArray below needs all four array resource ids; zero, the default,
                    // names no resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Should the expanded playlist be saved afterwards?
                    boolean savePlaylist = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Expand the playlist
                    Playlist newPlaylist = null;

                    // A cancel received before the expander is built skips expansion entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            String[] files;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;

                            // Also stored in the field so onStartCommand and onDestroy can cancel
                            // it while expand runs.
                            Playlist.PlaylistExpander expander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            this.expander = expander;
                            if (expander != null)
                            {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander expanderTmp = this.expander;
                                // Metadata of the source playlist is copied onto the expander so
                                // the expanded playlist keeps it; the source folder becomes the
                                // storageKey.
                                expanderTmp.artist = playlist.artist;
                                expanderTmp.artwork = playlist.artwork;
                                expanderTmp.album = playlist.album;
                                expanderTmp.year = playlist.year;
                                expanderTmp.storageKey = playlist.folder;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander's own cancel flag is checked first, so a cancel during expand
                    // reports CANCELLED_EXPANDING even if build produced a playlist.
                    if ((this.expander != null && this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the broadcast
                            // and before the optional save, which writes this new playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Save the expanded playlist?
                        if (savePlaylist)
                        {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else
                    {
                        // Reached whenever no expanded playlist was built and the expander held in
                        // the field was not cancelled.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set here and again inside savePlaylist; the save uses whatever
                // currentPlaylist holds at this point.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing to do.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the intent is delivered, ahead of any queued work, so
        // a cancel can reach a load or expansion already running on the worker thread.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Asking the service to stop leads to onDestroy, which cancels any loader or expander
            // still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
