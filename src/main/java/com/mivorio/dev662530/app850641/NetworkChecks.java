package com.mivorio.dev662530.app850641;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The conditions the audio cache works under.
 */
public final class NetworkChecks
	{
	private NetworkChecks()
		{
		}

	/**
	 * True when the storage that holds the audio cache (AudioCacheMap.getCacheDirectory) is
	 * mounted, so cache files can be written and deleted.
	 */
	public static boolean isAvailable()
		{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		}

	/**
	 * True when a network connection is up, so queued downloads can start.
	 */
	public static boolean isConnected()
		{
		ConnectivityManager connectivityManager = (ConnectivityManager)AudioCacheMap.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
		}
	}
