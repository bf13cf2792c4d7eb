/*
 * Keeps an in-memory audio cache index (an AudioCacheMap keyed by source URI) for one current
 * cache file, and coordinates other services through local broadcasts: AudioCacheLoader and
 * AudioCacheSaver read and write cache files, FileDownloader fetches audio, and AudioCacheUpdater
 * records downloads meant for other cache files. Commands arrive through onStartCommand or through
 * the AudioCacheApi methods reached via the binder. Replies come back to four inner receivers,
 * which update the map, clear the savingFile, loadingFile and pendingFile markers, and rebroadcast
 * AudioCache events to the app. A static registry maps file names to maps: startSaver registers a
 * map before starting the saver, and the loader path looks maps up after a reply. While downloads
 * run, the service stays in the foreground, and when the activeDownloads count returns to zero a
 * changed index is saved.
 */
package com.mivorio.dev662530.app850641;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
	{
	/**
	 * Assigned in onCreate, and every broadcast method and statusCallback send through it, so
	 * nothing may broadcast before onCreate has run.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Name of the cache file that the active cacheMap belongs to. It is empty until onCreate calls
	 * setCurrentFile, and downloads and cancels are tagged with it so replies can be matched in
	 * FileDownloaderReceiver.
	 */
	private String currentFile = "";
	/**
	 * A file waiting to be loaded. The saver receiver loads it once the in-flight save ends,
	 * whatever the outcome, and loadFile and the loader receiver clear it when they reach that
	 * file.
	 */
	private String pendingFile = "";
	/**
	 * URIs handed to FileDownloader or reported as downloading. It is reset to null when it
	 * becomes empty, so isPending and removePendingDownload both guard against null.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Optional second listener that statusCallback forwards each status change to after
	 * broadcasting; null means no forwarding.
	 */
	private AudioCacheApi.AudioCacheListener externalStatusListener;

	/**
	 * Each receiver is created and registered in onCreate only while its field is null, and
	 * onDestroy unregisters it and nulls the field, so a receiver is never registered twice.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Static, so it is shared by every instance and outlives the service. It is created lazily on
	 * the first registration with a non-empty key. ConcurrentHashMap rejects null values, which is
	 * why a null map is turned into a removal.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A null or empty key does nothing. A null map removes the entry: registerCacheMap("a.dat",
	 * null) drops "a.dat", and registering the same key again replaces the earlier map.
	 */
	public static void registerCacheMap(String key, AudioCacheMap cacheMap)
		{
		if(key != null && key.length() > 0)
			{
			if(cacheMaps == null)
				{
				cacheMaps = new ConcurrentHashMap<>();
				}

			if(cacheMaps != null)
				{
				if(cacheMap != null)
					{
					cacheMaps.put(key, cacheMap);
					}
				else
					{
					cacheMaps.remove(key);
					}
				}
			}
		}

	/**
	 * Returns null for a null or empty key, before any registration has happened, or when the name
	 * was never registered or has been removed.
	 */
	public static AudioCacheMap findCacheMap(String key)
		{
		if(key != null && key.length() > 0 && cacheMaps != null)
			{
			return cacheMaps.get(key);
			}
		return null;
		}

	/**
	 * Receives results of file removals made inside AudioCacheMap. Success sends DELETED with the
	 * key and path. Failure sends ERROR with a message naming the path and with the key in the
	 * FILE extra.
	 */
	private AudioCacheMap.FileRemovalListener deleteCallback = new AudioCacheMap.FileRemovalListener()
		{
		@Override
		public void onFileRemoved(String key, String path, boolean success)
			{
			if(success)
				{
				broadcastDeleted(key, path);
				}
			else
				{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
				}
			}
		};

	/**
	 * Field initializers run in textual order, so deleteCallback above is already set here, but
	 * statusCallback, declared further down, is still null. onCreate therefore attaches
	 * statusListener itself.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

	/**
	 * isDirty compares these two timestamps. lastChangeTime is bumped by statusCallback and by
	 * successful loads and merges, and lastSaveTime only by a successful save. Both start at 0, so
	 * a fresh instance is not dirty.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Name of the file whose save or load is in flight, or empty when idle. They stop startSaver
	 * and loadFile from starting a second job for the same name, and replies naming any other file
	 * are ignored.
	 */
	private String savingFile;
	private String loadingFile;
	/**
	 * Download starts not yet finished. startDownload increments it, and finishActiveDownload
	 * decrements it and clamps it at zero.
	 */
	private int activeDownloads;

	/**
	 * Handles AudioCacheSaver replies, but only the one naming savingFile. Each of the three
	 * outcomes clears savingFile and then starts any queued load, so the queued load never
	 * overlaps the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if("com.mivorio.dev662530.app850641.AudioCacheSaver.broadcast.SAVED".equals(action))
				{
				String fileName = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFile))
					{
					// Only a successful save moves lastSaveTime, so after CANCELLED or ERROR
					// isDirty stays true and the next saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(fileName);
					// Clearing savingFile lets startSaver accept another save of this same file
					// later.
					savingFile = "";

					if(pendingFile != null && pendingFile.length() > 0)
						{
						loadFile(pendingFile);
						pendingFile = "";
						}
					}
				}
			else if("com.mivorio.dev662530.app850641.AudioCacheSaver.broadcast.CANCELLED".equals(action))
				{
				String fileName = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFile))
					{
					broadcastCancelled(fileName);
					savingFile = "";

					if(pendingFile != null && pendingFile.length() > 0)
						{
						loadFile(pendingFile);
						pendingFile = "";
						}
					}
				}
			else if("com.mivorio.dev662530.app850641.AudioCacheSaver.broadcast.ERROR".equals(action))
				{
				String fileName = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFile))
					{
					broadcastError();
					savingFile = "";

					if(pendingFile != null && pendingFile.length() > 0)
						{
						loadFile(pendingFile);
						pendingFile = "";
						}
					}
				}
			}
		}

	/**
	 * Loader replies come in two modes, told apart by the MERGE_AND_DELETE extra. Merge replies
	 * answer mergeCacheFile and are not tied to loadingFile; the others answer loadFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if("com.mivorio.dev662530.app850641.AudioCacheLoader.broadcast.LOADED".equals(action))
				{
				String fileName = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.FILENAME");
				if(fileName != null && fileName.length() > 0)
					{
					if(intent.getBooleanExtra(
							"com.mivorio.dev662530.app850641.extra.MERGE_AND_DELETE", false))
						{
						// The merge result is only announced and marked as a change when
						// mergeAudioCache found the loaded map and replaced the current one.
						if(mergeAudioCache(fileName))
							{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							}
						}
					else
						{
						// A normal load counts only for the file that is still current. A reply
						// for a file the service has since switched away from is dropped.
						if(fileName.equals(currentFile))
							{
							// With merge true, switchToFile takes the map registered under this
							// name, merges the present map into it and makes it current. If no map
							// is registered, it installs a fresh one and starts another load.
							switchToFile(fileName, true);

							if(fileName.equals(pendingFile))
								{
								pendingFile = "";
								}

							// Marks the index as changed so the next saveIfChanged writes the
							// merged result back.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFile = "";
							}
						}
					}
				}
			else if("com.mivorio.dev662530.app850641.AudioCacheLoader.broadcast.CANCELLED".equals(action))
				{
				String fileName = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFile))
					{
					broadcastCancelled(fileName);
					loadingFile = "";
					}
				}
			else if("com.mivorio.dev662530.app850641.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
				{
				String fileName = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.FILENAME");
				// In merge mode a missing file is recorded so mergeCacheFile will not request it
				// again. In normal mode only a miss for loadingFile turns into an error.
				if(intent.getBooleanExtra(
						"com.mivorio.dev662530.app850641.extra.MERGE_AND_DELETE", false))
					{
					markNotFound(AudioCacheService.this, fileName);
					}
				else
					{
					if(fileName != null && fileName.equals(loadingFile))
						{
						broadcastError();
						loadingFile = "";
						}
					}
				}
			else if("com.mivorio.dev662530.app850641.AudioCacheLoader.broadcast.ERROR".equals(action))
				{
				String fileName = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.FILENAME");
				if(intent.getBooleanExtra(
						"com.mivorio.dev662530.app850641.extra.MERGE_AND_DELETE", false))
					{
					// Errors while merging are ignored.
					}
				else
					{
					if(fileName != null && fileName.equals(loadingFile))
						{
						broadcastError();
						loadingFile = "";
						}
					}
				}
			}
		}

	/**
	 * Saves the current map to currentFile only when isDirty. startSaver then also ignores the
	 * call if currentFile is empty or a save of that file is already running.
	 */
	private void saveIfChanged()
		{
		if(isDirty())
			{
			startSaver(currentFile, cacheMap);
			}
		}

	/**
	 * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * tagged with a cache file other than the current one. The key is the source URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if("com.mivorio.dev662530.app850641.AudioCacheUpdater.broadcast.SAVED".equals(action))
				{
				String key = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.KEY");
				if(key != null && key.length() > 0)
					{
					String path = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.PATH");

					boolean autoplay = intent.getBooleanExtra(
							"com.mivorio.dev662530.app850641.extra.AUTOPLAY", false);
					// Fires the caller's PendingIntent once the download is recorded. A
					// CanceledException means its target is gone, and the rest of the handling
					// still runs.
					if(autoplay)
						{
						PendingIntent autoplayIntent =
								(PendingIntent)intent.getParcelableExtra(
										"com.mivorio.dev662530.app850641.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null)
							{
							try
								{
								autoplayIntent.send();
								}
							catch(PendingIntent.CanceledException ignored)
								{
								// Ignored.
								}
							}
						}

					// Only URIs this service counted as pending end an active download. Others are
					// still rebroadcast as DOWNLOADED so the app hears about them.
					if(isPending(key))
						{
						removePendingDownload(key);
						broadcastDownloaded(key, path);
						finishActiveDownload();
						}
					else
						{
						broadcastDownloaded(key, path);
						}
					}
				}
			else if("com.mivorio.dev662530.app850641.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
				{
				String key = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.KEY");
				if(key != null && key.length() > 0 && isPending(key))
					{
					removePendingDownload(key);
					finishActiveDownload();
					}
				}
			else if("com.mivorio.dev662530.app850641.AudioCacheUpdater.broadcast.ERROR".equals(action))
				{
				String key = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.KEY");
				if(key != null && key.length() > 0 && isPending(key))
					{
					removePendingDownload(key);
					finishActiveDownload();
					}
				}
			}
		}

	/**
	 * Each FileDownloader broadcast names the cache file it was started for. Events are applied to
	 * cacheMap when that file is current or when the current map already tracks the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			String cacheFile = intent.getStringExtra(
					"com.mivorio.dev662530.app850641.extra.AUDIO_CACHE_FILENAME");
			// For example, a download started with AUDIO_CACHE_FILENAME "audio_cache.dat" while
			// currentFile is "audio_cache.dat" gives true, and a missing extra gives false.
			boolean forCurrentFile = (cacheFile != null &&
					cacheFile.equals(currentFile));

			if("com.mivorio.dev662530.app850641.FileDownloader.broadcast.DOWNLOADING".equals(action))
				{
				String fromUri = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 &&
						(forCurrentFile || cacheMap.isTracked(fromUri)))
					{
					String toPath = intent.getStringExtra(
							"com.mivorio.dev662530.app850641.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					// Adding to a set is idempotent, so a URI already added by startDownload is
					// still held only once.
					addPendingDownload(fromUri);
					broadcastDownloading(fromUri, toPath);
					}
				}

			if("com.mivorio.dev662530.app850641.FileDownloader.broadcast.DOWNLOADED".equals(action))
				{
				String fromUri = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
					{
					if(forCurrentFile || cacheMap.isTracked(fromUri))
						{
						String toPath = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.TO_PATH");

						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra(
								"com.mivorio.dev662530.app850641.extra.AUTOPLAY", false);
						if(autoplay)
							{
							PendingIntent autoplayIntent =
									(PendingIntent)intent.getParcelableExtra(
											"com.mivorio.dev662530.app850641.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null)
								{
								try
									{
									autoplayIntent.send();
									}
								catch(PendingIntent.CanceledException ignored)
									{
									// Ignored.
									}
								}
							}

						// Computed before removePendingDownload, because after the removal
						// isPending would report false and the active count would never drop.
						boolean activeDownload = (forCurrentFile ||
								isPending(fromUri));
						removePendingDownload(fromUri);
						broadcastDownloaded(fromUri, toPath);

						if(activeDownload)
							{
							finishActiveDownload();
							}
						}

					// If the file was downloaded for a cache file that is not
					// the current one, ask AudioCacheUpdater to save it to
					// that file.
					if(!forCurrentFile)
						{
						String toPath = intent.getStringExtra(
								"com.mivorio.dev662530.app850641.extra.TO_PATH");
						if(cacheFile != null && !cacheFile.isEmpty() &&
								fromUri != null && !fromUri.isEmpty() &&
								toPath != null && !toPath.isEmpty())
							{
							// Runs whether or not the current map tracks the URI. It copies every
							// extra from the downloader broadcast, then sets the cache file, key
							// and path the updater reads, and starts the updater as a foreground
							// service.
							Intent serviceIntent = new Intent(
									"com.mivorio.dev662530.app850641.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class);
							if(intent != null)
								{
								serviceIntent.putExtras(intent.getExtras());
								}
							serviceIntent.putExtra(
									"com.mivorio.dev662530.app850641.extra.AUDIO_CACHE_FILENAME",
									cacheFile);
							serviceIntent.putExtra("com.mivorio.dev662530.app850641.extra.KEY",
									fromUri);
							serviceIntent.putExtra("com.mivorio.dev662530.app850641.extra.PATH",
									toPath);
							ContextCompat.startForegroundService(
									AudioCacheService.this, serviceIntent);
							}
						}
					}
				}
			else if("com.mivorio.dev662530.app850641.FileDownloader.broadcast.PROGRESS".equals(action))
				{
				String fromUri = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 &&
						(forCurrentFile || cacheMap.isTracked(fromUri)))
					{
					// Missing extras default to 0. The notification text is the last path segment:
					// "/cache/abc.mp3" gives "abc.mp3". A backslash is tried only when there is no
					// forward slash, and a path with neither is shown whole.
					long progressBytes = intent.getLongExtra(
							"com.mivorio.dev662530.app850641.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra(
							"com.mivorio.dev662530.app850641.extra.TOTAL_BYTES", 0);
					String fileName = "";
					String toPath = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.TO_PATH");

					if(toPath != null)
						{
						int lastSlash = (toPath.lastIndexOf('/'));
						if(lastSlash < 0)
							{
							lastSlash = toPath.lastIndexOf('\\');
							}
						fileName = (lastSlash >= 0) ?
								toPath.substring(lastSlash + 1) : toPath;
						}

					// Both byte counts are narrowed to int for setProgress, with totalBytes as the
					// maximum.
					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();
					// Uses the same id that startDownload passes to startForeground, so each
					// update replaces the foreground notification.
					notificationManager.notify(R.id.audio_download_notification,
							notification);
					}
				}
			else if("com.mivorio.dev662530.app850641.FileDownloader.broadcast.CANCELLED".equals(action))
				{
				String fromUri = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 &&
						(forCurrentFile || cacheMap.isTracked(fromUri)))
					{
					// The status is recorded for any tracked URI, but the active count drops only
					// for current-file or pending downloads, which matches how startDownload
					// counted them.
					cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

					if(forCurrentFile || isPending(fromUri))
						{
						removePendingDownload(fromUri);
						finishActiveDownload();
						}
					}
				}
			else if("com.mivorio.dev662530.app850641.FileDownloader.broadcast.ERROR".equals(action))
				{
				String fromUri = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 &&
						(forCurrentFile || cacheMap.isTracked(fromUri)))
					{
					cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra(
							"com.mivorio.dev662530.app850641.extra.ERROR_MESSAGE");
					// Uses the downloader's own message when one is given, otherwise the generic
					// error broadcast.
					if(errorMessage != null && errorMessage.length() > 0)
						{
						broadcastErrorMessage(errorMessage);
						}
					else
						{
						broadcastError();
						}

					if(forCurrentFile || isPending(fromUri))
						{
						removePendingDownload(fromUri);
						finishActiveDownload();
						}
					}
				}
			}
		}

	/**
	 * Built once and then reused. Its channel id "audio_cache" matches the channel onCreate
	 * creates on API 26 and later. Because the builder is shared, values set by one caller stay in
	 * later builds unless they are set again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
		{
		if(notificationBuilder == null)
			{
			NotificationCompat.Builder builder =
					new NotificationCompat.Builder(getApplicationContext(),
							"audio_cache");

			builder.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
			notificationBuilder = builder;
			}
		return notificationBuilder;
		}

	/**
	 * Example: with one download running, the count goes from 1 to 0, a changed index is saved,
	 * and stopForeground(true) removes the notification. Extra calls at zero stay at zero and
	 * repeat the save check.
	 */
	private void finishActiveDownload()
		{
		activeDownloads--;
		if(activeDownloads <= 0)
			{
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
			}
		}

	/**
	 * True only after a change that is newer than the last successful save.
	 */
	private boolean isDirty()
		{
		return lastChangeTime > lastSaveTime;
		}

	private void addPendingDownload(String fromUri)
		{
		if(pendingDownloads == null)
			{
			pendingDownloads = new ArraySet<>();
			}
		pendingDownloads.add(fromUri);
		}

	/**
	 * Dropping the set when it becomes empty keeps the null check in isPending the only empty
	 * test.
	 */
	private void removePendingDownload(String fromUri)
		{
		if(pendingDownloads != null)
			{
			pendingDownloads.remove(fromUri);
			if(pendingDownloads.isEmpty())
				{
				pendingDownloads = null;
				}
			}
		}

	boolean isPending(String fromUri)
		{
		return (pendingDownloads != null && fromUri != null &&
				pendingDownloads.contains(fromUri));
		}

	/**
	 * Static, so it takes a context. The key is "notfound_" plus the file name in the private
	 * "AudioCacheService" preferences, the same key mergeCacheFile reads. apply writes it in the
	 * background.
	 */
	private static void markNotFound(Context context, String fileName)
		{
		// Remembers that a cache file was merged or is missing, so that
		// mergeCacheFile does not try to merge it again.

		if(fileName != null && fileName.length() > 0)
			{
			SharedPreferences sharedPreferences =
					context.getSharedPreferences("AudioCacheService",
							Context.MODE_PRIVATE);
			if(sharedPreferences != null)
				{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if(editor != null)
					{
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
					}
				}
			}
		}

	/**
	 * All AudioCache events are local broadcasts with CATEGORY_DEFAULT, matching the filters this
	 * service uses for its own receivers. Load, save and cancel events carry the file name in
	 * FILENAME.
	 */
	void broadcastLoaded(String fileName)
		{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev662530.app850641.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app850641.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
		}

	void broadcastSaved(String fileName)
		{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev662530.app850641.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app850641.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
		}

	/**
	 * Sends FILE as an empty string, whereas the one-argument broadcastErrorMessage leaves FILE
	 * out completely.
	 */
	void broadcastError()
		{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev662530.app850641.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app850641.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
		}

	void broadcastErrorMessage(String key, String errorMessage)
		{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev662530.app850641.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app850641.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev662530.app850641.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
		}

	/**
	 * Download and delete events carry the source URI in FROM_URI and the local file in TO_PATH,
	 * the same extra names the FileDownloader broadcasts use.
	 */
	void broadcastDownloading(String key, String path)
		{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev662530.app850641.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev662530.app850641.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
		}

	void broadcastErrorMessage(String errorMessage)
		{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev662530.app850641.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app850641.extra.ERROR_MESSAGE", errorMessage);
		localBroadcastManager.sendBroadcast(intent);
		}

	void broadcastDownloaded(String key, String path)
		{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev662530.app850641.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev662530.app850641.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
		}

	void broadcastDeleted(String key, String path)
		{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev662530.app850641.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev662530.app850641.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
		}

	void broadcastCancelled(String fileName)
		{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev662530.app850641.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app850641.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
		}

	/**
	 * Each bind gets a new ServiceBinder around this service, through which clients call the
	 * AudioCacheApi methods.
	 */
	@Override
	public IBinder onBind(Intent intent)
		{
		return new ServiceBinder<>(this);
		}

	/**
	 * Returning true asks Android to call onRebind when a client binds again after all clients had
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
		{
		return true;
		}

	@Override
	public void onCreate()
		{
		super.onCreate();
		// Sets the static context on AudioCacheMap before any map is created or loaded below.
		AudioCacheMap.context = getApplicationContext();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(
				Context.NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
			}

		// Normally the map from the field initializer is kept. It is replaced only when it is
		// missing or is the shared EMPTY map.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			{
			cacheMap = new AudioCacheMap(deleteCallback);
			}
		// Has to be set here because statusCallback was still null when the field initializer
		// built cacheMap.
		cacheMap.statusListener = statusCallback;
		// The screens name their cache file audio_cache.dat, and their rows read it from the registry. A
		// started service has no binding to set it, so it takes that file itself: its map is registered
		// under that name, the saved index is loaded, and later saves go to it.
		setCurrentFile("audio_cache.dat");

		// Downloader events, including progress, feed the cache map and the notification; see
		// FileDownloaderReceiver.
		if(downloaderReceiver == null)
			{
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev662530.app850641.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev662530.app850641.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev662530.app850641.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev662530.app850641.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev662530.app850641.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
				}
			}

		if(saverReceiver == null)
			{
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev662530.app850641.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev662530.app850641.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev662530.app850641.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
				{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Starts with no save in flight, so the first save of any file is accepted.
				savingFile = "";
				}
			}

		if(loaderReceiver == null)
			{
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev662530.app850641.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev662530.app850641.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev662530.app850641.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev662530.app850641.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
				{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
				}
			}

		if(updaterReceiver == null)
			{
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev662530.app850641.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev662530.app850641.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev662530.app850641.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
				{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
				}
			}
		}

	@Override
	public void onTaskRemoved(Intent rootIntent)
		{
		super.onTaskRemoved(rootIntent);
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		// Dispatches on the action. START only brings the service up, and SET_ITEM does nothing.
		String action = intent.getAction();
		if(action.equals("com.mivorio.dev662530.app850641.AudioCache.action.START"))
			{
			// Nothing to do.
			}
		else if(action.equals("com.mivorio.dev662530.app850641.AudioCache.action.SAVE_CACHE"))
			{
			String fileName = intent.getStringExtra(
					"com.mivorio.dev662530.app850641.extra.FILENAME");
			// An empty file name falls back to currentFile. If both are empty, saveCacheFile and
			// loadFile ignore the request.
			if((fileName == null || fileName.length() == 0) &&
					currentFile != null && currentFile.length() > 0)
				{
				fileName = currentFile;
				}
			boolean onlyIfChanged = intent.getBooleanExtra(
					"com.mivorio.dev662530.app850641.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED false, the save always happens; with it true, the save happens
			// only when isDirty.
			if(!onlyIfChanged || isDirty())
				{
				saveCacheFile(fileName);
				}
			}
		else if(action.equals("com.mivorio.dev662530.app850641.AudioCache.action.LOAD_CACHE"))
			{
			String fileName = intent.getStringExtra(
					"com.mivorio.dev662530.app850641.extra.FILENAME");
			if((fileName == null || fileName.length() == 0) &&
					currentFile != null && currentFile.length() > 0)
				{
				fileName = currentFile;
				}
			loadFile(fileName);
			}
		else if(action.equals("com.mivorio.dev662530.app850641.AudioCache.action.SET_ITEM"))
			{
			}
		else if(action.equals("com.mivorio.dev662530.app850641.AudioCache.action.DOWNLOAD"))
			{
			String uri = intent.getStringExtra(
					"com.mivorio.dev662530.app850641.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra(
					"com.mivorio.dev662530.app850641.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra(
					"com.mivorio.dev662530.app850641.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra(
					"com.mivorio.dev662530.app850641.extra.AUTOPLAY_INTENT");
			// Extras missing from the intent arrive as null or false, and startDownload then
			// returns false without queuing anything.
			startDownload(uri, overwrite, autoplay, autoplayIntent);
			}
		else if(action.equals("com.mivorio.dev662530.app850641.AudioCache.action.DELETE"))
			{
			String key = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.FROM_URI");
			deleteFromCache(key);
			}
		// START_NOT_STICKY: if the process is killed, Android does not restart the service unless
		// a new start request is pending.
		return START_NOT_STICKY;
		}

	/**
	 * Unregistering the saver receiver resets savingFile to "", so the saveIfChanged below cannot
	 * be blocked by a save that was still in flight. startSaver registers the map under
	 * currentFile, so the saver can still reach it after cacheMap is nulled here.
	 */
	@Override
	public void onDestroy()
		{
		if(downloaderReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
			}

		if(saverReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
			}

		if(loaderReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
			}

		if(updaterReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
			}

		saveIfChanged();
		if(cacheMap != null)
			{
			// Detaching the listeners stops a map that stays in the static registry from calling
			// back into this destroyed instance.
			cacheMap.statusListener = null;
			cacheMap.fileRemovalListener = null;
			}
		cacheMap = null;
		super.onDestroy();
		}

	@Override
	public void onLowMemory()
		{
		super.onLowMemory();
		}

	private void saveCacheFile(String fileName)
		{
		startSaver(fileName, cacheMap);
		}

	/**
	 * Registers the map under the file name before starting the saver, because the intent carries
	 * only that name. A second request for the name already being saved is ignored, while a
	 * different name replaces savingFile.
	 */
	private void startSaver(String fileName, AudioCacheMap map)
		{
		if(fileName != null && fileName.length() > 0 && map != null &&
				!fileName.equals(savingFile))
			{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(fileName, map);
			intent.putExtra("com.mivorio.dev662530.app850641.extra.FILENAME", fileName);
			savingFile = fileName;
			ContextCompat.startForegroundService(this, intent);
			}
		}

	/**
	 * Skips a file that is already loading. Unlike saves, loads use a plain startService. Starting
	 * a load also clears pendingFile when it names this file.
	 */
	void loadFile(String fileName)
		{
		if(fileName != null && fileName.length() > 0)
			{
			if(!fileName.equals(loadingFile))
				{
				Intent intent = new Intent(AudioCacheService.this,
						AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev662530.app850641.extra.FILENAME", fileName);
				loadingFile = fileName;
				startService(intent);
				if(fileName.equals(pendingFile))
					{
					pendingFile = "";
					}
				}
			}
		}

	// Merges the loaded cache map of another file into the current one,
	// then deletes that file and marks it so it is not merged again.
	private boolean mergeAudioCache(String fileName)
		{
		boolean merged = false;

		if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFile))
			{
			AudioCacheMap cacheFrom = findCacheMap(fileName);
			if(cacheFrom != null)
				{
				// The adopted map is about to become the current one, so it gets this service's
				// listeners.
				cacheFrom.fileRemovalListener = deleteCallback;
				cacheFrom.statusListener = statusCallback;

				if(cacheFrom != cacheMap && cacheMap != null)
					{
					cacheFrom.merge(cacheMap);
					}
				cacheMap = cacheFrom;
				registerCacheMap(currentFile, cacheMap);

				// Looks the file up in the app's private files directory, where cache files are
				// kept by name.
				File file = getFileStreamPath(fileName);
				final String absolutePath = file.getAbsolutePath();
				if(file.exists())
					{
					FileDeleteTask task = new FileDeleteTask(
							new FileDeleteTask.DeleteCallback()
								{
								@Override
								public void onComplete(boolean ignored)
									{
									// The result is not used.
									}
								});
					task.execute(absolutePath);
					}

				markNotFound(AudioCacheService.this, fileName);
				if(cacheMaps != null)
					{
					cacheMaps.remove(fileName);
					}
				merged = true;
				}
			}

		return merged;
		}

	/**
	 * Sets currentFile in both branches. With no registered map, it starts from an empty map and
	 * asks the loader to fill it. With a registered map, the present entries are carried over only
	 * when merge is true.
	 */
	private void switchToFile(String fileName, boolean merge)
		{
		AudioCacheMap newMap = findCacheMap(fileName);

		if(newMap == null)
			{
			cacheMap = new AudioCacheMap(deleteCallback);
			cacheMap.statusListener = statusCallback;

			registerCacheMap(fileName, cacheMap);
			loadFile(fileName);
			}
		else
			{
			newMap.fileRemovalListener = deleteCallback;
			newMap.statusListener = statusCallback;

			if(merge && cacheMap != null && newMap != cacheMap)
				{
				newMap.merge(cacheMap);
				}
			cacheMap = newMap;
			}
		currentFile = fileName;
		}

	/**
	 * Every status change marks the index dirty and broadcasts STATUS_CHANGE with the enum name
	 * and key, before forwarding to the external listener.
	 */
	private AudioCacheApi.AudioCacheListener statusCallback = new AudioCacheApi.AudioCacheListener()
		{
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status)
			{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev662530.app850641.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev662530.app850641.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev662530.app850641.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);

			if(externalStatusListener != null)
				{
				externalStatusListener.onStatusChanged(key, status);
				}
			}
		};

	/**
	 * Requests a merge-mode load unless the file is the current one or was marked by markNotFound.
	 * The loader's reply is handled in AudioCacheLoaderReceiver.
	 */
	@Override public void mergeCacheFile(String filename)
		{
		if(filename.length() > 0)
			{
			boolean notFound = false;
			if(filename.length() > 0)
				{
				SharedPreferences sharedPreferences =
						getSharedPreferences("AudioCacheService",
								Context.MODE_PRIVATE);
				if(sharedPreferences != null)
					{
					notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
					}
				}
			if(!notFound && !filename.equals(currentFile))
				{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev662530.app850641.extra.FILENAME", filename);
				intent.putExtra("com.mivorio.dev662530.app850641.extra.MERGE_AND_DELETE", true);
				startService(intent);
				}
			}
		}

	/**
	 * Same name: nothing happens. No current file yet: the present map is merged into the target's
	 * map. Otherwise the old file's map is registered and saved, then the service switches without
	 * merging, so old entries do not move into the new file.
	 */
	@Override public void setCurrentFile(String filename)
		{
		if(filename.length() > 0)
			{
			if(cacheMap != null)
				{
				if(filename.equals(currentFile))
					{
					return;
					}
				if(currentFile == null || currentFile.length() <= 0)
					{
					switchToFile(filename, true);
					return;
					}
				// Registering keeps the old map reachable by the saver after cacheMap is replaced
				// by switchToFile.
				registerCacheMap(currentFile, cacheMap);
				saveCacheFile(currentFile);
				}
			switchToFile(filename, false);
			}
		}

	@Override public void setProgress(String key, int progress)
		{
		if(cacheMap != null)
			{
			cacheMap.setProgress(key, progress);
			}
		}

	@Override public void setStatus(String key, CacheItem.CacheState status)
		{
		if(cacheMap != null)
			{
			cacheMap.setStatus(key, status);
			}
		}

	@Override public void setDownloaded(String key, boolean downloaded)
		{
		if(cacheMap != null)
			{
			cacheMap.setDownloaded(key, downloaded);
			}
		}

	@Override public boolean download(String fromUri)
		{
		return startDownload(fromUri, false, false, null);
		}

	/**
	 * Only QUEUED or DOWNLOADING entries are cancelled. The downloader's CANCELLED reply then
	 * updates the status and the active count in FileDownloaderReceiver.
	 */
	@Override public void cancelDownload(String fromUri)
		{
		if(cacheMap != null && fromUri != null && fromUri.length() > 0)
			{
			CacheItem.CacheState cacheState = cacheMap.getStatus(fromUri);
			if(cacheState == CacheItem.CacheState.QUEUED ||
					cacheState == CacheItem.CacheState.DOWNLOADING)
				{
				Intent intent = new Intent(
						"com.mivorio.dev662530.app850641.FileDownloader.action.CANCEL",
						null,
						getApplicationContext(),
						FileDownloader.class);
				intent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev662530.app850641.extra.TIMESTAMP",
						System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev662530.app850641.extra.AUDIO_CACHE_FILENAME",
						currentFile);
				startService(intent);
				}
			}
		}

	/**
	 * Requires NetworkChecks.isAvailable() before doing anything. Returns true whenever the URI is
	 * cached, even though the file removal finishes later and reports its outcome only through
	 * DELETED or ERROR broadcasts.
	 */
	@Override public boolean deleteFromCache(final String fromUri)
		{
		boolean success = false;
		if(cacheMap != null && fromUri != null && fromUri.length() > 0 &&
				NetworkChecks.isAvailable())
			{
			if(cacheMap.isCached(fromUri))
				{
				final String path = cacheMap.getPath(fromUri);
				if(path != null && path.length() > 0)
					{
					if(new File(path).exists())
						{
						FileDeleteTask task = new FileDeleteTask(
								new FileDeleteTask.DeleteCallback()
								{
								@Override
								public void onComplete(boolean deleted)
									{
									if(deleted)
										{
										cacheMap.setDownloaded(fromUri, false);
										cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
										broadcastDeleted(fromUri, path);
										}
									else
										{
										broadcastErrorMessage(fromUri, getString(
												R.string.unable_to_delete_file,
												path));
										}
									}
								});
						task.execute(path);
						}
					else
						{
						// The file is already gone, so the entry is reset straight away and no
						// broadcast is sent.
						cacheMap.setDownloaded(fromUri, false);
						cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
						}
					}
				success = true;
				}
			}
		return success;
		}

	/**
	 * Each call that does not hit an already-pending URI increments activeDownloads and enters the
	 * foreground first. Every path that does not hand off to FileDownloader then calls
	 * finishActiveDownload, so the count stays balanced. A pending URI returns true and is not
	 * counted again.
	 */
	@Override
	public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
		{
		boolean success = true;

		if(isPending(fromUri))
			{
			success = true;
			}
		else
			{
			Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
			activeDownloads++;
			startForeground(R.id.audio_download_notification, notification);

			String cachePath;
			if(cacheMap != null && fromUri != null && fromUri.length() > 0)
				{
				// A cached entry whose file still exists is only reported as ALREADY_IN_CACHE.
				// overwrite true skips this check and downloads again.
				if(!overwrite && cacheMap.isCached(fromUri))
					{
					cachePath = cacheMap.getPath(fromUri);
					File file = new File(cachePath);
					if(file.exists())
						{
						cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

						Intent intent = new Intent();
						intent.setAction("com.mivorio.dev662530.app850641.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", fromUri);
						intent.putExtra("com.mivorio.dev662530.app850641.extra.TO_PATH", cachePath);
						localBroadcastManager.sendBroadcast(intent);
						finishActiveDownload();
						return true;
						}
					// Fall through if the downloaded file has been moved
					// or deleted.
					}

				// The downloader always receives OVERWRITE false. The overwrite argument only
				// decides whether the cached-copy check above is skipped. The path is created and
				// stored in the map before the intent reads it back.
				if(NetworkChecks.isAvailable())
					{
					cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
					File cacheFolder = new File(cacheMap.getCacheDirectory());
					cacheFolder.mkdirs();
					cachePath = cacheMap.createPath(fromUri);
					cacheMap.setPath(fromUri, cachePath);

					Intent intent = new Intent(AudioCacheService.this,
							FileDownloader.class);
					intent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev662530.app850641.extra.TO_PATH",
							cacheMap.getPath(fromUri));
					intent.putExtra("com.mivorio.dev662530.app850641.extra.ACCEPT_HEADER",
							"audio/*");
					intent.putExtra("com.mivorio.dev662530.app850641.extra.AUTOPLAY", autoplay);
					intent.putExtra(
							"com.mivorio.dev662530.app850641.extra.AUDIO_CACHE_FILENAME",
							currentFile);
					intent.putExtra("com.mivorio.dev662530.app850641.extra.TIMESTAMP",
							System.currentTimeMillis());
					if(autoplayIntent != null)
						{
						intent.putExtra(
								"com.mivorio.dev662530.app850641.extra.AUTOPLAY_INTENT",
								autoplayIntent);
						}

					intent.putExtra("com.mivorio.dev662530.app850641.extra.OVERWRITE", false);

					ArrayList<String> unacceptableMimeTypes =
							new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra(
							"com.mivorio.dev662530.app850641.extra.UNACCEPTABLE_MIME_TYPES",
							unacceptableMimeTypes);
					startService(intent);
					// The URI becomes pending here. The downloader's later DOWNLOADING broadcast
					// adds it again without effect, and its final reply removes it.
					addPendingDownload(fromUri);
					}
				else
					{
					success = false;
					}
				}
			else
				{
				success = false;
				}
			if(!success)
				{
				finishActiveDownload();
				}
			}

		return success;
		}

	/**
	 * cacheMap is null only after onDestroy. In that case these getters return false, "",
	 * CacheItem.empty() and false.
	 */
	@Override public boolean isCached(String fromUri)
		{
		boolean cached = false;

		if(cacheMap != null)
			{
			cached = cacheMap.isCached(fromUri);
			}

		return cached;
		}

	@Override public String getCachePath(String fromUri)
		{
		String cachePath = "";

		if(cacheMap != null)
			{
			cachePath = cacheMap.getPath(fromUri);
			}

		return cachePath;
		}

	@Override public CacheItem getCacheItem(String fromUri)
		{
		if(cacheMap != null)
			{
			return cacheMap.getItem(fromUri);
			}
		else
			{
			return CacheItem.empty();
			}
		}

	@Override public boolean isTracked(String key)
		{
		boolean itemExists = false;
		if(cacheMap != null)
			{
			itemExists = cacheMap.isTracked(key);
			}
		return itemExists;
		}
	}
