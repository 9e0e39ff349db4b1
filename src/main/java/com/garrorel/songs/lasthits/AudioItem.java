/*
 * An immutable value that the list adapter, the play code and the playlist file all read.
 */
package com.garrorel.songs.lasthits;

/**
 * One track of a playlist: a song file or, with track type "stream", a stream's playlist URL.
 */
final class AudioItem {

	/**
	 * The row index when expanded; it is also the PendingIntent request code and part of the track
	 * info URL.
	 */
	final int id;
	final String title;
	final String uri;
	final String description;
	final String trackType;

	AudioItem(final int id, final String title, final String uri, final String description, final String trackType) {
		this.id = id;
		this.title = title;
		this.uri = uri;
		this.description = description;
		this.trackType = trackType;
	}

	boolean isStream() {
		// A null trackType counts as a song, not a stream.
		return "stream".equals(trackType);
	}

	/**
	 * The title, as the list of tracks shows it.
	 */
	@Override
	public String toString() {
		return title;
	}
}
