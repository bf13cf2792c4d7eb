/*
 * Records a finished download in a named cache file. It uses the map AudioCacheService holds under
 * that name, otherwise the map read from disk, otherwise a new empty one. It sets the key's path,
 * downloaded flag and DOWNLOADED state, writes the file back and broadcasts SAVED or ERROR.
 */
package com.mivorio.dev662530.app850641;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a download as done in a cache file that is not AudioCacheService's current one, and
 * saves that file. The result broadcast carries all the start intent's extras. It is started as
 * a foreground service.
 */
public class AudioCacheUpdater extends IntentService
	{
	public AudioCacheUpdater()
		{
		super("AudioCacheUpdater");
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
		AudioCacheSaver.startForegroundNotification(this);
		String fileName = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.KEY");
		File file = getFileStreamPath(fileName);
		String result = "ERROR";
		try
			{
			AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
			if(map == null)
				{
				// A missing file starts from an empty map, so the first completed download creates
				// the file.
				map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
				}
			map.setPath(key, intent.getStringExtra("com.mivorio.dev662530.app850641.extra.PATH"));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.write(file);
			result = "SAVED";
			}
		catch(IOException | IllegalArgumentException ex)
			{
			ex.printStackTrace();
			}

		Intent resultIntent = new Intent("com.mivorio.dev662530.app850641.AudioCacheUpdater.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every extra gives the receiver the key, path and file name the request carried.
		resultIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
		}
	}
