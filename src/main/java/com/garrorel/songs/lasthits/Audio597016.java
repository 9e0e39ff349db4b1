/*
 * The activity lists a playlist's tracks, gets that playlist from the playlist manager service,
 * and plays tracks from a stream, from the audio cache or after a download. onCreate registers a
 * local receiver for the manager's three playlist broadcasts, binds to AudioCacheService, and then
 * asks the manager to load the saved playlist. A not-loaded reply starts an expansion from string
 * arrays, and a loaded or expanded reply refills the list. A long press shows dialog 3 while track
 * info is fetched, and the static helpers let the callback and runnable classes update the track
 * fields and dialogs. onDestroy undoes the registration and binding, and cancels a load that is
 * still running.
 */
package com.garrorel.songs.lasthits;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The main screen: header art above the playlist's tracks. A tap plays a track, a long press
 * shows its info.
 */
public class Audio597016 extends Activity {

	/**
	 * Private file name of the saved playlist: it is loaded at start and written after an
	 * expansion.
	 */
	static final String PLAYLIST_FILE = "playlist";

	/**
	 * Cache file the bound service is switched to, and the cache whose getTempPath names a new
	 * download's file.
	 */
	static final String CACHE_FILE = "audio_cache";

	/** The URL the last stream's playlist was resolved to. */
	String playlistUrl;

	/*
	 * Dialog 2 (track info) shows these fields; dialog 3 shows while they are fetched.
	 */
	String trackTitle;
	String trackSummary;
	String trackDetails;
	String trackExtra;
	String trackNote;
	int trackId;
	/**
	 * Dialog 2 shows trackMessage only while this is true.
	 */
	boolean trackReady;
	/**
	 * Built by buildTrackMessage from the four track fields.
	 */
	private String trackMessage;

	/**
	 * Null until the cache service connects and again after it disconnects; play reads it.
	 */
	private CacheCallbacks cacheCallbacks;

