/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using the
 * Audio597016 instance as the context.
 */
package com.garrorel.songs.lasthits;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

	final Audio597016 audio;

	UnableToGetTrackInfoRunnable(final Audio597016 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
