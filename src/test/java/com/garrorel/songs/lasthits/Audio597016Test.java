/*
 * Robolectric tests that drive the Audio597016 activity end to end, each after Host.run has let
 * the main looper, started services and background fetches from the local songs server settle.
 * They cover the first-start list, tapping a song or a stream, the long-press info dialog with
 * info, without it, offline and with the server down, and how AspectRatioImageView sizes a 2:1
 * drawable.
 */
package com.garrorel.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio597016Test {

	private Host host;
	private Audio597016 audio;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Created before the activity, so the activity's bind to AudioCacheService gets the binder
		// Host registers and its HTTP requests reach the local server.
		host = new Host();
		audio = Robolectric.setupActivity(Audio597016.class);
		host.run();
		list = audio.findViewById(R.id.tracks);
	}

	@After
	public void tearDown() {
		host.close();
	}

	private DataSource playing() {
		// Asserts that playback started before reading the source, so a player that was given a
		// source but never started fails here.
		assertTrue(host.service(AudioService.class).player.isPlaying());
		return shadowOf(host.service(AudioService.class).player).getDataSource();
	}

	private String trackDialog(final int position) throws Exception {
		// Calls the long-click listener directly with no view; the position doubles as the row id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		// Lets the info fetch finish and its dialog appear before the latest dialog is read.
		host.run();
		final ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// When the track has no info the message is empty, leaving just the title and the
		// separator.
		return dialog.getTitle() + ": " + dialog.getMessage();
	}

	@Test
	public void firstStartListsThePlaylistsTitles() {
		final String[] titles = new String[list.getCount()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = list.getItemAtPosition(i).toString();
		assertEquals(Arrays.asList(audio.getResources().getStringArray(R.array.titles)), Arrays.asList(titles));
		// The first start also leaves the playlist file in app storage.
		assertTrue(audio.getFileStreamPath(Audio597016.PLAYLIST_FILE).exists());
	}

	@Test
	public void tappedSongPlaysOnceDownloaded() throws Exception {
		// Row 1 is a song, so the tap queues its download before playing.
		list.performItemClick(null, 1, 1);
		host.run();
		// The cache maps the song's URL to a local path; the player's source must be that file,
		// not the URL.
		final String path = AudioCacheService.getCache(Audio597016.CACHE_FILE)
				.getPath("http://songs.example.invalid/songs/harbour_road.mp3");
		assertTrue(new File(path).exists());
		assertEquals(DataSource.toDataSource(path), playing());
	}

	@Test
	public void tappedStreamPlaysItsFirstEntry() throws Exception {
		list.performItemClick(null, 3, 3);
		host.run();
		// Tapping a stream row makes its playlist URL current, and the player gets the first entry
		// read from that playlist, not the playlist URL itself.
		assertEquals("http://songs.example.invalid/streams/radio.m3u", audio.playlistUrl);
		assertEquals(DataSource.toDataSource("http://songs.example.invalid/live/radio.mp3"), playing());
	}

	@Test
	public void longPressShowsTheTracksInfo() throws Exception {
		// Row 0 has all three info texts, which the message joins with blank lines.
		assertEquals("Morning Light: A slow start to the day\n\nPiano and strings, 3:12\n\nRecorded at home",
				trackDialog(0));
		// The host has no info for this track.
		assertEquals("Quiet Engine: ", trackDialog(2));
		// Offline there is nothing to fetch: the dialog shows the title alone.
		shadowOf((ConnectivityManager) audio.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("Harbour Road: ", trackDialog(1));
		// Restores a connected Wi-Fi network so the next long press tries to fetch again.
		shadowOf((ConnectivityManager) audio.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		// Stopping the local server makes the fetch fail while the network is up, so onFailure
		// shows the unable_to_get_track_info toast instead of a dialog.
		host.songs.stop(0);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		host.run();
		assertEquals(audio.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void headerArtKeepsItsAspectRatio() {
		final ShapeDrawable art = new ShapeDrawable();
		// A 200x100 drawable, so every result keeps the width twice the height: with 400 exactly
		// wide and at most 300 high, the scales are 2 and 3, the smaller 2 wins, giving 400x200.
		art.setIntrinsicWidth(200);
		art.setIntrinsicHeight(100);
		// Both dominant: the smaller scale keeps both sides inside the space.
		assertEquals("400x200", measure(art, "width|height", 1.0f, 400, 300, "@id/main"));
		// Width dominant: the width stays, the height follows.
		assertEquals("300x150", measure(art, "width", 1.0f, 300, 1000, "@id/main"));
		// An ancestor 500 wide caps the width at half of it.
		assertEquals("250x125", measure(art, "width|height", 0.5f, 400, 300, "@id/main"));
		// A target that is no ancestor caps nothing, up to the window's root.
		assertEquals("400x200", measure(art, "width|height", 0.5f, 400, 300, "@id/tracks"));
	}

	private String measure(final ShapeDrawable art, final String dominant, final float widthRatio, final int width,
			final int height, final String target) {
		// Builds the attributes the view reads from XML: which side dominates, the share of the
		// target view's width it may take, and the target view's id.
		final AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.dominantMeasurement, dominant)
				.addAttribute(R.attr.widthRatio, String.valueOf(widthRatio)).addAttribute(R.attr.targetView, target)
				.build();
		final AspectRatioImageView view = new AspectRatioImageView(audio, attrs);
		view.setImageDrawable(art);
		final FrameLayout ancestor = new FrameLayout(audio);
		ancestor.setId(R.id.main);
		ancestor.addView(view);
		// This 500 width is the one the 0.5 ratio halves to 250 in the third case.
		audio.addContentView(ancestor, new FrameLayout.LayoutParams(500, 500));
		// Width is exact and height only a maximum, so the view may choose a smaller height to
		// keep the ratio.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}
}
