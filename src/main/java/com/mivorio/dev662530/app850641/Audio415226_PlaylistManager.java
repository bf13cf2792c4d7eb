/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picking the job from the intent action. Cancel requests are handled at once in onStartCommand on
 * the main thread, through the loader, expander and cancelled fields that the worker job also
 * reads. Each job records its progress with setStatus, which also persists it to shared
 * preferences so other components can query it through the static readStatus helpers. Results go
 * out as local broadcasts, and the playlist that was loaded or expanded is kept in a static field
 * shared with the rest of the app.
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

public class Audio415226_PlaylistManager extends IntentService {

    /**
     * Request actions the service accepts; CANCEL is acted on in onStartCommand rather than in
     * onHandleIntent.
     */
    private final static String LOAD_ACTION = "com.mivorio.dev662530.app850641.Audio415226.PlaylistManager.action.LOAD";
    private final static String SAVE_ACTION = "com.mivorio.dev662530.app850641.Audio415226.PlaylistManager.action.SAVE";
    private final static String CANCEL_ACTION = "com.mivorio.dev662530.app850641.Audio415226.PlaylistManager.action.CANCEL";
    private final static String EXPAND_ACTION = "com.mivorio.dev662530.app850641.Audio415226.PlaylistManager.action.EXPAND";
    /**
     * Result actions sent through LocalBroadcastManager, so only receivers in this app's process
     * get them.
     */
    private final static String PLAYLIST_LOADED_ACTION = "com.mivorio.dev662530.app850641.Audio415226.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev662530.app850641.Audio415226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String ERROR_ACTION = "com.mivorio.dev662530.app850641.Audio415226.PlaylistManager.broadcast.ERROR";
    private final static String PLAYLIST_SAVED_ACTION = "com.mivorio.dev662530.app850641.Audio415226.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev662530.app850641.Audio415226.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Every request and broadcast action string above begins with this value plus a dot, which
     * getActionPrefix returns.
     */
    private static final String ACTION_PREFIX="com.mivorio.dev662530.app850641.Audio415226.PlaylistManager";
    private final static String EXTRA_FILENAME="com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS="com.mivorio.dev662530.app850641.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS="com.mivorio.dev662530.app850641.PlaylistManager.extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID="com.mivorio.dev662530.app850641.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID="com.mivorio.dev662530.app850641.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID="com.mivorio.dev662530.app850641.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID ="com.mivorio.dev662530.app850641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID="com.mivorio.dev662530.app850641.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING="com.mivorio.dev662530.app850641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences file that holds only the STATUS key written by setStatus and read by readStatus.
     */
    private final static String PREFS_NAME = "com.mivorio.dev662530.app850641.Audio415226.PlaylistManager";
    private final static String PREF_NAME_STATUS = "STATUS";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers; it is not volatile.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio415226_PlaylistManager() {
        super("Audio415226_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every handler and broadcastError sends through it.
        broadcastManager=LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs as soon as the intent arrives, while onHandleIntent waits for the
        // running job to finish, so cancelling here can stop work in progress. The cancel intent
        // is still passed to super and queued, but onHandleIntent has no branch for it.
        if(intent!=null) {
            final String action = intent.getAction();
            if (Audio415226_PlaylistManager.CANCEL_ACTION.equals(action)) {
                cancelled=true;
                if(loader!=null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander!=null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent!=null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                if(filename!=null && !"".equals(filename)) {
                    // default maximum age: one day
                    Playlist playlist = loadPlaylist(filename,
                            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L));
                    // Stays true unless a playlist was produced, which selects the NOT_LOADED
                    // broadcast below.
                    boolean error=true;

                    // Any cancellation overrides the status loadPlaylist set; the expander check
                    // can match an expander left over from an earlier expand job.
                    if(cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // The playlist is null when it was stale, missing, failed to read or was
                        // cancelled inside the loader; the NOT_LOADED broadcast then carries
                        // whatever status loadPlaylist left, such as STALE or NOT_FOUND, or
                        // LOADING if the loader only reported failure.
                        if(playlist!=null) {
                            error=false;

                            if(playlist!=null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
                                loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting so receivers can fetch it at once via
                                // getCurrentPlaylist.
                                currentPlaylist=playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }

                        if(error) {
                            final Intent loadedNotLoadedIntent = new Intent();
                            loadedNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            loadedNotLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            loadedNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            loadedNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(loadedNotLoadedIntent);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist from a previous load or from setCurrentPlaylist;
                // without one it ends with ERROR_EXPANDING and no extras.
                Playlist playlist = getCurrentPlaylist();
                if(playlist!=null) {
                    Playlist expandedPlaylist=null;
                    final String playlistId=playlist.id;
                    // The four arrays are read from resources and passed to expand together, so a
                    // caller must supply all four resource ids.
                    final int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId =intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still yields true here, since only the empty string is
                    // rejected; savePlaylist then refuses it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if(playlist!=null) {
                        final Resources resources=getResources();
                        if(resources!=null) {
                            // Kept in the field so a cancel request or onDestroy can stop it while
                            // expand runs; the playlist metadata is copied over, with the folder
                            // becoming the storage key.
                            expander=new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if(expander!=null) {
                                final String files[]=resources.getStringArray(filesResId);
                                final String titles[]=resources.getStringArray(titlesResId);
                                final String descriptions[]=resources.getStringArray(descriptionsResId);
                                final String types[]=resources.getStringArray(typesResId);
                                expander.artist=playlist.artist;
                                expander.genre=playlist.genre;
                                expander.album=playlist.album;
                                expander.artwork=playlist.artwork;
                                expander.storageKey=playlist.folder;
                                expandedPlaylist=expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // This catches a cancel that arrived while expand was running.
                    if(expander!=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        // expandedPlaylist stays null if the job was cancelled before starting or
                        // resources were unavailable.
                        if(expandedPlaylist!=null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion, since
                            // currentPlaylist is replaced only below.
                            AudioService.onPlaylistExpanded(playlist);

                            if(expandedPlaylist!=null) {
                                final Intent expandedIntent = new Intent();
                                expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                                expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                                currentPlaylist=expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // Saving follows the EXPANDED broadcast, so receivers see that first
                            // and then a SAVED or ERROR broadcast, with the status moving
                            // EXPANDED, SAVING, SAVED.
                            if(saveAfterExpanding)
                                savePlaylist(expandedPlaylist, filename);
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing current playlist or filename makes savePlaylist report ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded and is young enough, setting FRESH; otherwise
     * it returns null with STALE, NOT_FOUND or ERROR_LOADING, or leaves the status unchanged when
     * the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        Playlist playlist=null;
        long currentTime;
        if((loader=new Playlist.PlaylistLoader())!=null) {
            try {
                // The time is taken before reading, so a slow read does not add to the measured
                // age.
                currentTime=System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled()) {
                    if(!loader.hasFailed()) {
                        // Example: maxPlaylistAge 86400000 and a file saved two hours earlier
                        // gives 7200000, within range, so FRESH. A timestamp in the future gives a
                        // negative age and is STALE, unless maxPlaylistAge is zero or less, which
                        // accepts any age.
                        long playlistAge=currentTime-loader.timestamp;
                        if(maxPlaylistAge<=0 || (playlistAge>=0 && playlistAge<=maxPlaylistAge)) {
                            playlist=loader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else
                            setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED; every other path, including a null
     * playlist, an empty filename or an IOException, falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, which is why onDestroy checks for SAVING before
            // cancelling the loader.
            loader=new Playlist.PlaylistLoader(playlist);
            if(loader!=null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(PLAYLIST_SAVED_ACTION);
                    savedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Returning here keeps the error handling below for failure paths only.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field serves this instance's broadcasts, and the preference serves readStatus callers.
     * commit writes synchronously, so the value is stored before the next step, which is
     * acceptable on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status=newStatus;

        final SharedPreferences settings=getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(settings!=null) {
            final SharedPreferences.Editor prefs=settings.edit();
            if(prefs!=null) {
                prefs.putString(PREF_NAME_STATUS, newStatus.name());
                prefs.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the final status before calling this; null
     * arguments are left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_ACTION);
        errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename!=null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId!=null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns UNKNOWN when no status was ever written; the stored text comes from setStatus via
     * name(), so valueOf gets a valid constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status=PlaylistStatus.UNKNOWN;

        final SharedPreferences settings=wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(settings!=null) {
            if(settings.contains(PREF_NAME_STATUS))
                status=PlaylistStatus.valueOf(settings.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Reads the persisted status, so it works from any component holding a context, not just this
     * service.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper)==PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status=readStatus(wrapper);
        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status=readStatus(wrapper);
        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }

    /**
     * Receivers can match any of this service's actions by checking that the action starts with
     * this string.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX+".";
    }

    @Override
    public void onDestroy() {
        if(status!=PlaylistStatus.SAVING) {   // a save in progress is not interrupted
            if(loader!=null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, a running expander is cancelled even while a save is in progress.
        if(expander!=null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Builds the request for a LOAD job; the caller passes it to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent=new Intent(LOAD_ACTION, null, context, Audio415226_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);  // 0: a saved playlist of any age is accepted
        return intent;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE jobs work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist=playlist;
    }
}
