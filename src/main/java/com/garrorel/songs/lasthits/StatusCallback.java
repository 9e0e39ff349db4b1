/*
 * Reports a CacheItem status change for the item keyed by uri.
 */
package com.garrorel.songs.lasthits;

interface StatusCallback {

	void setStatus(String uri, CacheItem.Status status);
}
