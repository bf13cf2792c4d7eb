/*
 * Runs on the IntentService worker thread, one request at a time. It resolves the requested name
 * against the app's private files and parses that file with AudioCacheMap.read. It registers the
 * map with AudioCacheService and then sends a local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
package com.mivorio.dev662530.app850641;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache index file from the app's private files and registers the map under the file's
 * name with AudioCacheService before reporting LOADED. Loads run one at a time, in order.
 */
public class AudioCacheLoader extends IntentService
	{
	public AudioCacheLoader()
		{
		super("AudioCacheLoader");
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
		String fileName = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.FILENAME");
		File file = getFileStreamPath(fileName);
		String result;
		// A missing file gets its own FILE_NOT_FOUND result rather than ERROR, and nothing is
		// registered.
		if(!file.exists())
			{
			result = "FILE_NOT_FOUND";
			}
		else
			{
			try
				{
				AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(file));
				result = "LOADED";
				}
			catch(IOException | IllegalArgumentException ex)
				{
				// read throws either exception for a file in another format or a cut-off one, and
				// the map is then left unregistered.
				ex.printStackTrace();
				result = "ERROR";
				}
			}

		Intent resultIntent = new Intent("com.mivorio.dev662530.app850641.AudioCacheLoader.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.mivorio.dev662530.app850641.extra.FILENAME", fileName);
		// The MERGE_AND_DELETE flag is passed back unchanged, false when absent, so the receiver
		// decides what to do with the loaded map.
		resultIntent.putExtra("com.mivorio.dev662530.app850641.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.mivorio.dev662530.app850641.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
		}
	}
