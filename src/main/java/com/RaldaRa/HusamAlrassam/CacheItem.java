/*
 * Mutable record of one cached file; a new item is READY, with an empty path, zero progress and
 * not downloaded.
 */
package com.RaldaRa.HusamAlrassam;

/** One entry of an AudioCacheMap: where the file goes, how far it got, and whether it is there. **/
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String		path = "";
	public Status		status = Status.READY;
	public int			progress;
	public boolean		downloaded;

	/** An item that is in no map **/
	public static CacheItem empty() {
		return new CacheItem();
	}
}
