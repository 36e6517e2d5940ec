/*
 * Keeps one current AudioCacheMap of audio items and drives four helper services around it by
 * intent: FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Requests come
 * in as onStartCommand actions or as direct calls through the local binder, and results go out as
 * local broadcasts that carry the item URI and path. Four inner receivers take the helpers' result
 * broadcasts and update the map, the pending set, the download count and the in-flight loading and
 * saving filenames. A static registry of maps keyed by filename lets the separately started loader
 * and saver reach a map by name. The service stays in the foreground with a progress notification
 * while downloads it counts are running, and when the last one ends it saves the current map if
 * lastChangeTime is newer than lastSaveTime.
 */
package com.RaldaRa.HusamAlrassam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheInterface {
	// ================================================================================
	// Constants
	// ================================================================================

	private static final int		cacheMaxBytes = 1024;


	// ================================================================================
	// Variables
	// ================================================================================

	// static variables
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Set in onCreate and used to repost download progress under the same id that startForeground
	 * uses, so the progress updates replace the foreground notification instead of adding a second
	 * one.
	 */
	private NotificationManager		notificationManager;
	/**
	 * Built once and then reused, so content text and progress set for one update stay on the
	 * builder until the next update overwrites them.
	 */
	private NotificationCompat.Builder	notificationBuilder;
	/**
	 * The channel id "audio_cache" must match the channel that onCreate creates on Android O and
	 * later. setOnlyAlertOnce keeps the frequent progress reposts from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if ( notificationBuilder == null ) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(), "audio_cache"
				)
				.setContentTitle( getString(R.string.status_downloading) )
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true) // cannot be dismissed
				.setShowWhen(false); // don't show time
		}
		return notificationBuilder;
	}

	/**
	 * Raised by one for each download that downloadItem starts. Lowered when a downloaded,
	 * cancelled or error result arrives for a download counted as consumed. It is clamped at zero,
	 * and reaching zero saves the changed map and leaves the foreground.
	 */
	private int						activeDownloads;

	/**
	 * The four receivers are created and registered in onCreate and unregistered and nulled in
	 * onDestroy. A null field means "not registered", which is what the onCreate guards test.
	 */
	private FileDownloaderReceiver		downloaderReceiver;
	private AudioCacheSaverReceiver		saverReceiver;
	private AudioCacheLoaderReceiver	loaderReceiver;
	private AudioCacheUpdaterReceiver	updaterReceiver;

	// Set of pending download URIs that are pending downloads
	//   key: String (URI of file being downloaded)
	private Set<String>				pendingDownloads;
	/**
	 * The set is created lazily, and the receivers set it back to null once it empties, so every
	 * reader must null-check it. Adding a URI that is already present leaves a single entry.
	 */
	private void addPendingDownload(String uri) {
		if ( pendingDownloads == null ) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(uri);
	}

	/**
	 * Name under which the current map is registered, saved and loaded. Each download started here
	 * is tagged with it, and FileDownloaderReceiver compares the tag with it to recognise its own
	 * downloads.
	 */
	String							currentFilename = "";
	// Filename being processed //
	private String					loadingFilename;
	/**
	 * Filename whose save is in flight, or "" when none. startSaving refuses a second save with
	 * the same name. The saver receiver only acts on results for this name and clears it on any
	 * outcome.
	 */
	private String					savingFilename;
	/**
	 * A filename to load once the running save ends. Any save outcome loads and clears it.
	 * loadCache and a matching plain load result also clear it.
	 */
	private String					queuedFilename = "";

	/**
	 * Both times are in milliseconds. lastSaveTime is the start time of the last completed save,
	 * not its finish time. Example: a save starts at 1000, an item changes at 1500 and the save
	 * finishes at 2000. lastSaveTime becomes 1000, which is less than 1500, so the map still
	 * counts as changed.
	 */
	private long					lastSaveTime;
	/**
	 * Stamped by every item status change and by every accepted load, so finishing downloads and
	 * merges mark the map as needing a save.
	 */
	private long					lastChangeTime;

	// Keep track of item status //
	private AudioCacheInterface.StatusListener				statusListener;
	/**
	 * Attached to every map that becomes current. Each status change stamps the change time,
	 * rebroadcasts STATUS_CHANGE with the status enum name and the URI, then forwards to
	 * statusListener if one is set.
	 */
	private AudioCacheInterface.StatusListener				itemStatusListener = new AudioCacheInterface.StatusListener()
	{
		@Override
		public final void onStatusChanged(String uri, CacheItem.Status status) {
			// This stamp is what makes hasChangedSinceSave true after any item status change.
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.audioapp.extra.STATUS", status.name());
			intent.putExtra("com.example.audioapp.extra.FILE", uri);
			localBroadcastManager.sendBroadcast(intent);
			if (statusListener != null) statusListener.onStatusChanged(uri, status);
		}
	};

	/**
	 * Set as the deleteListener of maps this service creates or adopts. It turns the map's report
	 * on a file deletion into a DELETED broadcast, or into an ERROR broadcast whose localized
	 * message includes the path.
	 */
	private AudioCacheMap.DeleteListener			mapListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleted(String uri, String path, boolean deleted)
		{
			if ( deleted ) {
				broadcastDeleted(uri, path);
			} else {
				// deleting file failed
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// The class used to manage cache information //
	AudioCacheMap					cacheMap = new AudioCacheMap(cacheMaxBytes, mapListener);

	// ================================================================================
	// Static Methods
	// ================================================================================

	static int getMaxCacheSize() {
		return cacheMaxBytes;
	}

	// ================================================================================
	// Local Methods
	// ================================================================================

	// Increment activeDownloads count, and set us up as a foreground service  //
	private void startDownloadForeground(Notification notification) {
		// Each call counts one download. Calling startForeground again with the same id while
		// already in the foreground only replaces the notification.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Shared by everything in the process. The map is created lazily as a ConcurrentHashMap; a
	 * null map removes the entry, and a null or empty filename is ignored. getCacheMap is the
	 * lookup side.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map) {
		if ( filename == null || filename.length() == 0 ) return;
		if ( caches == null ) caches = new ConcurrentHashMap<>();
		if ( caches != null ) {
			if ( map != null ) caches.put(filename, map);
			else caches.remove(filename);
		}
	}

	/**
	 * Records the flag as a boolean under "notfound_" plus the filename in private preferences
	 * named after the class's simple name; for example "a.cache" gives the key "notfound_a.cache".
	 * apply() writes asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if ( filename == null || filename.length() == 0 ) return;
		SharedPreferences prefs = context.getSharedPreferences(
				AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE
			);
		if ( prefs == null ) return;
		SharedPreferences.Editor editor = prefs.edit();
		if ( editor == null ) return;
		String key = "notfound_" + filename;
		editor.putBoolean(key, true);
		editor.apply();
	}

	// Start the cache saver service //
	private void startSaving(String filename, AudioCacheMap map) {
		// Skips an empty name, a null map, or a save already in flight for the same name. A save
		// for a different name can start while another runs, and savingFilename then tracks only
		// the newest one.
		if ( filename == null || filename.length() == 0
			|| map == null || filename.equals(savingFilename) ) return;

		// Create intent //
		Intent intent = new Intent(this, AudioCacheSaver.class);

		// Register the map under the filename so the saver can find it //
		registerCacheMap(filename, map);

		// Pass the filename to the saver //
		intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
		// Taken before the save starts; the SAVED result's TIMESTAMP extra is read back as
		// lastSaveTime.
		intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());

		// Save filename locally //
		savingFilename = filename;

		// Start it!
		ContextCompat.startForegroundService(this, intent);
	}

	public static AudioCacheMap getCacheMap(String filename) {
		// Returns null for an empty name, and before any map has been registered.
		if ( filename == null || filename.length() == 0 || caches == null ) return null;
		return caches.get(filename);
	}

	// Save the cache if it has changed //
	private void saveCurrentIfChanged() {
		// Saves under currentFilename; while that is "", startSaving returns without doing
		// anything.
		if ( hasChangedSinceSave() ) {
			startSaving(currentFilename, cacheMap);
		}
	}

	// Notify that the given URI exists in the file system already (no need to download) //
	private void broadcastAlreadyInCache(String uri, String path) {
		// Uses the same FROM_URI and TO_PATH extras as the DOWNLOADED broadcast, so listeners can
		// treat both alike.
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
		intent.putExtra("com.example.audioapp.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	private boolean hasChangedSinceSave() {
		// Strictly greater, so a change stamped in the same millisecond as the save start counts
		// as saved.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Every outgoing broadcast is local to the app and carries CATEGORY_DEFAULT. The URI and path
	 * use the same extra names that FileDownloader's broadcasts use.
	 */
	final void broadcastDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
		intent.putExtra("com.example.audioapp.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
		intent.putExtra("com.example.audioapp.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Unlike broadcastErrorMessage, this carries no message and sends an empty FILE extra.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastErrorMessage(String uri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.example.audioapp.extra.FILE", uri);
		localBroadcastManager.sendBroadcast(intent);
	}

	// Save a cache map //
	final void saveCache(String filename) {

		// Always saves the current in-memory map, whatever filename is given, so the map's
		// contents are written under that name.
		startSaving(filename, cacheMap);
	}

	// Load a cache map //
	final void loadCache(String filename) {

		// A second request for a load already in flight is dropped. loadingFilename is set before
		// the service starts, so repeated calls are ignored until a loader result clears it.
		if ( filename == null || filename.length() == 0 || filename.equals(loadingFilename) ) return;

		Intent intent = new Intent(this, AudioCacheLoader.class);

		intent.putExtra("com.example.audioapp.extra.FILENAME", filename);

		loadingFilename = filename;

		// Started as a plain service, unlike the saver and the updater, which are started as
		// foreground services.
		startService(intent);

		if ( filename.equals(queuedFilename) ) queuedFilename = "";
	}

	/**
	 * When the registry has no map for the name, a fresh empty map becomes current, is registered
	 * and starts loading; the loader's LOADED result later calls back here with merge set. When a
	 * map exists, it is adopted with this service's listeners. If merge is set and it is a
	 * different object, the previous current map's entries are merged into it first.
	 */
	final void loadCacheMap(String filename, boolean merge) {
		// If cache is not set up yet, do so //
		AudioCacheMap map = getCacheMap(filename);
		if ( map == null ) {

			// In this branch the previous map is dropped without merging; the delete listener of
			// the new map comes from its constructor.
			cacheMap = new AudioCacheMap(cacheMaxBytes, mapListener);
			cacheMap.statusListener = itemStatusListener;
			registerCacheMap(filename, cacheMap);
			loadCache(filename);
		} else {
			map.deleteListener = mapListener;
			map.statusListener = itemStatusListener;
			if ( merge && cacheMap != null ) {
				if ( map != cacheMap ) map.merge(cacheMap);
			}
			cacheMap = map;
		}
		// Set in both branches, so downloads started after this are tagged with the new name.
		currentFilename = filename;
	}

	/** Returns true if a download is pending **/
	final boolean isPending(String uri) {

		// A null URI or a null set gives false, so callers may pass a null URI.
		return pendingDownloads != null
			&& uri != null
			&& pendingDownloads.contains(uri);
	}

	// ================================================================================
	// Public Methods
	// ================================================================================

	/** Downloads the given item, but does not return the byte[] containing file data **/
	public final boolean enqueueDownload(String uri) {

		// Same as downloadItem with no overwrite, no autoplay and no autoplay intent.
		return downloadItem(uri, false, false, null);
	}

	/** Deletes the cached version of the given item **/
	public final boolean deleteCached(String uri) {

		// Returns true once a cached item with available storage is found, before the asynchronous
		// deletion finishes. The outcome arrives later as a DELETED or ERROR broadcast, and an
		// empty path still returns true.
		if ( cacheMap == null || uri == null || uri.length() == 0 ) return false;

		if ( StorageUtil.isAvailable() && cacheMap.isCached(uri) ) {
			final String path = cacheMap.getPath(uri);
			if ( path != null && path.length() > 0 ) {
				File file = new File(path);
				// delete the file in the background
				if ( file.exists() ) {
					// Captured so that the callback updates the map that held the item rather than
					// whatever cacheMap refers to when the deletion completes.
					final AudioCacheMap map = cacheMap;
					 (new FileDeleteTask( new FileDeleteTask.Listener() {

					 	@Override
					 	public void onComplete(boolean result) {
					 		if ( result ) {
					 			// The map that held the item is updated, even if another map is
					 			// current or the service is gone by the time the deletion completes.
					 			map.setDownloaded(uri, false);
								map.setStatus(uri, CacheItem.Status.READY);
								broadcastDeleted(uri, path);
					 		} else {
					 			broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
					 		}
					 	}
					 } ) ).execute( new String[] { path } );
				} else {
					// The file is already gone, so the map is reset at once and no DELETED
					// broadcast is sent.
					cacheMap.setDownloaded(uri, false);
					cacheMap.setStatus(uri, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	/** Downloads the given item, but does not return the byte[] containing file data **/
	public final boolean downloadItem(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

		// This check runs before the null checks because isPending tolerates a null URI. An
		// already pending URI returns true without starting or counting a second download.
		if ( isPending(uri) ) return true;

		// Enqueue with service if not already downloading
		if ( cacheMap == null || uri == null ||	uri.length() == 0 ) return false;

		// A cached entry whose file still exists is reported as READY and ALREADY_IN_CACHE with no
		// download and no change to the count. If the file is missing, the code falls through and
		// downloads it again.
		if ( !overwrite && cacheMap.isCached(uri) ) {

			String path = cacheMap.getPath(uri);

			File file = new File(path);

			if ( file.exists() ) {
				cacheMap.setStatus(uri, CacheItem.Status.READY); // need to alert listener it is here
				broadcastAlreadyInCache(uri, path);
				return true;
			}
		}

		// With storage unavailable, this returns false and leaves the item's status unchanged.
		if ( StorageUtil.isAvailable() ) {

			// QUEUED is set before the download starts, which broadcasts STATUS_CHANGE and stamps
			// the change time.
			cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

			File cacheDir = new File(cacheMap.getDirectory());
			cacheDir.mkdirs();

			// A fresh target path is created and stored in the map, and the same stored path is
			// passed to the downloader as TO_PATH.
			String path = cacheMap.createPath(uri);
			cacheMap.setPath(uri, path);

			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
			intent.putExtra("com.example.audioapp.extra.TO_PATH", cacheMap.getPath(uri));
			intent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");


			intent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
			// Set this to make FileDownloader notify of completion via FileDownloaderReceiver
			intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
			// Carries the time the download was requested.
			intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
			if ( autoplayIntent != null ) intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoplayIntent);

			intent.putExtra("com.example.audioapp.extra.OVERWRITE", false);

			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra(
					"com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes
				);

			// Enters the foreground before starting the downloader. The content text is cleared so
			// the previous file's name is not shown.
			startDownloadForeground( getNotificationBuilder().setContentText("").build() );

			startService(intent);

			// Marked pending only after the downloader is started, so a repeat downloadItem for
			// this URI returns true early.
			addPendingDownload(uri);

			return true;
		}

		return false;
	}

	/** Sets the given item's progress **/
	public final void setItemProgress(String key, int progress) {

		// These item setters all delegate to the current map and do nothing once onDestroy has
		// cleared it.
		if ( cacheMap != null ) cacheMap.setProgress(key, progress);
	}

	/** Sets the given item's progress and status **/
	public final void setItemProgressWithStatus(
		String key, int progress, CacheItem.Status status
	) {
		if ( cacheMap != null ) cacheMap.setProgressAndStatus(key, progress, status);
	}

	/** Sets the given item's status **/
	public final void setItemStatus(String key, CacheItem.Status status) {

		if ( cacheMap != null ) cacheMap.setStatus(key, status);
	}

	/** Sets the given item's flag **/
	public final void setItemFlag(String key, boolean flag) {

		if ( cacheMap != null ) cacheMap.setDownloaded(key, flag);
	}

	/** Get the cache directory **/
	public final String getCacheDirectory() {

		return cacheMap != null ? cacheMap.getDirectory() : "";
	}

	/** Gets the cached item, if it exists in cache **/
	public final CacheItem getItem(String key) {

		// Returns CacheItem.empty() rather than null when there is no map.
		return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
	}

	/** Returns true if the given key is in cache, regardless of whether it actually is present in the filesystem
	 * @see isItemCached */
	public final boolean hasItem(String key) {

		return cacheMap != null ? cacheMap.hasKey(key) : false;
	}

	/** Returns true if the given key is in cache and present in the filesystem */
	public final boolean isItemCached(String key) {

		return cacheMap != null ? cacheMap.isCached(key) : false;
	}

	/** Get the cached item file name **/
	public final String getItemPath(String key) {

		// Returns "" rather than null when there is no map.
		return cacheMap != null ? cacheMap.getPath(key) : "";
	}
	/** Get the cached item file name **/
	public final String getItemName(String key) {

		return cacheMap != null ? cacheMap.getName(key) : "";
	}

	// ================================================================================
	// Overrides : Service
	// ================================================================================

	/** Returns a binder for local clients */
	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wrapping this service is returned on every bind.
		return new LocalBinder<AudioCacheService>(this);
	}

	/**
	 * Must be assigned in onCreate before any receiver is registered or any broadcast is sent.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Runs in a set order: broadcast manager, then notification channel, then map listeners, then
	 * the four receivers.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only on Android O and later. This one is low importance,
		// hidden on the lock screen, and has no badge, lights or vibration.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			// Create the notification channel
			NotificationChannel chan = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			);
			chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			chan.setShowBadge(false);
			chan.enableLights(false);
			chan.enableVibration(false);
			notificationManager.createNotificationChannel(chan);
		}

		// Keeps a map that was set before onCreate unless it is null or the EMPTY sentinel.
		if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY ) {
			cacheMap = new AudioCacheMap(cacheMaxBytes, mapListener);
		}
		// The initializer's map has only the delete listener, so status reporting is attached
		// here.
		cacheMap.statusListener = itemStatusListener;

		// Each receiver subscribes to the result actions of one helper service.
		if ( downloaderReceiver == null ) {
			IntentFilter filter =
				new IntentFilter(
					"com.example.audioapp.FileDownloader.broadcast.DOWNLOADED"
				);
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if ( downloaderReceiver != null ) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if ( saverReceiver == null ) {
			IntentFilter filter =
				new IntentFilter(
					"com.example.audioapp.AudioCacheSaver.broadcast.SAVED"
				);
			filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver  = new AudioCacheSaverReceiver();
			if ( saverReceiver  != null ) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Cleared on registration, since no save result could have been received before
				// the receiver existed.
				savingFilename = "";
			}
		}

		if ( loaderReceiver == null ) {
			IntentFilter filter =
				new IntentFilter(
					"com.example.audioapp.AudioCacheLoader.broadcast.LOADED"
				);
			filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver  = new AudioCacheLoaderReceiver();
			if ( loaderReceiver  != null ) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// Cleared for the same reason as savingFilename above.
				loadingFilename = "";
			}
		}

		if ( updaterReceiver == null ) {
			IntentFilter filter =
				new IntentFilter(
					"com.example.audioapp.AudioCacheUpdater.broadcast.SAVED"
				);
			filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver =
				new AudioCacheUpdaterReceiver();
			if ( updaterReceiver != null ) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no helper result is applied to the map while it is
		// being torn down.
		if ( downloaderReceiver != null ) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if ( saverReceiver  != null ) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver  = null;
			savingFilename = "";
		}
		if ( loaderReceiver  != null ) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver  = null;
			loadingFilename = "";
		}
		if ( updaterReceiver != null ) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The save is started before cacheMap is cleared. The map stays in the static registry
		// under currentFilename after this service drops it.
		saveCurrentIfChanged();
		if ( cacheMap != null ) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		// Bound callers after this point get the null-map defaults from the public methods.
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind on later binds instead of onBind.
		return true;
	}

	@Override
	public void onLowMemory(){
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Unknown actions fall through all branches without doing anything.
		final String action = intent.getAction();

		if ( action.equals("com.example.audioapp.AudioCache.action.START") ) {
			// Nothing to do in this case
		} else if ( action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE") ) {
			String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

			// With no FILENAME extra, both SAVE_CACHE and LOAD_CACHE fall back to currentFilename.
			if ( (filename == null || filename.length() == 0)
				&& currentFilename != null && currentFilename.length() > 0 ) filename = currentFilename;

			boolean onlyIfChanged = intent.getBooleanExtra(
					"com.example.audioapp.extra.ONLY_IF_CHANGED", false
				);
			// With ONLY_IF_CHANGED set, the save is skipped unless lastChangeTime is newer than
			// lastSaveTime.
			if ( !onlyIfChanged || hasChangedSinceSave() ) saveCache(filename);
		} else if ( action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE") ) {
			String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

			if ( (filename == null || filename.length() == 0)
				&& currentFilename != null && currentFilename.length() > 0 ) filename = currentFilename;

			loadCache(filename);
		} else if ( action.equals("com.example.audioapp.AudioCache.action.SET_ITEM") ) {
			// Nothing to do for this action
		} else if ( action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD") ) {
			// Maps the intent extras onto downloadItem's parameters; OVERWRITE and AUTOPLAY
			// default to false.
			this.downloadItem(
				intent.getStringExtra("com.example.audioapp.extra.FROM_URI")
				, intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false)
				, intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false)
				, intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT")
			);
		} else if ( action.equals("com.example.audioapp.AudioCache.action.DELETE") ) {
			this.deleteCached(intent.getStringExtra("com.example.audioapp.extra.FROM_URI"));
		}
		// The system will not restart the service with a null intent after killing it.
		return Service.START_NOT_STICKY;
	}

	// ================================================================================
	// Inner Class : Receiver
	// ================================================================================

	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Downloads are matched by tag or by URI. A download tagged with currentFilename is
		 * "ours". A download with another tag is still applied when its URI is a key in the
		 * current map.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			// Only act on files in the current AudioCacheService's list //
			String audioCacheMapName = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
			// Example: a download started while currentFilename was "a" carries "a". If the
			// current name is now "b", ourProgress is false and only a key match in the map
			// applies it.
			boolean ourProgress = audioCacheMapName != null && audioCacheMapName.equals(currentFilename);

			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				final String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

				if ( uri != null && uri.length() > 0 ) {

					if ( ourProgress || cacheMap.hasKey(uri) ) {

						final String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

						cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);

						// Track it as a pending download
						addPendingDownload(uri);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
						broadcastIntent.putExtra("com.example.audioapp.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				final String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

				if ( uri != null && uri.length() > 0 ) {

					if ( ourProgress || cacheMap.hasKey(uri) ) {

						final String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

						// The downloaded flag is set before the status, so STATUS_CHANGE listeners
						// see the item as downloaded.
						cacheMap.setDownloaded(uri, true);

						cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

						if ( intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false) ) {
							PendingIntent pi =
								intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
							if ( pi != null ) {
								// A cancelled PendingIntent is ignored, and the download is still
								// reported.
								try { pi.send(); } catch (PendingIntent.CanceledException ce) {}
							}
						}

						// Computed before the URI is removed, because isPending reads the same
						// set.
						boolean consumed = ourProgress || isPending(uri);
						if ( pendingDownloads != null ) {
							pendingDownloads.remove(uri);
							if ( pendingDownloads.isEmpty() ) pendingDownloads = null;
						}

						broadcastDownloaded(uri, path);

						// When the last counted download ends, the map is saved if changed and the
						// notification is removed. The status updates above have stamped
						// lastChangeTime, so the save normally runs.
						if ( consumed ) {
							activeDownloads--;
							if ( activeDownloads <= 0 ) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}

					// Downloads tagged with another cache file are forwarded to AudioCacheUpdater
					// so that file's map records them. This happens even when the URI also matched
					// the current map. The return exits onReceive when any needed value is
					// missing.
					if ( !ourProgress ) {

						String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

						if ( audioCacheMapName == null || audioCacheMapName.isEmpty() || uri == null || uri.isEmpty() ||
							path == null || path.isEmpty() ) return;

						// Let the AudioCacheService that owns file know that it is downloaded //
						Intent updaterIntent = new Intent(
								"com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
								AudioCacheService.this.getApplicationContext(),
								AudioCacheUpdater.class
							);

						// Transfer all of the extras //
						if ( intent != null ) updaterIntent.putExtras(intent.getExtras());

						// Add/override certain key extras //
						updaterIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", audioCacheMapName);
						// These three extras override any copied extras with the same names.
						updaterIntent.putExtra("com.example.audioapp.extra.KEY", uri);
						updaterIntent.putExtra("com.example.audioapp.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			} else if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {

				final String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

				if ( uri != null && uri.length() > 0 ) {

					if ( ourProgress || cacheMap.hasKey(uri) ) {

						long progress = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES",    0);

						// Show only the file name part of the target path
						String fileName = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
						// Keeps only the text after the last '/', or after the last '\\' when
						// there is no '/'. Example: "/x/cache/a.mp3" becomes "a.mp3".
						if ( fileName == null ) fileName = "";
						else {
							int slash = fileName.lastIndexOf('/');
							if ( slash < 0 ) slash = fileName.lastIndexOf('\\');
							if ( slash >=0 ) fileName = fileName.substring(slash+1);
						}
						Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)total, (int)progress, false)
							.build();
						// Posted with the foreground id, so it updates the single download
						// notification.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {

				final String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

				if ( uri != null && uri.length() > 0 ) {

					if ( ourProgress || cacheMap.hasKey(uri) ) {

						// A cancel only changes status here; the outside sees it through the
						// STATUS_CHANGE broadcast.
						cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);

						boolean consumed = ourProgress || isPending(uri);
						if ( pendingDownloads != null ) {
							pendingDownloads.remove(uri);
							if ( pendingDownloads.isEmpty() ) pendingDownloads = null;
						}

						if ( consumed ) {
							activeDownloads--;
							if ( activeDownloads <= 0 ) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {

				final String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

				if ( uri != null && uri.length() > 0 ) {

					if ( ourProgress || cacheMap.hasKey(uri) ) {

						// The ERROR status is set before the error broadcast. When the downloader
						// supplied a message, the broadcast carries it without a FILE extra;
						// otherwise broadcastError sends an empty FILE.
						cacheMap.setStatus(uri, CacheItem.Status.ERROR);

						String message = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
						if ( message != null && message.length() > 0 ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", message);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						} else {
							broadcastError();
						}

						boolean consumed = ourProgress || isPending(uri);
						if ( pendingDownloads != null ) {
							pendingDownloads.remove(uri);
							if ( pendingDownloads.isEmpty() ) pendingDownloads = null;
						}

						if ( consumed ) {
							activeDownloads--;
							if ( activeDownloads <= 0 ) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}

					}
				}
			}
		}
	}

	/**
	 * Results for any name other than savingFilename are ignored. Every accepted outcome clears
	 * savingFilename and then starts a queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if ( filename != null && filename.equals(savingFilename) ) {
					// The save's start time, so changes made while it ran still count as unsaved
					lastSaveTime = intent.getLongExtra("com.example.audioapp.extra.TIMESTAMP", 0);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					savingFilename = "";
					if ( queuedFilename != null && queuedFilename.length() > 0 ) {
						// loadCache already clears queuedFilename when the names match; it is
						// cleared again here regardless.
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if ( filename != null && filename.equals(savingFilename) ) {
					broadcastCancelled(filename);
					savingFilename = "";
					if ( queuedFilename != null && queuedFilename.length() > 0 ) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if ( filename != null && filename.equals(savingFilename) ) {
					// The outgoing ERROR carries no filename.
					broadcastError();
					savingFilename = "";
					if ( queuedFilename != null && queuedFilename.length() > 0 ) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Loads come in two kinds. A merge-and-delete load folds another cache file into the current
	 * map and removes that file. A plain load is applied only for the current filename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if ( filename != null && filename.length() > 0 ) {
					// The merge is skipped when the file is the current one or has no registered
					// map. This branch never touches loadingFilename.
					if ( intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false) ) {
						// Load passed map, merge with primary AudioCacheMap, then delete /////
						if ( filename != null && filename.length() > 0 && !filename.equals(currentFilename) ) {
							// Find cache //
							AudioCacheMap map = getCacheMap(filename);
							if ( map != null ) {
								if ( map != null ) {
									map.deleteListener = mapListener;
									map.statusListener = itemStatusListener;
									// The current map's entries are merged into the loaded map,
									// which then replaces it and is registered under
									// currentFilename, not under the merged file's name.
									if ( map != cacheMap && cacheMap != null ) {
										map.merge(cacheMap);
									}
									cacheMap = map;
									registerCacheMap(currentFilename, cacheMap);
								}
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File file = AudioCacheService.this.getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if ( file.exists() ) {
									// Delete the merged map's file in the background
									 ( new FileDeleteTask( new FileDeleteTask.Listener() {
									 	// The outcome of deleting the merged file is ignored.
									 	@Override
									 	public void onComplete(boolean result) {
									 	}
									 } ) ).execute( new String[] { path } );
								}

								// Flags the merged file in preferences after its data has been
								// folded in.
								markNotFound(AudioCacheService.this, filename);

								// Remove from caches map //
								if ( filename != null && filename.length() > 0 && caches != null ) {
									caches.remove(filename);
								}

								// Let everyone know that it is loaded //
								lastChangeTime = System.currentTimeMillis();
								// The change stamp just above makes the merged map count as
								// unsaved, so the next save writes it under currentFilename.
								broadcastLoaded(filename);
							}
						}
					} else {
						// A plain load is accepted only for the current filename; another file's
						// load stays in the registry. Merging keeps entries that were added to the
						// in-memory map while the file was loading.
						if ( filename.equals(currentFilename) ) {
							// If the registry entry is a different object from cacheMap, the
							// current entries are merged into it and it becomes current; if it is
							// the same object, nothing is merged.
							loadCacheMap(filename, true);
							if ( filename.equals(queuedFilename) ) queuedFilename = "";
							// Let everyone know that it is loaded //
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						} else if ( filename.equals(loadingFilename) ) loadingFilename = "";
					}
				}
			} else if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if ( filename != null && filename.equals(loadingFilename) ) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				// For a merge-and-delete request, a missing file is only flagged in preferences;
				// no error is broadcast and loadingFilename is kept.
				if ( intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false) ) {
					markNotFound(AudioCacheService.this, filename);
				} else if ( filename != null && filename.equals(loadingFilename) ) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				// Errors from merge-and-delete loads are dropped silently.
				if ( !intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)
						&& filename != null && filename.equals(loadingFilename) ) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Receives the results of AudioCacheUpdater, which updates another cache file's map. Only
	 * downloads still pending here affect the count, and the current map is never changed.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

				final String uri = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if ( uri == null || uri.length() <= 0 ) return;

				String path = intent.getStringExtra("com.example.audioapp.extra.PATH");

				if ( intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false) ) {
					PendingIntent pi =
						intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
					if ( pi != null ) {
						try { pi.send(); } catch (PendingIntent.CanceledException ce) {}
					}
				}

				// Consumed only when the URI is still pending; an updater result for an unknown
				// URI leaves the count untouched.
				boolean consumed = isPending(uri);
				if ( consumed ) {
					if ( pendingDownloads != null ) {
						pendingDownloads.remove(uri);
						if ( pendingDownloads.isEmpty() ) pendingDownloads = null;
					}
				}

				// Sent for every updater SAVED result that has a key, whether or not it was
				// pending.
				broadcastDownloaded(uri, path);

				if ( consumed ) {
					activeDownloads--;
					if ( activeDownloads <= 0 ) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

				// Cancel and error results from the updater only settle the pending set and the
				// count; no broadcast is sent.
				final String uri = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if ( uri == null || uri.length() <= 0 ) return;

				boolean consumed = isPending(uri);
				if ( consumed ) {
					if ( pendingDownloads != null ) {
						pendingDownloads.remove(uri);
						if ( pendingDownloads.isEmpty() ) pendingDownloads = null;
					}
				}

				if ( consumed ) {
					activeDownloads--;
					if ( activeDownloads <= 0 ) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

				final String uri = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if ( uri == null || uri.length() <= 0 ) return;

				// Same settling as the cancel branch above: the pending entry is removed and the
				// count lowered.
				boolean consumed = isPending(uri);
				if ( consumed ) {
					if ( pendingDownloads != null ) {
						pendingDownloads.remove(uri);
						if ( pendingDownloads.isEmpty() ) pendingDownloads = null;
					}
				}

				if ( consumed ) {
					activeDownloads--;
					if ( activeDownloads <= 0 ) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
}
