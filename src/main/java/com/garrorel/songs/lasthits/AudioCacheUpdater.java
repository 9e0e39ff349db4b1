/*
 * The registered map is used when there is one; otherwise the file is loaded, or a fresh map is
 * started if the file is missing. The key is then marked downloaded at the given path and saved
 * with the inherited save and reply.
 */
package com.garrorel.songs.lasthits;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (EXTRA_KEY stored at EXTRA_PATH) in the cache file named by
 * EXTRA_AUDIO_CACHE_FILENAME when that file is no longer the current one, then saves that file.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Other actions are ignored and get no reply.
		if (intent == null || !AudioCacheService.UPDATER_SET_DOWNLOADED.equals(intent.getAction()))
			return;
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		try {
			if (cache == null)
				cache = AudioCacheMap.load(this, filename);
		} catch (final FileNotFoundException e) {
			// A missing file still gets the entry, since saving the new map creates the file.
			cache = new AudioCacheMap(null);
		} catch (final IOException e) {
			e.printStackTrace();
			// On other read errors nothing is recorded and UPDATER_ERROR is sent.
			cache = null;
		}
		if (cache != null) {
			// setPath comes first and may delete a file left at the entry's earlier path.
			cache.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
			cache.setFlag(key, true);
		}
		reply(this, intent, new Intent(cache != null && save(cache, filename) ? AudioCacheService.UPDATER_SAVED
				: AudioCacheService.UPDATER_ERROR));
	}
}
