/*
 * A plain mutable record that AudioCacheMap owns; getItemInfo gives callers copies.
 */
package com.garrorel.songs.lasthits;

/**
 * One entry of an AudioCacheMap: where the song is stored, whether it is downloaded, and how far.
 */
final class CacheItem {

	enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	/**
	 * Starts empty, so the first setPath on a new entry deletes nothing.
	 */
	String path = "";
	boolean downloaded;
	int progress;
	Status status = Status.READY;

	static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		final CacheItem item = new CacheItem();
		item.path = path;
		item.downloaded = downloaded;
		item.progress = progress;
		item.status = status;
		return item;
	}
}
