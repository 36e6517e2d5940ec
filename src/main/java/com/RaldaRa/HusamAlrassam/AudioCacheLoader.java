/*
 * Loads a saved cache map on the IntentService worker thread, one request at a time, and reports
 * the outcome by local broadcast.
 */
package com.RaldaRa.HusamAlrassam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's private files into a new map, registers it
 * under that name and broadcasts LOADED; FILE_NOT_FOUND or ERROR when it cannot. The start
 * intent's extras, MERGE_AND_DELETE among them, go along with the broadcast.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent == null ) return;

		String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
		// The map starts with no delete listener. It is registered only after a complete read, so
		// a missing or malformed file leaves the registry unchanged.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
		String action = "com.example.audioapp.AudioCacheLoader.broadcast.LOADED";
		try {
			map.read(this, filename);
			AudioCacheService.registerCacheMap(filename, map);
		} catch (FileNotFoundException e) {
			action = "com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			action = "com.example.audioapp.AudioCacheLoader.broadcast.ERROR";
		}
		// putExtras copies every extra of the start intent, so receivers get FILENAME back and can
		// match the reply to their request.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
			new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent)
		);
	}
}
