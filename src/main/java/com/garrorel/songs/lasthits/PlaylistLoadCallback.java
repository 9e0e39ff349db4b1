package com.garrorel.songs.lasthits;

/**
 * Hands playlist load results for one item back to audio.
 */
final class PlaylistLoadCallback implements PlaylistLoadListener {

	final Audio597016 audio;
	final AudioItem item;

	PlaylistLoadCallback(final Audio597016 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final PlaylistResult playlistResult) {
		Audio597016.playStream(audio, item, playlistResult);
	}

	@Override
	public final void onUrlResolved(final String urlResolved, final int responseCode) {
		// Only REDIRECTED and RESOLVED store the resolved URL. Every other code leaves
		// playlistUrl unchanged.
		if (responseCode != PlaylistLoader.REDIRECTED && responseCode != PlaylistLoader.RESOLVED) {
			return;
		}
		audio.playlistUrl = urlResolved;
	}
}
