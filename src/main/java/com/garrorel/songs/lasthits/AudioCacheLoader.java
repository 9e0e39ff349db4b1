/*
 * Each request runs on the IntentService worker, one at a time, and ends in one of three reply
 * actions: loaded, file not found, or error.
 */
package com.garrorel.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME into a new map and registers it with putCache
 * before replying, since AudioCacheService picks the map up from there. The reply carries
 * the request's extras, EXTRA_MERGE_AND_DELETE among them, back.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService can pass a null intent; no reply is sent then.
		if (intent == null)
			return;
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String action;
		try {
			AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
			action = AudioCacheService.LOADER_LOADED;
		} catch (final FileNotFoundException e) {
			// A missing file is told apart from other read errors and is not logged.
			action = AudioCacheService.LOADER_FILE_NOT_FOUND;
		} catch (final IOException e) {
			e.printStackTrace();
			action = AudioCacheService.LOADER_ERROR;
		}
		AudioCacheSaver.reply(this, intent, new Intent(action));
	}
}
