/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress goes into a volatile field and also into
 * a "STATUS" string in private shared preferences, so readStatus and the is... helpers can query
 * it from outside the running service. A successful load or expand replaces the static current
 * playlist, and expand and save read that playlist as their input, so a load or setCurrentPlaylist
 * must come first. ACTION_CANCEL is acted on in onStartCommand on the main thread, which sets a
 * flag and cancels the active loader or expander; onDestroy cancels them too unless a save is in
 * progress.
 */
package com.mivorio.dev662530.app850641;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio415231_PlaylistManager extends IntentService
{
	/**
	 * The name passed to super is used by IntentService to name its worker thread.
	 */
	public Audio415231_PlaylistManager() {
		super(Audio415231_PlaylistManager.class.getSimpleName());
	}

/*****************************************************************************/

	private static Playlist currentPlaylist;

	/**
	 * Static, so the playlist outlives each service instance; the worker thread writes it after a
	 * successful load or expand, and other callers can set it through setCurrentPlaylist.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist p) {
		Audio415231_PlaylistManager.currentPlaylist = p;
	}

	/**
	 * Action and broadcast names are built on this prefix, while the extra keys use PACKAGE_PREFIX
	 * instead.
	 */
	private static final String PREFIX =
		"com.mivorio.dev662530.app850641.Audio415231.PlaylistManager.";

	private static final String PACKAGE_PREFIX =
		"com.mivorio.dev662530.app850641.";

	/**
	 * Name of the private preferences file whose single "STATUS" key holds the last status set by
	 * setStatus.
	 */
	private static final String PREFS_NAME =
		"com.mivorio.dev662530.app850641.Audio415231.PlaylistManager";

	public static String getPrefix() { return PREFIX; }

	public static final String ACTION_LOAD =
		PREFIX + "action.LOAD";

	public static final String ACTION_SAVE =
		PREFIX + "action.SAVE";

	public static final String ACTION_EXPAND =
		PREFIX + "action.EXPAND";

	public static final String ACTION_CANCEL =
		PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME =
		PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS =
		PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS =
		PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID =
		PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID =
		PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
		PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
		PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED =
		PREFIX + "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
		PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED =
		PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR =
		PREFIX + "broadcast.ERROR";

/*****************************************************************************/

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio415231_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);

		// reload the playlist from disk regardless of how old it is

		long maxAge = 0L;

		// A zero max age turns off the staleness check, because loadPlaylist only compares ages
		// when maxAgeMillisecs > 0. Without this extra, onHandleIntent would fall back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);

		return intent;
	}

/*****************************************************************************/

	private android.support.v4.content.LocalBroadcastManager broadcaster;

/*****************************************************************************/

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

/*****************************************************************************/

	static PlaylistStatus readStatus(ContextWrapper c) {
		// Stays UNKNOWN when no status has been stored yet; otherwise the stored enum constant
		// name is turned back into the constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
			c.getSharedPreferences(Audio415231_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Reads the persisted value, so the answer reflects the last setStatus call even when the
	 * caller has no reference to the service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);

		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The field is what broadcastError and the NOT_LOADED broadcast report. commit() writes
	 * synchronously, so the status is on disk before the worker thread sends the broadcast that
	 * follows it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs =
			getSharedPreferences(Audio415231_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

/*****************************************************************************/

	private volatile boolean cancelled = false;

/*****************************************************************************/

	private volatile Playlist.PlaylistLoader loader;

/*****************************************************************************/

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// Kept in a volatile field so that onStartCommand and onDestroy, running on the main
		// thread, can cancel this load.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before the load starts, so the file's age is measured from the moment the
				// request began.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled or failed load returns null without changing the status.
				// onHandleIntent then detects the cancellation and sets CANCELLED_LOADING itself.
				if (loader.isCancelled()) { return null; }
				if (loader.hasFailed()) { return null; }

				long lastModified = loader.timestamp;
				long ageMillisecs = now - lastModified;

				// With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms before
				// now has an age over the limit and is marked STALE. A timestamp in the future
				// gives a negative age and is treated as stale too.
				if (maxAgeMillisecs > 0L) {
					if (ageMillisecs < 0L ||
						ageMillisecs > maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE);

						return null;
					}
				}

				playlist = loader.createPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// The service is notified before onHandleIntent stores the playlist and sends
				// BROADCAST_PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// This catch must stay above the IOException catch because FileNotFoundException
				// is a subclass of it; a missing file maps to NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

/*****************************************************************************/

	private volatile Playlist.PlaylistExpander expander;

/*****************************************************************************/

	private void savePlaylist(Playlist playlist, String filename) {
		// With no playlist, or a null or empty filename, nothing is written to disk; ERROR_SAVING
		// is reported through BROADCAST_ERROR instead.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The save goes through the shared loader field, so a cancel request can reach it, while
		// onDestroy leaves it alone because the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) { return; }

		try {
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();

			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);

			broadcaster.sendBroadcast(intent);

			// On success the method returns here, so the error path below runs only after an
			// IOException.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

/*****************************************************************************/

	private void broadcastError(String filename, String playlistId) {
		// The broadcast carries the current status field, so callers must call setStatus first to
		// report which stage failed. The filename and id extras are added only when they are
		// non-null.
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

/*****************************************************************************/

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set here, because IntentService delivers intents to onHandleIntent only after
		// onCreate has run.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

/*****************************************************************************/

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the file write can finish. A load or expansion
		// that is still pending or running is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

/*****************************************************************************/

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
		// effect while an earlier intent is still running in onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stops the service, so the remaining queued work is dropped rather than run after
				// the cancel.
				stopSelf();
			}
		}

		// super still queues the intent, which is why onHandleIntent has an empty ACTION_CANCEL
		// branch.
		return super.onStartCommand(intent, flags, startId);
	}

