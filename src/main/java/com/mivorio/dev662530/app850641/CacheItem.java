/*
 * Holds one cache entry's download state, completion flag, local file path and position as plain
 * public fields; empty gives an entry that tracks nothing, and copy gives a field-by-field
 * duplicate.
 */
package com.mivorio.dev662530.app850641;

/**
 * One entry of the audio cache index, keyed by the remote URI of the track.
 */
public class CacheItem
	{
	public enum CacheState
		{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
		}

	public CacheState state = CacheState.NONE;
	/** The download completed and the file should be at fileName. */
	public boolean cached;
	/** Absolute path of the local audio file. */
	public String fileName = "";
	/** Playback or resume position of the track. */
	public int progress;

	/**
	 * A new item that tracks nothing, for callers that must never get null.
	 */
	public static CacheItem empty()
		{
		return new CacheItem();
		}

	CacheItem copy()
		{
		// Every field is copied one by one; changes to the copy's fields do not touch this item.
		CacheItem item = new CacheItem();
		item.state = state;
		item.cached = cached;
		item.fileName = fileName;
		item.progress = progress;
		return item;
		}
	}
