/*
 * Only one path is deleted per run; a missing file gives false.
 */
package com.garrorel.songs.lasthits;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result back on it.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onDeleted(boolean result);
	}

	private final DeleteCallback callback;

	FileDeleter(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		// Only the first path is used.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		// Called on the UI thread; the callback must not be null.
		callback.onDeleted(result);
	}
}
