/*
 * Runs playlist loading, expansion and saving on the single worker thread of an IntentService, one
 * queued intent at a time. Each step records its progress as a PlaylistStatus, both in a field and
 * in private SharedPreferences, so the static isLoading-style checks can read it from any context.
 * Each step ends with a local broadcast carrying that status. LOAD reads a file and stores the
 * result in the static lastPlaylist; EXPAND and SAVE read lastPlaylist, so a successful load must
 * come before them. CANCEL is caught in onStartCommand on the main thread, which sets volatile
 * flags that the worker checks.
 */
package com.garrorel.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.garrorel.songs.lasthits.Playlist.PlaylistExpander;
import com.garrorel.songs.lasthits.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio597016_PlaylistManager extends IntentService {

	/*
	 * Action Intents
	 */

	static final String ACTION_LOAD = "com.garrorel.songs.lasthits.Audio597016.PlaylistManager.action.LOAD";

	/**
	 * Expects four string-array resource ids as extras, plus an optional filename and
	 * save-after-expanding flag.
	 */
	public static final String ACTION_EXPAND = "com.garrorel.songs.lasthits.Audio597016.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE = "com.garrorel.songs.lasthits.Audio597016.PlaylistManager.action.SAVE";

	/**
	 * Takes effect in onStartCommand, before queuing, so it can reach an intent that is still
	 * running.
	 */
	public static final String ACTION_CANCEL = "com.garrorel.songs.lasthits.Audio597016.PlaylistManager.action.CANCEL";

	/*
	 * Broadcast Intents
	 */

	static final String BROADCAST_PLAYLIST_LOADED = "com.garrorel.songs.lasthits.Audio597016.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Sent when loading ends without a playlist and without a cancel; EXTRA_STATUS names the
	 * reason.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garrorel.songs.lasthits.Audio597016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.garrorel.songs.lasthits.Audio597016.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.garrorel.songs.lasthits.Audio597016.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Sent by broadcastError for every failure or cancel, with the current status name and, where
	 * known, the filename or source playlist id.
	 */
	public static final String BROADCAST_ERROR = "com.garrorel.songs.lasthits.Audio597016.PlaylistManager.broadcast.ERROR";

	/*
	 * Extras
	 */

	static final String EXTRA_FILENAME = "com.garrorel.songs.lasthits.PlaylistManager.extra.FILENAME";

	/**
	 * A long value; zero or less skips the age check, and a missing extra means one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.garrorel.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * A missing resource id extra defaults to 0.
	 */
	static final String EXTRA_TITLES_RES_ID = "com.garrorel.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_FILES_RES_ID = "com.garrorel.songs.lasthits.PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garrorel.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = "com.garrorel.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Ignored when EXTRA_FILENAME is the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garrorel.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_PLAYLIST_ID = "com.garrorel.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID";

	static final String EXTRA_STATUS = "com.garrorel.songs.lasthits.PlaylistManager.extra.STATUS";

	/*
	 * Local Storage (stored in SharedPreferences programmatically using
	 * Context.MODE_PRIVATE)
	 */

	private static final String STATUS = "STATUS";

	/**
	 * These fields are volatile because onDestroy and onStartCommand use them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the file being read or written, so a cancel can set its state to CANCELLED.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	/**
	 * Holds the latest expander, so a cancel or onDestroy can stop it mid-expansion.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by a CANCEL intent. Nothing here resets it, so every LOAD or EXPAND handled later
	 * by the same instance takes the cancelled path.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio597016_PlaylistManager() {
		// IntentService gives this name to its worker thread.
		super("Audio597016_PlaylistManager");
	}

	public static String getPrefix() {
		return "com.garrorel.songs.lasthits.Audio597016.PlaylistManager.";
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio597016_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);// 0 disables the age check
		return intent;
	}

	/**
	 * A cancelled read returns null without changing status; one ending in ERROR state sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			PlaylistStatus status;
			try {
				final long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				// A cancelled read changes no status here; onHandleIntent detects the cancel
				// afterwards and reports CANCELLED_LOADING.
				if (!playlistFile.isCancelled() && playlistFile.state != PlaylistFile.FileState.ERROR) {
					final long ageMillis = now - playlistFile.lastModified;
					// The time is taken before the read. Example: with one day as the limit, a
					// file modified 30 hours earlier is over the limit and becomes STALE. A
					// lastModified in the future gives a negative age and is also STALE.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = new Playlist(playlistFile, this);
					setStatus(PlaylistStatus.FRESH);
					// The service is told of the playlist before onHandleIntent broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				} else if (!playlistFile.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			} catch (final FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, apart from other read errors.
				status = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the catch blocks, since the try block always returns.
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = context.getSharedPreferences("com.garrorel.songs.lasthits.Audio597016.PlaylistManager",
				Context.MODE_PRIVATE);
		if (pref != null && pref.contains(STATUS))
			status = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * The field is updated first because broadcastError reads it. commit writes synchronously, so
	 * the preference is stored before the next step runs.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences pref = getSharedPreferences("com.garrorel.songs.lasthits.Audio597016.PlaylistManager",
				Context.MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(STATUS, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Shared across intents: LOAD and EXPAND replace it on success, and EXPAND and SAVE read it.
	 */
	private static Playlist lastPlaylist;

	static void setLastPlaylist(final Playlist playlist) {
		lastPlaylist = playlist;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * During SAVING the file is left alone, so a write in progress can finish. Otherwise an active
	 * read or write is flagged CANCELLED. The expander is cancelled only while it is pending or
	 * expanding.
	 */
	@Override
	public void onDestroy() {
		// interrupt file access
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.state == PlaylistFile.FileState.READING || playlistFile.state == PlaylistFile.FileState.WRITING))
			playlistFile.state = PlaylistFile.FileState.CANCELLED;
		// interrupt expander
		if (playlistExpander != null
				&& (playlistExpander.state == PlaylistExpander.ExpanderState.PENDING || playlistExpander.state == PlaylistExpander.ExpanderState.EXPANDING))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			Intent broadcastIntent;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoading reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day. createLoadIntent always passes 0, which disables the age
				// check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// Null and empty names fail before any file access. broadcastError reads the
				// status, so setStatus must run first.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Any cancel seen here overrides the load result, including a cancel flagged on an
				// expander left from an earlier EXPAND.
				if (cancelled
						|| ((playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander
								.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status sent here is NOT_FOUND, STALE or ERROR_LOADING.
				if (playlist == null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// lastPlaylist changes only on success, so a failed load keeps the previous
					// playlist for later EXPAND or SAVE intents.
					lastPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Works from whatever the last successful load or expansion stored; with none, it
				// fails at once.
				final Playlist sourcePlaylist = lastPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String sourcePlaylistId = sourcePlaylist.playlistId;

				// A missing id gives 0, which getStringArray cannot resolve, so it throws
				// Resources.NotFoundException.
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				Playlist playlist = null;
				final String[] titles;
				final String[] descriptions;
				final String[] files;
				final String[] trackTypes;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// A single-pass block: each break skips to the checks below with playlist still
				// null, which ends in ERROR_EXPANDING.
				do {
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}

					if (sourcePlaylist == null)
						break;
					Resources resources = getResources();
					if (resources == null)
						break;
					playlist = null;
					playlistExpander = new PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.name);
					if (playlistExpander == null)
						break;
					files = resources.getStringArray(filesResId);
					titles = resources.getStringArray(titlesResId);
					descriptions = resources.getStringArray(descriptionsResId);
					trackTypes = resources.getStringArray(trackTypeResId);
					// The new playlist takes its settings, metadata, options and extras from the
					// source before expanding.
					playlistExpander.settings = sourcePlaylist.settings;
					playlistExpander.metadata = sourcePlaylist.metadata;
					playlistExpander.options = sourcePlaylist.options;
					playlistExpander.extras = sourcePlaylist.extras;
					// expand
					playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
				} while (false);

				// A cancel during expand() is checked before the result, so a cancelled expansion
				// is never reported as EXPANDED.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}

				if (playlist != null)
					setStatus(PlaylistStatus.EXPANDED);
				else
					setStatus(PlaylistStatus.ERROR_EXPANDING);

				if (playlist == null) {
					broadcastError(null, sourcePlaylistId);
				} else {
					// AudioService receives the source playlist. lastPlaylist then becomes the
					// expanded one, so a later SAVE writes the expanded list.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs in the same worker call, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If no playlist was loaded or expanded, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = lastPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Writes through a buffered stream to a private app file, replacing any file with that name.
	 * Any failure, including a null playlist or a null or empty name, ends in ERROR_SAVING and an
	 * error broadcast; only success returns early.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			DataOutputStream output = null;
			if (playlistFile == null)
				return;
			try {
				playlistFile.state = PlaylistFile.FileState.WRITING;
				try {
					output = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					playlistFile.write(output);
					playlistFile.state = PlaylistFile.FileState.DONE;
				} catch (final IOException e) {
					// The file state is marked ERROR before rethrowing; the outer catch then logs
					// the exception.
					playlistFile.state = PlaylistFile.FileState.ERROR;
					throw e;
				} finally {
					// flush runs before close, and close still runs if flush throws; an
					// IOException from either reaches the outer catch.
					if (output != null) {
						try {
							output.flush();
						} finally {
							output.close();
						}
					}
				}

				// Reached only after the write and the close both succeed.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends the current status field, so callers must set the final status before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = PlaylistFile.FileState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
