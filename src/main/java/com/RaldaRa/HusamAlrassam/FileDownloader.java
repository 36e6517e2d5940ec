/*
 * Streams one HTTP resource to a file per intent on the IntentService worker thread. It reports
 * the transfer through local broadcasts that carry the start intent's extras, so receivers can
 * match them to a request. Optional extras set the Accept header and list media types to refuse.
 */
package com.RaldaRa.HusamAlrassam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH. Each step is reported as a local broadcast that carries
 * the start intent's extras: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or, when the service is
 * stopped mid-download, CANCELLED. No partial file is left behind.
 */
public class FileDownloader extends IntentService {

	// Set when the service is stopped; the download loop checks it //
	private volatile boolean		cancelled;

	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastError(Intent startIntent, String message) {
		broadcast(new Intent("com.example.audioapp.FileDownloader.broadcast.ERROR").putExtras(startIntent)
			.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", message));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent == null ) return;
		final String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
		final File file = new File(intent.getStringExtra("com.example.audioapp.extra.TO_PATH"));

		// Sent before connecting, so receivers hear of the request even when the connection then
		// fails.
		broadcast(new Intent("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING").putExtras(intent));

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = intent.getStringExtra("com.example.audioapp.extra.ACCEPT_HEADER");
			if ( accept != null ) connection.setRequestProperty("Accept", accept);

			int code = connection.getResponseCode();
			// Only 2xx proceeds. Returning here happens before the file is opened, and finally
			// still disconnects.
			if ( code < 200 || code > 299 ) {
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable =
				intent.getStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES");
			if ( type != null && unacceptable != null
				&& unacceptable.contains(type.split(";")[0].trim().toLowerCase()) ) {
				broadcastError(intent, "Unacceptable content type " + type + ": " + uri);
				return;
			}

			// -1 when the server sends no length; TOTAL_BYTES then carries -1.
			long total = connection.getContentLengthLong();
			long progress = 0;
			try ( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file) ) {
				byte[] buffer = new byte[8192];
				int count;
				// cancelled is checked before each read, so a stop takes effect once the current
				// read returns. Each read moves at most 8192 bytes, so a 20,000-byte body yields
				// at least three PROGRESS broadcasts, the last with 20000.
				while ( !cancelled && (count = in.read(buffer)) != -1 ) {
					out.write(buffer, 0, count);
					progress += count;
					broadcast(new Intent("com.example.audioapp.FileDownloader.broadcast.PROGRESS").putExtras(intent)
						.putExtra("com.example.audioapp.extra.PROGRESS_BYTES", progress)
						.putExtra("com.example.audioapp.extra.TOTAL_BYTES", total));
				}
			}
			if ( cancelled ) {
				// The streams are closed by this point, so the partial file can be removed.
				file.delete();
				broadcast(new Intent("com.example.audioapp.FileDownloader.broadcast.CANCELLED").putExtras(intent));
			} else {
				broadcast(new Intent("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED").putExtras(intent));
			}
		} catch (IOException e) {
			// Any failure after the file was opened removes what was written; the message is the
			// exception's text.
			file.delete();
			broadcastError(intent, e.toString());
		} finally {
			if ( connection != null ) connection.disconnect();
		}
	}

	@Override
	public void onDestroy() {
		// Set before super.onDestroy, so the worker loop sees it at its next check.
		cancelled = true;
		super.onDestroy();
	}
}
