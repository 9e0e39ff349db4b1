/*
 * Per-uri CacheItem records are kept in a concurrent map that service threads share, and the first
 * write to a uri creates its entry. Status changes go on to statusListener; a path change deletes
 * the file left at the old path and tells deleteListener. The file holds a count, then per entry
 * the uri, path, downloaded flag and status name. Progress is not stored, so loaded entries start
 * at 0.
 */
package com.garrorel.songs.lasthits;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Song URIs mapped to their cache entries. The saver, loader and updater services write and read
 * it as a private file through save and load.
 */
final class AudioCacheMap {

	/**
	 * Told after setPath has tried to delete a file, with whether the delete succeeded.
	 */
	interface DeleteListener {
		void onDeleted(String uri, String path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Where downloaded songs are stored; AudioCacheService sets it from its cache directory.
	 */
	static String directory = "";

	/**
	 * Volatile, so a listener set on one thread is seen by the others; each use first copies it to
	 * a local, so a listener cleared in between is never called.
	 */
	volatile StatusCallback statusListener;
	volatile DeleteListener deleteListener;

	private final Map<String,CacheItem> items = new ConcurrentHashMap<String,CacheItem>();

	AudioCacheMap(final DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	private CacheItem item(final String uri) {
		// Every setter goes through here, so setting any field of an unknown uri adds a default
		// entry: empty path, not downloaded, READY.
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	boolean hasItem(final String uri) {
		return uri != null && items.containsKey(uri);
	}

	boolean isCached(final String uri) {
		final CacheItem item = uri == null ? null : items.get(uri);
		// Only the downloaded flag counts; the status is not checked.
		return item != null && item.downloaded;
	}

	void setStatus(final String uri, final CacheItem.Status status) {
		item(uri).status = status;
		final StatusCallback listener = statusListener;
		if (listener != null)
			listener.setStatus(uri, status);
	}

	void setFlag(final String uri, final boolean downloaded) {
		item(uri).downloaded = downloaded;
	}

	void setProgress(final String uri, final int progress) {
		item(uri).progress = progress;
	}

	/**
	 * A file left behind under the item's previous path is deleted, and deleteListener told.
	 */
	void setPath(final String uri, final String path) {
		final CacheItem item = item(uri);
		final String oldPath = item.path;
		item.path = path;
		// A new entry has the empty path, so its first setPath deletes nothing, and setting the
		// same path again deletes nothing. From "/a" to "/b" with /a on disk, /a is deleted and
		// the listener gets (uri, "/a", result).
		if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
			final boolean success = new File(oldPath).delete();
			final DeleteListener listener = deleteListener;
			if (listener != null)
				listener.onDeleted(uri, oldPath, success);
		}
	}

	String getPath(final String uri) {
		final CacheItem item = uri == null ? null : items.get(uri);
		return item == null ? "" : item.path;
	}

	String getDirectory() {
		return directory;
	}

	/**
	 * The file a download of uri is written to: the directory and a name made from the uri.
	 */
	String getTempPath(final String uri) {
		return new File(getDirectory(), uri.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
	}

	CacheItem getItemInfo(final String uri) {
		final CacheItem item = uri == null ? null : items.get(uri);
		// Callers get a copy and cannot change the stored entry; an unknown or null uri gives a
		// fresh default item, never null.
		return item == null ? CacheItem.empty() : item.copy();
	}

	/**
	 * The other map's entries are taken over, replacing this map's entries for the same uris.
	 */
	void merge(final AudioCacheMap other) {
		// Entries of other win for the same uri, and the CacheItem objects are shared, not copied.
		items.putAll(other.items);
	}

	void save(final Context context, final String filename) throws IOException {
		final DataOutputStream output = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename,
				Context.MODE_PRIVATE)));
		try {
			// A snapshot keeps the count written equal to the entries written, even if other
			// threads change the map during the save.
			final Map<String,CacheItem> snapshot = new HashMap<String,CacheItem>(items);
			output.writeInt(snapshot.size());
			for (final Map.Entry<String,CacheItem> entry : snapshot.entrySet()) {
				final CacheItem item = entry.getValue();
				output.writeUTF(entry.getKey());
				output.writeUTF(item.path);
				output.writeBoolean(item.downloaded);
				// Status is stored by enum name and read back with valueOf, so renaming a constant
				// makes older files fail to load with IllegalArgumentException.
				output.writeUTF(item.status.name());
			}
		} finally {
			output.close();
		}
	}

	/**
	 * Throws FileNotFoundException when the file does not exist.
	 */
	static AudioCacheMap load(final Context context, final String filename) throws IOException {
		// A loaded map has no delete listener.
		final AudioCacheMap map = new AudioCacheMap(null);
		final DataInputStream input = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			// The count comes first; a file cut short throws EOFException, an IOException.
			for (int count = input.readInt(); count > 0; count--) {
				final CacheItem item = map.item(input.readUTF());
				item.path = input.readUTF();
				item.downloaded = input.readBoolean();
				item.status = CacheItem.Status.valueOf(input.readUTF());
			}
		} finally {
			input.close();
		}
		return map;
	}
}
