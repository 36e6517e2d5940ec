/*
 * Saves a registered cache map to its file on the IntentService worker thread, running as a
 * foreground service meanwhile. It reports the outcome by local broadcast carrying the start
 * intent's extras.
 */
package com.RaldaRa.HusamAlrassam;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's private files, then
 * broadcasts SAVED, or ERROR when there is no such map or the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	// Shown while a cache service started with startForegroundService works //
	static Notification foregroundNotification(Context context) {
		// Uses the audio_cache channel with the system download-done icon and no text.
		// AudioCacheUpdater uses it too.
		return new NotificationCompat.Builder(context, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent == null ) return;
		// Called before any work, so a service launched with startForegroundService reaches the
		// foreground promptly.
		startForeground(R.id.audio_cache_notification, foregroundNotification(this));

		String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
		// Only a map registered under this name is written. The file is never read here, so with
		// no registered map nothing is saved.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String action = "com.example.audioapp.AudioCacheSaver.broadcast.ERROR";
		if ( map != null ) {
			try {
				map.write(this, filename);
				action = "com.example.audioapp.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
			new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent)
		);
	}
}
