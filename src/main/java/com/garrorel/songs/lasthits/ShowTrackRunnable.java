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

		Audio597016.access$5300(audio);
		Audio597016.access$5500(audio);
		// Opens dialog 2 with every detail field blank. Unlike TrackInfoCallback, access$5500 runs
		// before the fields are set.
		audio.trackTitle = item.title;
		audio.trackSummary = "";
		audio.trackDetails = "";
		audio.trackExtra = "";
		audio.trackNote = "";
		audio.trackId = item.id;
		Audio597016.access$5100(audio);
		audio.trackReady = true;
		audio.showDialog(2);
	}
}
