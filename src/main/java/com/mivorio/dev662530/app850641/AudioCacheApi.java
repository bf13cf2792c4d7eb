/*
 * Declares what the activities call on the bound audio cache service. It covers tracking items by
 * key and setting their progress, status and downloaded flag. It also covers starting, cancelling
 * and deleting downloads, reading cached paths and copies of items, and the listener that hears
 * every status change.
 */
package com.mivorio.dev662530.app850641;

import android.app.PendingIntent;

/**
 * The bound interface of AudioCacheService. The activities reach the cache index through it once
 * they hold the service from its ServiceBinder.
 */
public interface AudioCacheApi
	{
	/**
	 * Told of every status change of a cache item, on the thread that made the change.
	 */
	interface AudioCacheListener
		{
		void onStatusChanged(String key, CacheItem.CacheState status);
		}

	void setCurrentFile(String filename);

	void mergeCacheFile(String filename);

	void setProgress(String key, int progress);

	void setStatus(String key, CacheItem.CacheState status);

	void setDownloaded(String key, boolean downloaded);

	boolean download(String fromUri);

	boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String fromUri);

	boolean deleteFromCache(String fromUri);

	boolean isCached(String fromUri);

	boolean isTracked(String key);

	String getCachePath(String fromUri);

	CacheItem getCacheItem(String fromUri);
	}
