/*
 * Each request runs on the IntentService worker. It broadcasts DOWNLOADING, opens an HTTP
 * connection with the requested Accept header, and refuses a non-200 status or an unacceptable
 * content type. It then copies the body into the target file and broadcasts progress after each
 * chunk. It ends in DOWNLOADED, or on any IOException deletes the partial file and sends
 * DOWNLOADER_ERROR with the message.
 */
package com.garrorel.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH. Every reply carries the request's extras back, so
 * AudioCacheService can tell which request and which cache file it belongs to.
 */
public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null)
			return;
		final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		final File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		AudioCacheSaver.reply(this, intent, new Intent(AudioCacheService.DOWNLOADER_DOWNLOADING));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
			final int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " for " + uri);
			final String type = connection.getContentType();
			final ArrayList<String> unacceptable = intent
					.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
			// The type is compared without parameters and in lower case: "Audio/MPEG; charset=x"
			// becomes "audio/mpeg", so the list must hold lower-case types.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
				throw new IOException(type + " refused for " + uri);
			// The content length is -1 when the server does not send it, so total can be -1 in the
			// progress replies.
			final long total = connection.getContentLength();
			long progress = 0;
			final byte[] buffer = new byte[65536];
			try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
				// read returns -1 at the end of the body, which ends the loop.
				for (int count; (count = input.read(buffer)) > 0;) {
					output.write(buffer, 0, count);
					progress += count;
					// One broadcast for each chunk of up to 64 KiB: a 200 KiB body gives at least
					// four, with progress reaching 204800.
					final Intent reply = new Intent(AudioCacheService.DOWNLOADER_PROGRESS);
					reply.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progress);
					reply.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
					AudioCacheSaver.reply(this, intent, reply);
				}
			}
			AudioCacheSaver.reply(this, intent, new Intent(AudioCacheService.DOWNLOADER_DOWNLOADED));
		} catch (final IOException e) {
			// Also runs when the file was never created; delete then just returns false.
			file.delete();
			final Intent reply = new Intent(AudioCacheService.DOWNLOADER_ERROR);
			reply.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
			AudioCacheSaver.reply(this, intent, reply);
		} finally {
			// Runs on success and on failure alike.
			if (connection != null)
				connection.disconnect();
		}
	}
}
