/*
 * Cache maps are saved on an IntentService worker. reply() is also here, the shared way the cache
 * helper services broadcast results. onCreate enters the foreground, and onHandleIntent looks up
 * the registered map and replies SAVER_SAVED or SAVER_ERROR. AudioCacheUpdater extends this class
 * to reuse the foreground setup, save and reply.
 */
package com.garrorel.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME to that private file. Started with
 * startForegroundService, so it enters the foreground as soon as it is created.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		this("AudioCacheSaver");
	}

	/**
	 * Lets a subclass name its own worker thread.
	 */
	AudioCacheSaver(final String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null)
			return;
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final AudioCacheMap cache = AudioCacheService.getCache(filename);
		// When no map is registered under the name, nothing is saved and SAVER_ERROR is sent.
		reply(this, intent, new Intent(cache != null && save(cache, filename) ? AudioCacheService.SAVER_SAVED
				: AudioCacheService.SAVER_ERROR));
	}

	/**
	 * An IOException is logged and returned as false, so the caller can report it in the reply.
	 */
	final boolean save(final AudioCacheMap cache, final String filename) {
		try {
			cache.save(this, filename);
			return true;
		} catch (final IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Broadcasts a helper service's reply, which carries the request's extras back.
	 */
	static void reply(final Context context, final Intent request, final Intent reply) {
		// The copied extras, EXTRA_FILENAME for one, tell the receiver which request and file the
		// reply is for.
		reply.putExtras(request);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
	}
}
