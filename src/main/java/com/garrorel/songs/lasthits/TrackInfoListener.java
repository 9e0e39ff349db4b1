/*
 * Callback that TrackInfoLoader invokes once a fetch succeeds or finds nothing.
 */
package com.garrorel.songs.lasthits;

interface TrackInfoListener {

	/**
	 * trackInfo is null when the songs' host has no info for the track.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
