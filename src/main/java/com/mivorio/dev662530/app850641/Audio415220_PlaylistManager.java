/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Each step moves a status value that is held in a field and
 * also committed to shared preferences, so the static helpers such as isExpanding can read it from
 * other components. The loaded or expanded playlist lives in a static field shared across service
 * instances. Expand and save both act on that field, so it must be set by a load, an expand or
 * setCurrentPlaylist before those actions run. Cancel intents are caught in onStartCommand on the
 * main thread, where they set a flag and mark the running loader or expander as cancelled.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio415220_PlaylistManager extends IntentService
{
	// Playlist actions
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev662530.app850641.Audio415220.PlaylistManager.action.LOAD";
	/**
	 * Unlike the other three actions, cancel does its work in onStartCommand, and onHandleIntent
	 * ignores it.
	 */
	private static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev662530.app850641.Audio415220.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND_TRACKS = "com.mivorio.dev662530.app850641.Audio415220.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev662530.app850641.Audio415220.PlaylistManager.action.SAVE";
	
	// The following actions are in the broadcast namespace
	private static final String BROADCAST_EXTRA_NAME_SPACE = "com.mivorio.dev662530.app850641.Audio415220.PlaylistManager.broadcast.";
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in the same
	 * process get them.
	 */
	private static final String ACTION_ERROR = BROADCAST_EXTRA_NAME_SPACE + "ERROR";
	private static final String ACTION_PLAYLIST_LOADED = BROADCAST_EXTRA_NAME_SPACE + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_EXTRA_NAME_SPACE + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = BROADCAST_EXTRA_NAME_SPACE + "PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_EXTRA_NAME_SPACE + "PLAYLIST_EXPANDED";
	
	
	// Playlist extras
	private static final String EXTRA_EXTENSION = "com.mivorio.dev662530.app850641.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_EXTENSION + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_EXTENSION + "STATUS";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_EXTENSION + "MAX_AGE_MILLISECS";
	/**
	 * The four resource ids name string arrays read during expansion, and each defaults to 0 when
	 * absent.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_EXTENSION + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_EXTENSION + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_EXTENSION + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_EXTENSION + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_EXTENSION + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_EXTENSION + "PLAYLIST_ID";
	
	// Shared preferences constants
	private static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.mivorio.dev662530.app850641.Audio415220.PlaylistManager";
	/**
	 * The status is stored under this key by its enum constant name.
	 */
	private static final String SS_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and is shared with the static getters and
	 * setters.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set in onCreate; every broadcast path depends on it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio415220_PlaylistManager()
	{
		super("Audio415220_PlaylistManager");
	}
	
	/**
	 * Helper method to create an {@link Intent} for starting a playlist load
	 * 
	 * @return The intent containing the data necessary to do the load
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 turns off the staleness check. Without this extra, onHandleIntent would
		// fall back to a one-day limit.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio415220_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Attempt to load the playlist data from a file, if the file is no older than maxAge
	 * 
	 * @return The loaded playlist, or null if it could not be loaded or the file is too old
	 */
	private Playlist loadPlaylist(String filename, final long maxAge)
	{
		Playlist playlist = null;
		// The loader is stored in the field so that onStartCommand or onDestroy can cancel this
		// load from the main thread.
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// The time is taken before loading. For example, with maxAge 86400000 and a
				// timestamp two hours earlier, age is 7200000 and the playlist counts as fresh. A
				// timestamp in the future gives a negative age and counts as stale unless maxAge
				// is 0 or less.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load leaves the status unchanged and returns null.
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					if(maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// Too stale
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Get the status from preferences
	 * 
	 * @return The status
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
		// constant name.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains(SS_STATUS))
		{
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(SS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus; 
	}
	
	public static String getActionPrefix()
	{
		// Every action and broadcast string above starts with this prefix; the extra keys use a
		// different one.
		return "com.mivorio.dev662530.app850641.Audio415220.PlaylistManager.";
	}

	/**
	 * Set the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the playlist to a file
	 * 
	 * @param playlist The playlist to be saved
	 * @param filename The filename to be saved under
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename or a null playlist fails at once, with ERROR_SAVING and an
		// error broadcast.
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the loader is replaced, and onDestroy checks this status so that it
		// leaves the loader alone during a save.
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader != null)
		{
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set the current status and write it to shared preferences
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null)
			{
				editor.putString(SS_STATUS, status.name());
				// commit writes synchronously, so other components reading the status see the new
				// value once this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name is attached, so callers should call setStatus before calling
		// this method; receivers can then tell which failure happened.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
		return;
	}

	/**
	 * Get the current playlist
	 * 
	 * @return The current playlist, or null if none
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Determine whether the playlist is being expanded
	 * 
	 * @return true if the stored status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine whether the playlist is being loaded or expanded
	 * 
	 * @return true if the stored status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine whether the playlist is being saved or expanded
	 * 
	 * @return true if the stored status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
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
		// While a save is in progress, the loader is not marked cancelled. A pending or running
		// expander is cancelled either way.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		final String action = intent.getAction();
		if(ACTION_LOAD_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the intent carries no max-age extra.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			if(filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Any of the three cancel signals ends the load as CANCELLED_LOADING with an error
			// broadcast, even if a playlist was loaded. In that case currentPlaylist is not
			// replaced.
			if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
			{
				if(playlist != null)
				{
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
					return;
				}
				else
				{
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is NOT_FOUND, STALE or ERROR_LOADING, or LOADING if the
					// loader reported a failure without an exception.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}
			}
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		}
		else if(ACTION_EXPAND_TRACKS.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// The static playlist is read once here, so the rest of the expansion works on this
			// snapshot.
			Playlist oldPlaylist = currentPlaylist;
			if(oldPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = oldPlaylist.id;
			
			// All four ids must name string arrays, because getStringArray below is called with
			// each of them.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean shouldSave = false;
			// A null filename passes this check and is then rejected by savePlaylist with
			// ERROR_SAVING.
			if(!"".equals(filename))
			{
				shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			// When cancelled, playlist stays null, so the checks below decide the final status.
			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
			}
			else
			{
				Resources resources = getResources();
				if(resources != null)
				{
					expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
					if(expander != null)
					{
						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypes = null;
						
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						
						// Playlist metadata is carried over from the old playlist, and its folder
						// becomes the expander's storage key.
						expander.creator = oldPlaylist.creator;
						expander.image = oldPlaylist.image;
						expander.annotation = oldPlaylist.annotation;
						expander.info = oldPlaylist.info;
						expander.storageKey = oldPlaylist.folder;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			if(expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if(playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the old playlist; after that, currentPlaylist is replaced and
				// the broadcast carries the new id.
				AudioService.onPlaylistExpanded(oldPlaylist);
				if(playlist != null)
				{
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				// The save runs after the expanded broadcast, so the status then moves on to
				// SAVING and then SAVED or ERROR_SAVING.
				if(shouldSave)
					savePlaylist(playlist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if(ACTION_SAVE_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Whatever playlist is current is saved; if it is null, the result is ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if(ACTION_CANCEL_PLAYLIST.equals(action))
		{
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			if(ACTION_CANCEL_PLAYLIST.equals(intent.getAction()))
			{
				// This runs on the main thread before the intent is queued. The flag is never
				// reset in this class, so later load and expand intents handled by this instance
				// also end cancelled.
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				this.stopSelf();
			}
		}
		// The cancel intent is still passed to IntentService, whose onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
