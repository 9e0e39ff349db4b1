/*
 * Receives track details for an item and shows them in dialog 2 of Audio597016, after removing
 * dialog 3 and clearing the ready flag. A null result still opens the dialog, with an empty
 * summary, details and extra.
 */
package com.garrorel.songs.lasthits;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio597016 audio;
	final AudioItem item;

	TrackInfoCallback(final Audio597016 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio597016.markTrackNotReady(audio);
		audio.trackTitle = item.title;
		if (trackInfo != null) {
			audio.trackSummary = trackInfo.summary;
			audio.trackDetails = trackInfo.details;
			audio.trackExtra = trackInfo.extra;
		} else {
			audio.trackSummary = "";
			audio.trackDetails = "";
			audio.trackExtra = "";
		}
		audio.trackNote = "";
		audio.trackId = item.id;
		Audio597016.buildTrackMessage(audio);
		audio.trackReady = true;
		Audio597016.removeTrackDialog(audio);
		audio.showDialog(2);
	}
}
