/*
 * Holds the in-memory audio cache index, keyed by remote URI, and its binary file format. Every
 * setter creates an entry on first use through itemFor, so any key passed to setStatus,
 * setProgress, setDownloaded or setPath becomes tracked. Readers return defaults (an empty item,
 * NONE or "") for unknown keys. write and read are used by the saver, loader and updater services,
 * and merge folds one map into another.
 */
package com.mivorio.dev662530.app850641;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache index: remote URI to CacheItem. It is used from the main thread and from
 * worker threads, so every access is synchronized and items are handed out as copies.
 * The index file is a version number, a count, then per entry the key, the local path, the
 * cached flag, the state's name and the progress.
 */
public class AudioCacheMap
	{
	interface FileRemovalListener
		{
		void onFileRemoved(String key, String path, boolean success);
		}

	/**
	 * EMPTY has no removal listener, but its setters still add entries like any other map.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	private static final int FILE_VERSION = 1;

	/** The application context, set by AudioCacheService; it locates the cache directory. */
	static Context context;

	/**
	 * setStatus reads statusListener once into a local and calls it outside the lock; volatile
	 * makes a listener set on another thread visible there.
	 */
	volatile AudioCacheApi.AudioCacheListener statusListener;
	volatile FileRemovalListener fileRemovalListener;
	/**
	 * Guarded by this; only copies of its items ever leave the map.
	 */
	private final Map<String, CacheItem> items = new HashMap<>();

	AudioCacheMap(FileRemovalListener fileRemovalListener)
		{
		this.fileRemovalListener = fileRemovalListener;
		}

	synchronized boolean isTracked(String key)
		{
		return items.containsKey(key);
		}

	synchronized boolean isCached(String key)
		{
		CacheItem item = items.get(key);
		return item != null && item.cached;
		}

	synchronized CacheItem getItem(String key)
		{
		CacheItem item = items.get(key);
		// Unknown keys get CacheItem.empty() instead of null, so callers need no null check.
		return item != null ? item.copy() : CacheItem.empty();
		}

	synchronized CacheItem.CacheState getStatus(String key)
		{
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
		}

	/**
	 * The local path of a tracked key. The activities pass an item's own path, which is
	 * returned as it is.
	 */
	synchronized String getPath(String key)
		{
		CacheItem item = items.get(key);
		if(item != null)
			{
			return item.fileName;
			}
		return (key != null && new File(key).isAbsolute()) ? key : "";
		}

	String getCacheDirectory()
		{
		// Reads the static context, so it must be set before the first path is built.
		return new File(context.getExternalFilesDir(null), "audio_cache").getAbsolutePath();
		}

	/**
	 * The same URI always gets the same file, so a file downloaded earlier is found again.
	 */
	String createPath(String key)
		{
		String name;
		try
			{
			// The name is the MD5 of the UTF-8 key. BigInteger(1, digest) reads the digest as a
			// positive number, and %032x keeps the leading zeros, so the name is always 32 hex
			// digits.
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
			name = String.format("%032x", new BigInteger(1, digest));
			}
		catch(NoSuchAlgorithmException ex)
			{
			// Java platforms are required to provide MD5; the checked exception is turned into an
			// unchecked one.
			throw new IllegalStateException(ex);
			}
		String extension = MimeTypeMap.getFileExtensionFromUrl(key);
		if(extension != null && extension.length() > 0)
			{
			name += "." + extension;
			}
		return new File(getCacheDirectory(), name).getAbsolutePath();
		}

	/**
	 * Callers must hold the lock. It inserts a fresh CacheItem for an unknown key, which is how
	 * the setters start tracking a key.
	 */
	private CacheItem itemFor(String key)
		{
		CacheItem item = items.get(key);
		if(item == null)
			{
			item = new CacheItem();
			items.put(key, item);
			}
		return item;
		}

	void setStatus(String key, CacheItem.CacheState status)
		{
		// The lock covers only the update. The listener runs after the lock is released, on the
		// caller's thread, so it may call back into this map or block without holding the lock.
		synchronized(this)
			{
			itemFor(key).state = status;
			}
		AudioCacheApi.AudioCacheListener listener = statusListener;
		if(listener != null)
			{
			listener.onStatusChanged(key, status);
			}
		}

	synchronized void setDownloaded(String key, boolean downloaded)
		{
		itemFor(key).cached = downloaded;
		}

	synchronized void setProgress(String key, int progress)
		{
		itemFor(key).progress = progress;
		}

	synchronized void setPath(String key, String path)
		{
		itemFor(key).fileName = path;
		}

	/**
	 * The deep copy is taken under this map's own lock only.
	 */
	private synchronized Map<String, CacheItem> snapshot()
		{
		Map<String, CacheItem> copy = new HashMap<>();
		for(Map.Entry<String, CacheItem> entry : items.entrySet())
			{
			copy.put(entry.getKey(), entry.getValue().copy());
			}
		return copy;
		}

	/**
	 * Copies every entry of other into this map. On equal keys other's entry wins.
	 */
	void merge(AudioCacheMap other)
		{
		// The snapshot is taken before this map is locked, so merge never holds both maps' locks
		// at once, even when two maps merge each other.
		Map<String, CacheItem> entries = other.snapshot();
		synchronized(this)
			{
			items.putAll(entries);
			}
		}

	/**
	 * Writes the index to a temporary file first, then renames it over the file.
	 */
	synchronized void write(File file) throws IOException
		{
		// Writing to a .tmp sibling and then renaming it leaves the previous index intact if
		// writing fails part way.
		File temp = new File(file.getPath() + ".tmp");
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
		try
			{
			out.writeInt(FILE_VERSION);
			out.writeInt(items.size());
			for(Map.Entry<String, CacheItem> entry : items.entrySet())
				{
				CacheItem item = entry.getValue();
				// writeUTF accepts no null, so the key, fileName and state must all be set on
				// every item before write.
				out.writeUTF(entry.getKey());
				out.writeUTF(item.fileName);
				out.writeBoolean(item.cached);
				// The state is stored by its name, so renaming or removing a CacheState constant
				// makes older files fail in read's valueOf.
				out.writeUTF(item.state.name());
				out.writeInt(item.progress);
				}
			}
		finally
			{
			out.close();
			}
		// If the rename fails, the .tmp file stays and the original file is untouched.
		if(!temp.renameTo(file))
			{
			throw new IOException("Unable to write " + file);
			}
		}

	/**
	 * Reads an index written by write. A file in another format throws IOException or
	 * IllegalArgumentException.
	 */
	static AudioCacheMap read(File file) throws IOException
		{
		// Entries go straight into items without the lock, because the map is not shared until it
		// is returned.
		AudioCacheMap map = new AudioCacheMap(null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try
			{
			// Any version other than FILE_VERSION, which write always stores, is rejected with
			// IOException.
			if(in.readInt() != FILE_VERSION)
				{
				throw new IOException("Unknown cache file format: " + file);
				}
			// A count of 0 or below reads no entries and yields an empty map.
			for(int count = in.readInt(); count > 0; count--)
				{
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.fileName = in.readUTF();
				item.cached = in.readBoolean();
				// An unknown state name makes valueOf throw IllegalArgumentException, which the
				// callers catch alongside IOException.
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.progress = in.readInt();
				map.items.put(key, item);
				}
			}
		finally
			{
			in.close();
			}
		return map;
		}
	}
