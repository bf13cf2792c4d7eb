/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. The current playlist lives in a static field shared
 * by every instance: a successful load or expand replaces it, and save writes it to a file.
 * setStatus mirrors each status change into private SharedPreferences, so the static status
 * helpers can read it from any context. Cancel intents are caught in onStartCommand before they
 * are queued, and mark the active loader and expander so the running request can stop. Expand
 * needs a playlist already loaded or set with setCurrentPlaylist.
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

public class Audio415230_PlaylistManager extends IntentService
{
	/**
	 * Shared prefix for the action and broadcast names below; getActionPrefix returns it to
	 * callers outside the class.
	 */
	static final String KEY_SERVICE_ACTION_PREFIX = "com.mivorio.dev662530.app850641.Audio415230.PlaylistManager.";

	private static final String PREFERENCES_NAME = "com.mivorio.dev662530.app850641.Audio415230.PlaylistManager";
	private static final String STATUS_PREFERENCE_KEY = "STATUS";

	/**
	 * Default maximum age used when a load intent has no max-age extra: 24 × 60 × 60 × 1000 =
	 * 86,400,000 ms.
	 */
	private static final long ONE_DAY_IN_MILLISECONDS = 86400000L;

	private static final String ACTION_CANCEL = KEY_SERVICE_ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = KEY_SERVICE_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = KEY_SERVICE_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = KEY_SERVICE_ACTION_PREFIX + "action.SAVE";

	// Extras use a shorter prefix than the actions and broadcasts
	static final String EXTRA_FILENAME = "com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev662530.app850641.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev662530.app850641.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app850641.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app850641.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app850641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app850641.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app850641.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * When true, and the filename extra is not empty, the expanded playlist is also saved to that
	 * file.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app850641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	static final String ACTION_PLAYLIST_LOADED = KEY_SERVICE_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = KEY_SERVICE_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = KEY_SERVICE_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = KEY_SERVICE_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = KEY_SERVICE_ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Static, so it outlives each service instance and is what getCurrentPlaylist and
	 * setCurrentPlaylist read and write.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Nothing in this class sets it back to false, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the status; setStatus also persists it for the static readers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
	 * cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio415230_PlaylistManager()
	{
		super("Audio415230_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the saved playlist whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio415230_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return loadIntent;
	}

	/**
	 * Returns a built playlist only if the loader is neither cancelled nor failed and the file is
	 * young enough; otherwise returns null. Example: maxAge 86,400,000 and a timestamp two days
	 * old gives age 172,800,000 > maxAge, so the status is STALE and the result is null. With
	 * maxAge > 0, a timestamp later than now gives a negative age, which is also rejected.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the load, so the age is measured from when the load started, not
				// from when it finished.
				long now = System.currentTimeMillis();
				loader.load(Audio415230_PlaylistManager.this, filename);
				// A cancelled or failed load sets no status here; the caller checks for
				// cancellation afterwards.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						playlist = loader.createPlaylist(Audio415230_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						//The saved playlist is older than the allowed maximum age
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND and reaches receivers through the
				// NOT_LOADED broadcast's status extra.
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
	 * Returns UNKNOWN if no status was ever written. Enum.valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper parentContext)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = parentContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFERENCE_KEY))
		{
			String statusString = prefs.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}

	public static String getActionPrefix()
	{
		return KEY_SERVICE_ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast. A save that throws IOException ends the same way. Only a completed save sets
	 * SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets a cancel that arrives during the save reach this
			// loader. onDestroy skips cancelling it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(Audio415230_PlaylistManager.this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					Intent saveNotificationIntent = new Intent();
					saveNotificationIntent.setAction(ACTION_PLAYLIST_SAVED);
					saveNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveNotificationIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(saveNotificationIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first, and commit() writes the preferences synchronously, so getStatus sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_PREFERENCE_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status, so callers set the specific error status before
	 * calling this. The filename and playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorNotificationIntent = new Intent();
		errorNotificationIntent.setAction(ACTION_ERROR);
		errorNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorNotificationIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorNotificationIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorNotificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorNotificationIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * The checks below all read the persisted status, so they reflect the last status written,
	 * even by an earlier service instance.
	 */
	static boolean isExpanding(ContextWrapper parentContext)
	{
		return getStatus(parentContext) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading as well as busy.
	 */
	static boolean isLoading(ContextWrapper parentContext)
	{
		PlaylistStatus status = getStatus(parentContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusy(ContextWrapper parentContext)
	{
		PlaylistStatus status = getStatus(parentContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * IntentService calls onCreate before handling any intent, so broadcastManager is set before
	 * onHandleIntent uses it.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Get the LocalBroadcastManager instance to send broadcast notifications
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is not cancelled while a save is running, so a write in progress is not
		// interrupted when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			//Stop any load still in progress
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			//Stop any expansion still in progress
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, handling one queued intent at a time and dispatching on its
	 * action.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before the filename is checked, so isLoading reports true
				// at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra means one day; the 0 set by createLoadIntent disables
				// the age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, ONE_DAY_IN_MILLISECONDS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked from three sources after the load returns: the
					// service flag, the loader, and an expander left by an earlier expand in this
					// instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent loadNotificationIntent = new Intent();
							loadNotificationIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful load, and
							// before the broadcast is sent.
							currentPlaylist = playlist;
							loadNotificationIntent.putExtra(EXTRA_FILENAME, filename);
							loadNotificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(loadNotificationIntent);
						}
					}
					else
					{
						// Covers a STALE, NOT_FOUND or ERROR_LOADING result and a failed load,
						// with the status that was set sent in EXTRA_STATUS.
						Intent loadNotificationIntent = new Intent();
						loadNotificationIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						loadNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadNotificationIntent.putExtra(EXTRA_STATUS, status.name());
						loadNotificationIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(loadNotificationIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the shared current playlist; with none, the else branch
				// reports ERROR_EXPANDING with no id.
				Playlist playlist = currentPlaylist;
				String originalPlaylistId = null;
				if (playlist != null)
				{
					originalPlaylistId = playlist.id;
					// Each id defaults to 0; Resources.getStringArray(0) throws
					// Resources.NotFoundException, so all four ids must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test because it is not equal to the empty
					// string; savePlaylist then rejects it with ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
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
							// The expander takes the id, title and metadata of the playlist, with
							// the playlist's folder as its storage key.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.artist = playlist.artist;
								expander.genre = playlist.genre;
								expander.album = playlist.album;
								expander.artwork = playlist.artwork;
								expander.storageKey = playlist.folder;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand returns; error broadcasts use the id captured before
					// the shared playlist could change.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null)
						{
							Intent expansionNotificationIntent = new Intent();
							expansionNotificationIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expansionNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers calling
							// getCurrentPlaylist get the expanded playlist.
							currentPlaylist = expandedPlaylist;
							expansionNotificationIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(expansionNotificationIntent);
						}

						if (save)
						{
							// savePlaylist sets its own status, so after a save the persisted
							// status ends as SAVED or ERROR_SAVING instead of EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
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
				// Saves the shared current playlist; savePlaylist sets SAVING again itself.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier request. The CANCEL intent is still passed to super,
	 * and onHandleIntent does nothing for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			//Stop any loading or expanding as soon as possible
			cancelled = true;
			if (loader != null)
			{
				// loadPlaylist and onHandleIntent check isCancelled after the load returns.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
