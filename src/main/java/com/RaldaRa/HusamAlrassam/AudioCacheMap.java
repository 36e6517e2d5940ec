/*
 * Tracks cached audio files by URI in insertion order, so iteration runs from the least recently
 * downloaded to the newest. Whenever a download pushes the total size past maxBytes, the oldest
 * files are removed from disk. Any setter creates an item on first mention. Status changes go to
 * statusListener and trim results go to deleteListener. The whole map can be written to a private
 * text file and read back in the same order.
 */
package com.RaldaRa.HusamAlrassam;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items, keyed by URI, oldest download first. When downloaded files add up to more than
 * maxBytes, the oldest are deleted. The map is saved as text in the app's private files, one item a
 * line: URI, path, status, progress and downloaded flag, separated by tabs.
 */
public class AudioCacheMap {
	// ================================================================================
	// Interface
	// ================================================================================

	public interface DeleteListener {
		void onDeleted(String uri, String path, boolean deleted);
	}

	// ================================================================================
	// Variables
	// ================================================================================

	public static final AudioCacheMap		EMPTY = new AudioCacheMap(0, null);

	AudioCacheInterface.StatusListener		statusListener;
	DeleteListener							deleteListener;

	private final int						maxBytes;
	/**
	 * Insertion order is the age order that trim walks, oldest first.
	 */
	private final Map<String, CacheItem>	items = new LinkedHashMap<>();

	public AudioCacheMap(int maxBytes, DeleteListener deleteListener) {
		this.maxBytes = maxBytes;
		this.deleteListener = deleteListener;
	}

	// Get the item, adding it if it is new //
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if ( item == null ) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	// Delete the oldest downloaded files, never keep's, until the downloaded files fit in maxBytes //
	private void trim(String keep) {
		long total = 0;
		for ( CacheItem item : items.values() ) {
			if ( item.downloaded ) total += new File(item.path).length();
		}
		// Iterates over a snapshot, so a listener that adds items during the loop does not disturb
		// it. Example: A is 4 bytes, B is 5 and C is 3, downloaded in that order, with maxBytes 8.
		// The total is 12, so A is deleted, the total drops to 8 and the loop stops, keeping B and
		// C.
		for ( Map.Entry<String, CacheItem> entry : new ArrayList<>(items.entrySet()) ) {
			if ( total <= maxBytes ) break;
			CacheItem item = entry.getValue();
			if ( !item.downloaded || entry.getKey().equals(keep) ) continue;
			File file = new File(item.path);
			long length = file.length();
			// A file that is already gone also counts as deleted. Only a file that exists and will
			// not delete keeps the item downloaded and its bytes in the total.
			boolean deleted = file.delete() || !file.exists();
			if ( deleted ) {
				total -= length;
				item.downloaded = false;
				// A trimmed item falls back to READY and keeps its path, so it can be downloaded
				// again to the same place.
				setStatus(entry.getKey(), CacheItem.Status.READY);
			}
			if ( deleteListener != null ) deleteListener.onDeleted(entry.getKey(), item.path, deleted);
		}
	}

	// ================================================================================
	// Public Methods
	// ================================================================================

	/** Adds the other map's items that this one lacks **/
	public synchronized void merge(AudioCacheMap other) {
		// New keys are appended after this map's own, so trim treats them as newer. The same
		// CacheItem objects are shared, not copied, so later changes through either map show in
		// both. On a duplicate key, this map's entry wins.
		synchronized ( other ) {
			for ( Map.Entry<String, CacheItem> entry : other.items.entrySet() ) {
				if ( !items.containsKey(entry.getKey()) ) items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public synchronized boolean hasKey(String uri) {
		return items.containsKey(uri);
	}

	public synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.downloaded;
	}

	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// A missing URI gets a new blank item on each call, and it is not stored, so changes to it
		// are lost.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized String getPath(String uri) {
		return getItem(uri).path;
	}

	public synchronized void setPath(String uri, String path) {
		item(uri).path = path;
	}

	/** A file in the cache directory named after the URI's last path segment **/
	public String createPath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		// A URI with no last segment, such as a bare host, falls back to its hash code in hex.
		// URIs that end in the same segment get the same path.
		if ( name == null || name.length() == 0 ) name = Integer.toHexString(uri.hashCode());
		return new File(getDirectory(), name).getPath();
	}

	/** The cache directory on external storage **/
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
	}

	/** The file name part of the item's path **/
	public String getName(String uri) {
		return new File(getPath(uri)).getName();
	}

	public synchronized void setStatus(String uri, CacheItem.Status status) {
		item(uri).status = status;
		if ( statusListener != null ) statusListener.onStatusChanged(uri, status);
	}

	/** Marking an item downloaded makes it the newest, then older files go while over the limit **/
	public synchronized void setDownloaded(String uri, boolean downloaded) {
		CacheItem item = item(uri);
		item.downloaded = downloaded;
		if ( downloaded ) {
			// put on an existing key keeps its old position, so the key is removed first to move
			// it to the end as newest. trim then spares it because it is passed as keep.
			items.remove(uri);
			items.put(uri, item);
			trim(uri);
		}
	}

	public synchronized void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	// ================================================================================
	// File
	// ================================================================================

	/** Writes the map to filename in the app's private files **/
	public synchronized void write(Context context, String filename) throws IOException {
		// MODE_PRIVATE replaces any earlier file. Lines follow map order, so a later read restores
		// the same oldest-first order.
		try ( Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8") ) {
			for ( Map.Entry<String, CacheItem> entry : items.entrySet() ) {
				CacheItem item = entry.getValue();
				out.write(entry.getKey() + "\t" + item.path + "\t" + item.status.name() + "\t"
					+ item.progress + "\t" + item.downloaded + "\n");
			}
		}
	}

	/** Reads the items saved in filename in the app's private files; FileNotFoundException if none **/
	public synchronized void read(Context context, String filename) throws IOException {
		try ( BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8")) ) {
			String line;
			while ( (line = in.readLine()) != null ) {
				// The -1 limit keeps trailing empty fields, so an item with an empty path still
				// splits into five.
				String[] fields = line.split("\t", -1);
				if ( fields.length != 5 ) throw new IOException("Not a cache map line: " + line);
				// Lines add to what the map already holds: a URI already present keeps its
				// position and takes the file's fields. If a later line is bad, the lines before
				// it stay applied.
				CacheItem item = item(fields[0]);
				item.path = fields[1];
				try {
					// NumberFormatException is an IllegalArgumentException, so one catch covers
					// both an unknown status name and a bad progress number.
					item.status = CacheItem.Status.valueOf(fields[2]);
					item.progress = Integer.parseInt(fields[3]);
				} catch (IllegalArgumentException e) {
					throw new IOException("Not a cache map line: " + line, e);
				}
				item.downloaded = Boolean.parseBoolean(fields[4]);
			}
		}
	}
}
