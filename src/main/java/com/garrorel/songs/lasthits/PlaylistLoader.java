/*
 * doInBackground builds a PlaylistResult from fetch and the body's lines, and on IOException sets
 * UNREACHABLE. onPostExecute calls the listener in a fixed order. The negative codes cannot clash
 * with HTTP statuses, so responseCode is an HTTP status for a non-200 answer and one of the
 * constants otherwise.
 */
package com.garrorel.songs.lasthits;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a stream's M3U playlist on a worker thread: one URL a line, lines starting with # are
 * skipped. On the UI thread the listener learns the URL the request ended at with a code, then
 * the result.
 */
final class PlaylistLoader extends AsyncTask<String, Void, PlaylistResult> {

	/** Answered at the URL asked for. */
	static final int RESOLVED = -1;
	/** No answer: the host could not be reached. */
	static final int UNREACHABLE = -2;
	/** Answered after following redirects to another URL. */
	static final int REDIRECTED = -3;

	private final PlaylistLoadListener listener;

	PlaylistLoader(final PlaylistLoadListener listener) {
		this.listener = listener;
	}

	/**
	 * The body of a GET of url as text, or null when the host answers with another status than
	 * 200; result, when given, gets the URL the request ended at and the code.
	 */
	static String fetch(final String url, final PlaylistResult result) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			final int code = connection.getResponseCode();
			if (result != null) {
				result.url = connection.getURL().toString();
				result.responseCode = code != HttpURLConnection.HTTP_OK ? code
						: url.equals(result.url) ? RESOLVED : REDIRECTED;
			}
			if (code != HttpURLConnection.HTTP_OK)
				return null;
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			try (InputStream input = connection.getInputStream()) {
				for (int count; (count = input.read(buffer)) > 0;)
					body.write(buffer, 0, count);
			}
			// Decoded as UTF-8, whatever charset the server names.
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	@Override
	protected PlaylistResult doInBackground(final String... urls) {
		final PlaylistResult result = new PlaylistResult();
		// Set before fetching, so a request that fails before any answer still reports the URL
		// asked for.
		result.url = urls[0];
		try {
			final String body = fetch(urls[0], result);
			if (body != null) {
				// Splitting on "\r?\n" handles CRLF. The "#" test is made on the untrimmed line,
				// so " #x" is kept as the entry "#x".
				for (final String line : body.split("\r?\n")) {
					if (line.trim().length() > 0 && !line.startsWith("#"))
						result.entries.add(line.trim());
				}
			}
		} catch (final IOException e) {
			// This also replaces a code already set, for example when reading the body fails after
			// a 200; entries stay empty, since parsing runs only on a complete body.
			result.responseCode = UNREACHABLE;
		}
		return result;
	}

	@Override
	protected void onPostExecute(final PlaylistResult result) {
		listener.onUrlResolved(result.url, result.responseCode);
		listener.onLoaded(result);
	}
}