/*****************************************************************************/

	// This is the worker thread

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A missing extra defaults to one day, whereas createLoadIntent passes 0 to skip
				// the age check.
				long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);

					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked after loading because cancellation arrives from another thread.
				// cancelled is never reset in this instance, so once set it affects every later
				// intent.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);

					return;
				}

				// The NOT_LOADED broadcast carries whatever status loadPlaylist left: STALE,
				// NOT_FOUND, ERROR_LOADING, or LOADING after a failed load.
				if (playlist == null) {
					Intent doneIntent = new Intent();

					doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

					doneIntent.putExtra(EXTRA_STATUS, status.name());
					doneIntent.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(doneIntent);

					return;
				}

				if (playlist != null) {
					Intent doneIntent = new Intent();

					doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The playlist is stored before the broadcast, so receivers can read it
					// through getCurrentPlaylist.
					Audio415231_PlaylistManager.currentPlaylist = playlist;

					doneIntent.putExtra(EXTRA_FILENAME, filename);
					doneIntent.putExtra(EXTRA_PLAYLIST_ID,
						playlist.id);

					broadcaster.sendBroadcast(doneIntent);

					return;
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the playlist stored by a previous load or by
				// setCurrentPlaylist.
				Playlist playlist = Audio415231_PlaylistManager.currentPlaylist;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);

					return;
				}

				String currentPlaylistId = playlist.id;

				// All four resource-id extras default to 0 when they are absent.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				boolean doSave = false;

				// Saving is requested only when EXTRA_SAVE_AFTER_EXPANDING is true and the
				// filename is not the empty string.
				if (!"".equals(filename)) {
					doSave = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				Playlist newPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, playlist.id);
				}
				else if (playlist != null) {
					Resources res = getResources();

					if (res != null) {
						// The expander takes the id, title and metadata from the current playlist,
						// and its tracks come from the four resource string arrays.
						expander = new Playlist.PlaylistExpander(
							playlist.id, playlist.title);

						if (expander != null) {
							String[] files = res.getStringArray(filesResId);

							String[] titles =
								res.getStringArray(titlesResId);
							String[] descriptions =
								res.getStringArray(descriptionsResId);
							String[] trackTypes =
								res.getStringArray(trackTypesResId);

							expander.description = playlist.description;
							expander.copyright = playlist.copyright;
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.storageKey = playlist.folder;

							newPlaylist = expander.expand(
								files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation takes priority: a cancelled expander reports CANCELLED_EXPANDING
				// even if newPlaylist was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, currentPlaylistId);
				}
				else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);

					if (newPlaylist != null) {
						Intent doneIntent = new Intent();

						doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the current one before the broadcast, and
						// it is also the one that gets saved below.
						Audio415231_PlaylistManager.currentPlaylist =
							newPlaylist;

						doneIntent.putExtra(EXTRA_PLAYLIST_ID,
							newPlaylist.id);
						
						broadcaster.sendBroadcast(doneIntent);
					}

					if (doSave) {
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					// Reached when no playlist was built, for example when the expander returned
					// null or getResources gave nothing.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, currentPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; savePlaylist checks the filename and the
				// playlist and reports ERROR_SAVING if either is missing.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(Audio415231_PlaylistManager.currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing; the action is handled in onStartCommand()
			}
		}
	}
}
