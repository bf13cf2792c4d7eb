/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. Each request sets a status that is kept both in
 * memory and in private shared preferences, so other components can query it through the static
 * helpers without a service instance. A loaded or expanded playlist is stored in a static field:
 * expand and save work on whatever the last load or expand left there. A cancel request is handled
 * when it arrives, not when its turn comes in the queue, by flagging the current loader and
 * expander.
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

public class Audio415227_PlaylistManager
		extends IntentService
{
	/**
	 * Action and broadcast names are built from this prefix, while extras use their own prefix.
	 */
	private static final String PREFIX = "com.mivorio.dev662530.app850641.Audio415227.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev662530.app850641.Audio415227.PlaylistManager";

	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;


	public static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


	private static final String EXTRA_PREFIX = "com.mivorio.dev662530.app850641.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


	private static final String STATUS_KEY = "STATUS";
	private static final String STATUS_DEFAULT_VALUE = PlaylistStatus.UNKNOWN.name();

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and each side must see the other's writes.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;

	/**
	 * Static, so the playlist passes from one request to the next and to callers of
	 * getSharedPlaylist regardless of which service instance produced it.
	 */
	private static Playlist sharedPlaylist = null;
	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise converts the stored enum name
	 * back into a PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_KEY))
			{
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, STATUS_DEFAULT_VALUE));
			}
		}
		return status;
	}

	public static String getPrefix()
	{
		return PREFIX;
	}

	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	/**
	 * Uses commit rather than apply, so the stored status is already written when this returns and
	 * readStatus sees it at once.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status goes out with the error, so receivers can tell a cancellation from a
	 * load, save or expand failure.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(Audio415227_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio415227_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(Audio415227_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(Audio415227_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getSharedPlaylist()
	{
		return Audio415227_PlaylistManager.sharedPlaylist;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is, instead of applying the
	 * 24-hour default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio415227_PlaylistManager.ACTION_LOAD, null, context, Audio415227_PlaylistManager.class);
		intent.putExtra(Audio415227_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio415227_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so callers treat an expansion as
	 * both.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING)
		{
			result = true;
		}
		else if (status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING)
		{
			result = true;
		}
		else if (status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		return result;
	}

	/**
	 * Returns null when the load is cancelled, fails, finds the file stale, or throws. Stale,
	 * not-found and I/O cases set their own status, while a cancelled or failed load leaves the
	 * status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long loadStartMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled())
				{
					if (!loader.hasFailed())
					{
						// With a max age of 86,400,000 and a file 172,800,000 ms old, the age is
						// over the limit, so the status becomes STALE and null is returned. A
						// negative age is rejected whenever a positive max age is given.
						long fileAgeMillisecs = loadStartMillisecs - loader.timestamp;
						// a max age of zero or less accepts a file of any age
						if ((maxAgeMillisecs <= 0) || ((fileAgeMillisecs >= 0) && (fileAgeMillisecs <= maxAgeMillisecs)))
						{
							result = loader.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(result);
						}
						else
						{
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			}
			catch (FileNotFoundException nfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null or empty filename or a null playlist skips writing entirely and is reported as
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) &&
				(filename != null) &&
				(!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Storing the save loader in the shared field, together with the SAVING status, is
			// what onDestroy checks before deciding whether to cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(Audio415227_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Audio415227_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The name passed to IntentService is used for its worker thread.
	 */
	public Audio415227_PlaylistManager()
	{
		super("Audio415227_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before any intent is
		// handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * An in-progress save is not cancelled, so it can finish writing. A pending or running load or
	 * expansion is signalled to stop.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Intents are handled one after another on the worker thread. A cancel intent also reaches
	 * this method, but only after onStartCommand has already acted on it.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is set first, so every later branch overwrites it with a final status.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxFileAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename != null) && (!"".equals(filename)))
				{
					final Playlist playlist = loadPlaylist(filename, maxFileAgeMillisecs);
					// Cancellation is checked before the null result, because a cancelled load
					// also returns null and would otherwise be reported as not loaded.
					if ((cancelled) ||
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && (expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						final Intent broadcast = new Intent();
						broadcast.setAction(Audio415227_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is set before the broadcast goes out, so receivers
						// that call getSharedPlaylist get the new one.
						sharedPlaylist = playlist;
						broadcast.putExtra(Audio415227_PlaylistManager.EXTRA_FILENAME, filename);
						broadcast.putExtra(Audio415227_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					else
					{
						final Intent broadcast = new Intent();
						broadcast.setAction(Audio415227_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// when the loader failed without throwing.
						broadcast.putExtra(Audio415227_PlaylistManager.EXTRA_STATUS, status.name());
						broadcast.putExtra(Audio415227_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever the last load or expand stored. Resource-id extras
				// that are absent default to 0.
				Playlist expanding = sharedPlaylist;
				if (expanding != null)
				{
					// The id is captured before expansion so error broadcasts name the playlist
					// that was requested.
					final String originalId = expanding.id;
					Playlist expanded = null;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still passes this test, since "".equals(null) is false.
					// The later save then rejects the null filename with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expanding.id);
					}
					else if (expanding != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// The expander copies the source playlist's id, title and metadata,
							// with its folder passed as storageKey.
							expander = new Playlist.PlaylistExpander(expanding.id, expanding.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = expanding.description;
								expander.imageUrl = expanding.imageUrl;
								expander.author = expanding.author;
								expander.website = expanding.website;
								expander.storageKey = expanding.folder;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes precedence over any result the expander produced.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanding);
						final Playlist finalExpanded = expanded;
						if (finalExpanded != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(Audio415227_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast,
							// as in loading.
							sharedPlaylist = expanded;
							broadcast.putExtra(Audio415227_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the expanded broadcast, so the status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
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
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, before it is queued. This lets a
	 * cancel reach a loader or expander that is busy on the worker thread. The cancelled flag is
	 * never reset, so any load or expand this instance handles later is reported as cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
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
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
