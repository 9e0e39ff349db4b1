/*
 * AudioCacheService implements this; the activity keeps it from the bound service to check the
 * cache and start downloads.
 */
package com.garrorel.songs.lasthits;

import android.app.PendingIntent;

/**
 * What a bound client calls on the audio cache.
 */
interface CacheCallbacks {

	boolean isCached(String uri);

	String getPath(String uri);

	boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
