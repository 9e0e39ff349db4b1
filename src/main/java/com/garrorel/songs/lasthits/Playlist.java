/*
 * A Playlist is an immutable value, made by two mutable builders. PlaylistFile reads and writes
 * the private-file form, and PlaylistExpander builds tracks from parallel string arrays. Both have
 * a volatile state that another thread can set to CANCELLED; their loops check it before each
 * track and return early, keeping the tracks so far. The constructor copies the builder's list
 * into an unmodifiable one, so later builder changes do not reach it.
 */
package com.garrorel.songs.lasthits;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, name, the four strings it carries along, and its tracks. It is made by a
 * PlaylistExpander from the playlist's string arrays, and saved and read back as a PlaylistFile.
 */
final class Playlist {

	final String playlistId;
	final String name;
	final String settings;
	final String metadata;
	final String options;
	final String extras;
	final List<AudioItem> items;

	Playlist(final PlaylistFile file, final Context context) {
		// Takes the file's fields as they are, so a read stopped by a cancel gives a playlist with
		// only the tracks read so far.
		this(file.playlistId, file.name, file.settings, file.metadata, file.options, file.extras, file.items);
	}

	private Playlist(final String playlistId, final String name, final String settings, final String metadata,
			final String options, final String extras, final List<AudioItem> items) {
		this.playlistId = playlistId;
		this.name = name;
		this.settings = settings;
		this.metadata = metadata;
		this.options = options;
		this.extras = extras;
		this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
	}

	/**
	 * A playlist as stored in a private file. A read checks its state between rows and stops once
	 * another thread sets it to CANCELLED.
	 */
	static final class PlaylistFile {

		enum FileState {
			IDLE, READING, WRITING, DONE, ERROR, CANCELLED
		}

		volatile FileState state = FileState.IDLE;
		/** When the file read was last written, in milliseconds since the epoch. */
		long lastModified;
		private String playlistId;
		private String name;
		private String settings;
		private String metadata;
		private String options;
		private String extras;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		PlaylistFile() {
		}

		PlaylistFile(final Playlist playlist) {
			playlistId = playlist.playlistId;
			name = playlist.name;
			settings = playlist.settings;
			metadata = playlist.metadata;
			options = playlist.options;
			extras = playlist.extras;
			items.addAll(playlist.items);
		}

		boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when the file does not exist.
		 */
		void read(final Context context, final String filename) throws IOException {
			// A cancel that came before the read began is kept.
			if (state == FileState.IDLE)
				state = FileState.READING;
			// For a missing file lastModified is 0, and openFileInput then throws
			// FileNotFoundException.
			lastModified = context.getFileStreamPath(filename).lastModified();
			final DataInputStream input = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			try {
				// The fields are read in the order write puts them; the two must change together.
				playlistId = input.readUTF();
				name = input.readUTF();
				settings = input.readUTF();
				metadata = input.readUTF();
				options = input.readUTF();
				extras = input.readUTF();
				for (int count = input.readInt(); count > 0; count--) {
					// Checked before each track; a cancelled read returns with the stream closed
					// by finally.
					if (isCancelled())
						return;
					items.add(new AudioItem(input.readInt(), input.readUTF(), input.readUTF(), input.readUTF(),
							input.readUTF()));
				}
				// Only READING becomes DONE, so a cancel that comes after the last track stays
				// CANCELLED.
				if (state == FileState.READING)
					state = FileState.DONE;
			} finally {
				input.close();
			}
		}

		/**
		 * writeUTF throws NullPointerException on null, so every header field must be set, as
		 * after a read or when copied from a Playlist. The caller owns and closes output.
		 */
		void write(final DataOutputStream output) throws IOException {
			output.writeUTF(playlistId);
			output.writeUTF(name);
			output.writeUTF(settings);
			output.writeUTF(metadata);
			output.writeUTF(options);
			output.writeUTF(extras);
			// The count goes before the tracks, as read expects.
			output.writeInt(items.size());
			for (final AudioItem item : items) {
				output.writeInt(item.id);
				output.writeUTF(item.title);
				output.writeUTF(item.uri);
				output.writeUTF(item.description);
				output.writeUTF(item.trackType);
			}
		}
	}

	/**
	 * Makes a playlist from the rows of the four string arrays, with the source playlist's id,
	 * name, settings, metadata, options and extras. cancel() from another thread stops it between
	 * rows.
	 */
	static final class PlaylistExpander {

		enum ExpanderState {
			PENDING, EXPANDING, DONE, CANCELLED
		}

		volatile ExpanderState state = ExpanderState.PENDING;
		/**
		 * The four strings start empty, so build and a later write get non-null values unless a
		 * caller sets null.
		 */
		String settings = "";
		String metadata = "";
		String options = "";
		String extras = "";
		private final String playlistId;
		private final String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		PlaylistExpander(final String playlistId, final String name) {
			this.playlistId = playlistId;
			this.name = name;
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		/**
		 * Row i of the arrays becomes the track with id i.
		 */
		PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
				final String[] trackTypes) {
			// A cancel that came before the expansion began is kept.
			if (state == ExpanderState.PENDING)
				state = ExpanderState.EXPANDING;
			// The loop runs over files.length, so the other arrays must be at least as long or
			// indexing throws. Three files give tracks with ids 0, 1 and 2.
			for (int i = 0; i < files.length; i++) {
				if (isCancelled())
					return this;
				items.add(new AudioItem(i, titles[i], files[i], descriptions[i], trackTypes[i]));
			}
			// As in read, only EXPANDING becomes DONE, so a late cancel is kept.
			if (state == ExpanderState.EXPANDING)
				state = ExpanderState.DONE;
			return this;
		}

		/**
		 * Valid without expand, which gives a playlist with no tracks.
		 */
		Playlist build() {
			return new Playlist(playlistId, name, settings, metadata, options, extras, items);
		}
	}
}
