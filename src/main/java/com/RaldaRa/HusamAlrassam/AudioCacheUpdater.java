/*
 * Records one finished download in a cache map and saves that map. It prefers the map already
 * registered, so other holders of that map see the change.
 */
package com.RaldaRa.HusamAlrassam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache map of AUDIO_CACHE_FILENAME, the registered
 * map or else the one in that file, and saves it to that file. Broadcasts SAVED, or ERROR when the
 * file cannot be read or written, with the start intent's extras.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent == null ) return;
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));

		String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
		String action = "com.example.audioapp.AudioCacheUpdater.broadcast.SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if ( map == null ) {
				// A map read here is not registered, so only the file receives the change. It has
				// no delete listener to hear about trimmed files.
				map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
				try {
					map.read(this, filename);
				} catch (FileNotFoundException e) {
					// Not saved yet: the file is made below
				}
			}
			// Order matters. The path comes first. Then setDownloaded makes the key newest and
			// trims older files, never this one. Last, the DOWNLOADED status reaches the map's
			// status listener, if there is one.
			map.setPath(key, intent.getStringExtra("com.example.audioapp.extra.PATH"));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			// An IOException from either the read or this write lands in the catch below and
			// yields ERROR.
			map.write(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			action = "com.example.audioapp.AudioCacheUpdater.broadcast.ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
			new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent)
		);
	}
}
