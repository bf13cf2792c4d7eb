/*
 * Persists a live cache map on the worker thread. It enters the foreground, looks up the map
 * AudioCacheService holds under the requested name and writes it over that private file. It then
 * broadcasts SAVED or ERROR together with the file name. A name with no registered map yields
 * ERROR and leaves the file untouched.
 */
package com.mivorio.dev662530.app850641;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that file in the
 * app's private files. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
	{
	public AudioCacheSaver()
		{
		super("AudioCacheSaver");
		}

	/**
	 * The foreground notification of the saver and the updater, on AudioCacheService's channel.
	 */
	static void startForegroundNotification(Service service)
		{
		service.startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.build());
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
		// Called before the write, so the service is in the foreground while the file is written.
		startForegroundNotification(this);
		String fileName = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
		String result = "ERROR";
		if(map != null)
			{
			try
				{
				map.write(getFileStreamPath(fileName));
				result = "SAVED";
				}
			catch(IOException ex)
				{
				// A failed write keeps the ERROR result.
				ex.printStackTrace();
				}
			}

		Intent resultIntent = new Intent("com.mivorio.dev662530.app850641.AudioCacheSaver.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.mivorio.dev662530.app850641.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
		}
	}
