package com.garrorel.songs.lasthits;

final class ShowTrackRunnable implements Runnable {

	final Audio597016 audio;
	final AudioItem item;

	ShowTrackRunnable(final Audio597016 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		Audio597016.markTrackNotReady(audio);
		Audio597016.removeTrackDialog(audio);
		// Opens dialog 2 with every detail field blank. Unlike TrackInfoCallback, removeTrackDialog
		// runs before the fields are set.
		audio.trackTitle = item.title;
		audio.trackSummary = "";
		audio.trackDetails = "";
		audio.trackExtra = "";
		audio.trackNote = "";
		audio.trackId = item.id;
		Audio597016.buildTrackMessage(audio);
		audio.trackReady = true;
		audio.showDialog(2);
	}
}
