/*
 * Filled on the worker thread and read on the UI thread in onPostExecute; responseCode is an HTTP
 * status or a PlaylistLoader constant.
 */
package com.garrorel.songs.lasthits;

import java.util.ArrayList;
import java.util.List;

/**
 * What PlaylistLoader got for a stream: the URL it ended at, its code and the playlist's entries.
 */
final class PlaylistResult {

	String url;
	int responseCode;
	final List<String> entries = new ArrayList<String>();
}
