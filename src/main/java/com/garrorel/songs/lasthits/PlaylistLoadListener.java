/*
 * Gets PlaylistLoader's outcome on the UI thread: onUrlResolved first, then onLoaded.
 */
package com.garrorel.songs.lasthits;

interface PlaylistLoadListener {

	void onLoaded(PlaylistResult playlistResult);

	void onUrlResolved(String urlResolved, int responseCode);
}
