/*
 * Deletes the given paths on a background thread and hands the combined result to a callback on
 * the main thread; the result is true only when every delete succeeded.
 */
package com.mivorio.dev662530.app850641;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then reports on the main thread whether every one was
 * deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
	{
	interface DeleteCallback
		{
		void onComplete(boolean deleted);
		}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback)
		{
		this.callback = callback;
		}

	@Override
	protected Boolean doInBackground(String... paths)
		{
		boolean deleted = true;
		for(String path : paths)
			{
			// The non-short-circuit &= tries every file even after one fails; no paths gives true.
			deleted &= new File(path).delete();
			}
		return deleted;
		}

	@Override
	protected void onPostExecute(Boolean deleted)
		{
		callback.onComplete(deleted);
		}
	}
