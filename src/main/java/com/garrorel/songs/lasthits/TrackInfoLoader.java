/*
 * Runs one HTTP fetch through PlaylistLoader.fetch, which also fills a PlaylistResult with the
 * response code, then parses the body as JSON. A flag set on the worker thread records whether the
 * outcome counts as a failure, and onPostExecute reads it to pick one of the two callbacks.
 */
package com.garrorel.songs.lasthits;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Fetches a track's info (JSON with summary, details and extra) on a worker thread. On the UI
 * thread the listener gets the info, or null when the host has none (404); onFailure runs when
 * the fetch fails.
 */
final class TrackInfoLoader extends AsyncTask<String, Void, TrackInfo> {

	private final TrackInfoListener listener;
	private final Runnable onFailure;
	private volatile boolean failed;

	TrackInfoLoader(final TrackInfoListener listener, final Runnable onFailure) {
		this.listener = listener;
		this.onFailure = onFailure;
	}

	@Override
	protected TrackInfo doInBackground(final String... urls) {
		final PlaylistResult result = new PlaylistResult();
		try {
			final String body = PlaylistLoader.fetch(urls[0], result);
			if (body != null) {
				final JSONObject json = new JSONObject(body);
				// Fields missing from the JSON become empty strings through optString.
				return new TrackInfo(json.optString("summary"), json.optString("details"), json.optString("extra"));
			}
			// With no body, a 404 means the host has no info and the listener gets null; any other
			// response code counts as a failure.
			failed = result.responseCode != 404;
		} catch (final IOException | JSONException e) {
			failed = true;
		}
		return null;
	}

	@Override
	protected void onPostExecute(final TrackInfo trackInfo) {
		if (failed)
			onFailure.run();
		else
			listener.onTrackInfo(trackInfo);
	}
}
