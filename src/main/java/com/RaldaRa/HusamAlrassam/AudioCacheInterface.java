/*
 * Declares what a bound client may ask of the audio cache. It can queue, delete or download an
 * item by URI, set an item's progress, status or flag by key, and read the cache directory or an
 * item's state, path and name. StatusListener is called with a URI and its new status.
 */
package com.RaldaRa.HusamAlrassam;

import android.app.PendingIntent;

/** What AudioCacheService offers to the components that bind to it. **/
public interface AudioCacheInterface {

	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.Status status);
	}

	boolean enqueueDownload(String uri);
	boolean deleteCached(String uri);
	boolean downloadItem(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void setItemProgress(String key, int progress);
	void setItemProgressWithStatus(String key, int progress, CacheItem.Status status);
	void setItemStatus(String key, CacheItem.Status status);
	void setItemFlag(String key, boolean flag);

	String getCacheDirectory();
	CacheItem getItem(String key);
	boolean hasItem(String key);
	boolean isItemCached(String key);
	String getItemPath(String key);
	String getItemName(String key);
}
