/*
 * Holds per-uri cache state for downloaded tracks and reads or writes it as a tab-separated text
 * file. Mutators create an entry on first use through item(), while readers hand out copies or
 * defaults, so no caller holds a live CacheItem. Status changes are reported to an optional
 * callback after the lock is released. Loading adds to the current contents rather than clearing
 * them.
 */
package com.lorririx.goodapp;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache index: a CacheItem for each track uri. Every method locks the map, because the
 * screens' sync tasks, the service's receivers and the saver use it from different threads.
 * The index file holds one line per item: uri, file name, cached flag, status and playback
 * position, separated by tabs.
 */
public class AudioCacheMap {
	public interface MapListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	// Shared empty map; a service replaces it with its own in onCreate
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	volatile MapListener deleteListener;
	// Told of every status change
	volatile CacheSyncHelper.CacheStatusCallback statusCallback;
	/**
	 * Keyed by track uri and guarded by this object's monitor.
	 */
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(MapListener listener) {
		deleteListener = listener;
	}

	// The item for key, added when the key is not tracked yet
	private CacheItem item(String key) {
		// Callers must already hold the lock; every mutator that uses this helper is synchronized
		// for that reason.
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * All four fields are copied, so a change to the result never reaches the stored item.
	 */
	private static CacheItem copy(CacheItem item) {
		CacheItem result = new CacheItem();
		result.cached = item.cached;
		result.fileName = item.fileName;
		result.status = item.status;
		result.progress = item.progress;
		return result;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	// A copy of the item, or an empty item for a key that is not tracked
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// An untracked key yields CacheItem.empty() and does not add an entry.
		return item != null ? copy(item) : CacheItem.empty();
	}

	public void setStatus(String key, CacheItem.Status status) {
		// The entry is created if missing, so setting a status on an unknown uri starts tracking
		// it.
		synchronized (this) {
			item(key).status = status;
		}
		// The callback runs outside the lock, since it broadcasts.
		CacheSyncHelper.CacheStatusCallback callback = statusCallback;
		if (callback != null) {
			callback.onStatusChanged(key, status);
		}
	}

	public synchronized CacheItem.Status getStatus(String key) {
		CacheItem item = items.get(key);
		// Untracked keys report NONE and are not added.
		return item != null ? item.status : CacheItem.Status.NONE;
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		item(key).cached = downloaded;
	}

	public synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	public synchronized void setFileName(String key, String fileName) {
		item(key).fileName = fileName;
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	// The cached file's full path for a tracked uri; any other argument is taken as a stored file name
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		// Example: a tracked uri with file name "1f_a.mp3" gives getDirectory() + "/1f_a.mp3". An
		// untracked argument "b.mp3" gives getDirectory() + "/b.mp3". A null or empty name gives
		// "".
		String name = item != null ? item.fileName : key;
		return name == null || name.length() == 0 ? "" : new File(getDirectory(), name).getPath();
	}

	public String getDirectory() {
		// The path is under external storage, needs no lock and does not check that the folder
		// exists.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.lorririx.goodapp/cache/audio").getPath();
	}

	// The uri's hash keeps two files of the same name at different uris apart.
	public String makeFileName(String uri) {
		// A negative hash is printed as eight unsigned hex digits with no minus sign. Example: a
		// hash of 0x1f3 gives "1f3_" followed by the name guessed from the uri.
		return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
	}

	// Copies the other map's items into this one, replacing items under the same uri
	public void mergeFrom(AudioCacheMap other) {
		// The other map's items are copied under its lock, then stored under this map's lock. Both
		// locks are never held at once, so two maps merging into each other cannot deadlock.
		Map<String, CacheItem> copies = new HashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				copies.put(entry.getKey(), copy(entry.getValue()));
			}
		}
		synchronized (this) {
			items.putAll(copies);
		}
	}

	synchronized void save(File file) throws IOException {
		// The file is overwritten, and the lock is held for the whole write, so the saved lines
		// form one consistent snapshot.
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.cached + "\t" + item.status.name() + "\t" + item.progress + "\n");
			}
		} finally {
			writer.close();
		}
	}

	// A malformed line throws an IOException, or an IllegalArgumentException for a bad status or number.
	synchronized void load(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// A limit of -1 keeps trailing empty fields. Example: "u\t\tfalse\tNONE\t0" splits
				// into 5 fields with an empty file name.
				String[] fields = line.split("\t", -1);
				if (fields.length != 5) {
					throw new IOException("Bad cache index line: " + line);
				}
				CacheItem item = new CacheItem();
				item.fileName = fields[1];
				// Any text other than "true", in any case, gives false; this call never throws.
				item.cached = Boolean.parseBoolean(fields[2]);
				item.status = CacheItem.Status.valueOf(fields[3]);
				item.progress = Integer.parseInt(fields[4]);
				// An existing entry for the uri is replaced. If a later line fails, the lines read
				// before it stay in the map.
				items.put(fields[0], item);
			}
		} finally {
			reader.close();
		}
	}
}