	/**
	 * Backs the list; each AudioItem's toString gives the text of its row.
	 */
	private ArrayAdapter<AudioItem> tracks;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			@SuppressWarnings("unchecked")
			final AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
			// The service is switched to CACHE_FILE before it is stored, so play only ever sees a
			// service that is already on that file.
			service.setCurrentFile(CACHE_FILE, false);
			cacheCallbacks = service;
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheCallbacks = null;
		}
	};

	/**
	 * A playlist that was not loaded is expanded from the string arrays and saved; a loaded or
	 * expanded one is listed.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (Audio597016_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				// The last playlist is first set to one with no tracks, since no expand runs on
				// this expander. The manager then expands the arrays and saves them to
				// PLAYLIST_FILE, and its expanded broadcast comes back to the else branch.
				Audio597016_PlaylistManager.setLastPlaylist(new Playlist.PlaylistExpander("songs",
						getString(R.string.app_name)).build());
				final Intent expand = new Intent(Audio597016_PlaylistManager.ACTION_EXPAND, null, context,
						Audio597016_PlaylistManager.class);
				expand.putExtra(Audio597016_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.titles);
				expand.putExtra(Audio597016_PlaylistManager.EXTRA_FILES_RES_ID, R.array.files);
				expand.putExtra(Audio597016_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.descriptions);
				expand.putExtra(Audio597016_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
				expand.putExtra(Audio597016_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
				expand.putExtra(Audio597016_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
				startService(expand);
			} else {
				// Cleared first, so a second loaded or expanded broadcast does not list the tracks
				// twice.
				tracks.clear();
				tracks.addAll(Audio597016_PlaylistManager.getLastPlaylist().items);
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// isOnline reads this static context, so it must be set before showTrack can run.
		NetworkUtils.context = getApplicationContext();
		tracks = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1);
		final ListView list = findViewById(R.id.tracks);
		list.setAdapter(tracks);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				play(tracks.getItem(position));
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				showTrack(tracks.getItem(position));
				return true;
			}
		});
		final IntentFilter filter = new IntentFilter(Audio597016_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio597016_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio597016_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		// An intent matches only if all its categories are in the filter, so broadcasts carrying
		// CATEGORY_DEFAULT would be missed without this.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load starts, so the first reply cannot arrive unheard.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// BIND_AUTO_CREATE creates the service if needed; cacheCallbacks is set later, in
		// onServiceConnected.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		startService(Audio597016_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		// A running load is cancelled so that its reply does not come after the receiver is gone.
		if (Audio597016_PlaylistManager.isLoading(this))
			startService(new Intent(Audio597016_PlaylistManager.ACTION_CANCEL, null, this,
					Audio597016_PlaylistManager.class));
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * A stream's playlist is loaded first. A cached song plays its file; any other is downloaded,
	 * and AudioService plays the file once it is in.
	 */
	final void play(final AudioItem item) {
		// A stream's M3U playlist is fetched off the main thread and handed to
		// PlaylistLoadCallback.
		if (item.isStream()) {
			new PlaylistLoader(new PlaylistLoadCallback(this, item)).execute(item.uri);
		} else if (cacheCallbacks.isCached(item.uri)) {
			startService(AudioService.createPlayIntent(this, cacheCallbacks.getPath(item.uri)));
		} else {
			// The play intent points at the temp path that the download of the same uri writes to.
			// The request code item.id keeps each track's PendingIntent apart, and
			// FLAG_UPDATE_CURRENT refreshes an existing one for the same track. The download is
			// asked for with no overwrite and with autoplay.
			final Intent play = AudioService.createPlayIntent(this,
					AudioCacheService.getCache(CACHE_FILE).getTempPath(item.uri));
			cacheCallbacks.download(item.uri, false, true, PendingIntent.getService(this, item.id, play,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
	}

	final void showTrack(final AudioItem item) {
		// Dialog 3 is shown in both cases, before the info is fetched or shown.
		showDialog(3);
		// Online, the info URL is R.string.track_info_url formatted with item.id; offline,
		// ShowTrackRunnable gets the item straight away.
		if (NetworkUtils.isOnline())
			new TrackInfoLoader(new TrackInfoCallback(this, item), new UnableToGetTrackInfoRunnable(this))
					.execute(getString(R.string.track_info_url, item.id));
		else
			runOnUiThread(new ShowTrackRunnable(this, item));
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// While not ready, the message is null, so the dialog shows only the title and the OK
		// button.
		if (id == 2)
			return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage(trackReady ? trackMessage : null)
					.setPositiveButton(android.R.string.ok, null).create();
		if (id == 3)
			return new AlertDialog.Builder(this).setMessage(R.string.fetching_track_info).create();
		return super.onCreateDialog(id);
	}

	/**
	 * Plays the first entry of a stream's playlist, or tells the user that it has none.
	 */
	static void playStream(final Audio597016 audio, final AudioItem item, final PlaylistResult playlistResult) {
		// Only the first entry is played: entries [a, b] play a.
		if (playlistResult.entries.isEmpty())
			Toast.makeText(audio, audio.getString(R.string.stream_unavailable, item.title), Toast.LENGTH_LONG).show();
		else
			audio.startService(AudioService.createPlayIntent(audio, playlistResult.entries.get(0)));
	}

	/**
	 * Joins the track fields that were just set into dialog 2's message.
	 */
	static void buildTrackMessage(final Audio597016 audio) {
		final StringBuilder message = new StringBuilder();
		for (final String part : new String[] { audio.trackSummary, audio.trackDetails, audio.trackExtra, audio.trackNote }) {
			// Null and empty fields are skipped, and "\n\n" goes only between kept parts: "A", "",
			// null, "B" gives "A\n\nB".
			if (part != null && part.length() > 0)
				message.append(message.length() > 0 ? "\n\n" : "").append(part);
		}
		audio.trackMessage = message.toString();
	}

	/**
	 * The track fields are about to be replaced: dialog 2 is not to show them until ready.
	 */
	static void markTrackNotReady(final Audio597016 audio) {
		audio.trackReady = false;
	}

	/**
	 * Drops the old dialog 2, so that the next showDialog(2) builds it from the new fields.
	 */
	static void removeTrackDialog(final Audio597016 audio) {
		audio.removeDialog(2);
	}
}
