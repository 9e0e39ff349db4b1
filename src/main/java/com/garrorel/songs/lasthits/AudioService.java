/*
 * A started service with one MediaPlayer, made on the first play request and reused. Each
 * ACTION_PLAY resets it, sets the intent's data as the source and prepares asynchronously, and the
 * prepared listener starts playback. The static volatile playlist lets the manager's callbacks on
 * other threads set it; binding is not supported.
 */
package com.garrorel.songs.lasthits;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player: plays the file or URL in the data of the intent it is started with, and keeps the
 * playlist that the playlist manager hands it.
 */
public class AudioService extends Service {

	static final String ACTION_PLAY = "com.garrorel.songs.lasthits.AudioService.action.PLAY";

	static volatile Playlist playlist;

	MediaPlayer player;

	static void onPlaylistLoaded(final Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(final Playlist expanded) {
		playlist = expanded;
	}

	static Intent createPlayIntent(final Context context, final String source) {
		// The source travels as the intent's data, so file paths and URLs both work and
		// getDataString reads it back.
		return new Intent(ACTION_PLAY, Uri.parse(source), context, AudioService.class);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			if (player == null) {
				player = new MediaPlayer();
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(final MediaPlayer mediaPlayer) {
						mediaPlayer.start();
					}
				});
			}
			// setDataSource works only on an idle player, so reset comes first; this also stops a
			// track that is playing.
			player.reset();
			try {
				player.setDataSource(intent.getDataString());
				// prepareAsync returns at once; start runs in onPrepared.
				player.prepareAsync();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// The service is not restarted after being killed, so it never gets a null restart intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null)
			player.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
