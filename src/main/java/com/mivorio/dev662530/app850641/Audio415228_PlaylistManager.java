/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a playlist from a
 * file, expands it from string-array resources, or saves it, and reports each outcome as a local
 * broadcast. Every state change goes through setStatus, which keeps it in a field and commits it
 * to shared preferences, so the static helpers can query progress without a service instance. The
 * static currentPlaylist links the actions: a successful load fills it, expand reads it as a
 * template and then replaces it, and save writes it out. So expand and save need an earlier load
 * or setCurrentPlaylist call. Cancel is handled in onStartCommand on the main thread, so it can
 * reach a job that is already running.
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

public class Audio415228_PlaylistManager extends IntentService {
	/**
	 * The extra keys below use a different prefix from the action and broadcast names, so
	 * receivers must use these constants rather than building the strings.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev662530.app850641.Audio415228.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev662530.app850641.Audio415228.PlaylistManager";
	/**
	 * Preference key whose value is the name of the last PlaylistStatus set.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_PREFIX = "com.mivorio.dev662530.app850641.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =  EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Used only when a LOAD intent has no age extra; createLoadIntent passes 0 instead, which
	 * turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L; // 24 hours

	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these fields on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never cleared here, so later intents handled by this same
     * instance also see it.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;
    
	public Audio415228_PlaylistManager() {
		super("Audio415228_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled; every broadcast below goes through it and stays
        // inside the app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent!= null) {
    		final String action = intent.getAction();
    		// onHandleIntent takes one intent at a time, so a queued CANCEL would only be seen
    		// after the current job ends; flagging the loader and expander here lets the running
    		// job see it.
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;

        		if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		if (expander != null) expander.cancel();
    			
    			stopSelf();
    		}
    	}
    	
    	// The CANCEL intent is still queued, so onHandleIntent receives it too and ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
    public void onDestroy() {	
		// While saving, the loader field holds the save loader, so it is left alone and the write
		// is not cut short.
		if ((status != PlaylistStatus.SAVING) && 
			(loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Committed first so isLoadingOrExpanding reports true while the file is being
				// read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Null comes back for a stale, missing, unreadable, failed or cancelled load.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than NOT_LOADED.
					if (cancelled || 
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// The status extra tells the reason: STALE, NOT_FOUND or ERROR_LOADING, or
						// still LOADING when the loader failed without an exception.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    	broadcast.putExtra(EXTRA_STATUS, status.name());
				    	broadcast.putExtra(EXTRA_FILENAME, filename);
					    broadcastManager.sendBroadcast(broadcast);
					}
					else {
						// setStatus(PlaylistStatus.FRESH) is called within loadPlaylist
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only after a successful load.
							currentPlaylist = playlist;
					    	broadcast.putExtra(EXTRA_FILENAME, filename);
					    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist result = null;
				// Read once into a local, so a later setCurrentPlaylist cannot change the template
				// partway through.
				final Playlist templatePlaylist = currentPlaylist;
				final String playlistId;
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
				final String filename;
				boolean saveAfterExpanding = false;
				if (templatePlaylist != null) {
					playlistId = templatePlaylist.id;
					// Each of the four ids should name a string-array resource; a missing extra
					// becomes 0.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
					}
					else if (templatePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// A new expander is made for each request and kept in the field so
							// cancel and onDestroy can reach it.
							expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist takes its metadata from the template; the
								// template's folder becomes the storage key.
								expander.artist = templatePlaylist.artist;
								expander.imageUrl = templatePlaylist.imageUrl;
								expander.album = templatePlaylist.album;
								expander.genre = templatePlaylist.genre;
								expander.storageKey = templatePlaylist.folder;
								result = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Cancellation is checked before the null result, so a cancelled expansion is not
				// reported as an error.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (result == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the template playlist, not the expanded result.
					AudioService.onPlaylistExpanded(templatePlaylist);
					if (result != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
				    	broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
					    broadcastManager.sendBroadcast(broadcast);
					}
					// The save runs after the EXPANDED broadcast, so receivers get that broadcast
					// before SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(result, filename);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever is current when this intent is handled; if nothing is current,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it sets ERROR_SAVING and
	 * broadcasts an error.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the shared field so onDestroy sees it; the SAVING status stops onDestroy
			// from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;

			boolean success = false;
			try {
				loader.save(this, filename);
				// Reached only if save returns normally; an IOException leaves success false, and
				// other exceptions propagate.
				success = true;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			if (success) {
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    	broadcast.putExtra(EXTRA_FILENAME, filename);
			    broadcastManager.sendBroadcast(broadcast);
			}
			else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Reads the file through a new loader and returns a playlist only when the data is neither
	 * cancelled, failed nor too old. Each outcome leaves its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before the read, so age is measured from when loading started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loaderAgeMillisecs = now - loader.timestamp;
					// Example: with a max age of 86,400,000 ms and data saved 25 hours ago, the
					// age is 90,000,000 ms, so the status is STALE and null is returned. A
					// negative age, a timestamp after now, also counts as stale. A max age of 0 or
					// less skips the check.
					if ((maxAgeMillisecs > 0) && 
						(loaderAgeMillisecs < 0 || loaderAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = this.loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * commit writes synchronously, so the stored status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null; the status extra carries the reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		broadcast.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
	    broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * An explicit intent for this service whose max age is 0, so a saved playlist is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio415228_PlaylistManager.class);
		result.putExtra(Audio415228_PlaylistManager.EXTRA_FILENAME, filename);
		result.putExtra(Audio415228_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist value) { 
		currentPlaylist = value;
	}
	
	static Playlist getCurrentPlaylist() { 
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN until a status has been written; otherwise it returns the last committed
	 * value, which may come from an earlier run of the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Lets callers avoid starting another job while a load or expansion is in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		boolean isLoadingOrExpanding = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		return isLoadingOrExpanding;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		boolean isExpanding = (status == PlaylistStatus.EXPANDING);
		return isExpanding;
	}

	/**
	 * True while a save or expansion is in progress, based on the last committed status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		boolean isSavingOrExpanding = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		return isSavingOrExpanding;
	}
}
