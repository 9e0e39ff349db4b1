/*
 * Immutable holder of a track's summary, details and extra texts, as TrackInfoLoader parses them.
 */
package com.garrorel.songs.lasthits;

final class TrackInfo {

	final String summary;
	final String details;
	final String extra;

	TrackInfo(final String summary, final String details, final String extra) {
		this.summary = summary;
		this.details = details;
		this.extra = extra;
	}
}
