/*
 * Runs file deletion off the main thread and reports one combined result to the listener on the
 * main thread.
 */
package com.RaldaRa.HusamAlrassam;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background, then tells the listener whether all of them were deleted. **/
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface Listener {
		void onComplete(boolean result);
	}

	private final Listener listener;

	public FileDeleteTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean allDeleted = true;
		for ( String path : paths ) {
			// A path that no longer exists fails to delete and makes the result false; a call with
			// no paths returns true.
			if ( !new File(path).delete() ) allDeleted = false;
		}
		return allDeleted;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if ( listener != null ) listener.onComplete(result);
	}
}
