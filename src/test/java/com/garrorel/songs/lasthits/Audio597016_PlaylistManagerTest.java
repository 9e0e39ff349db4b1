/*
 * Robolectric tests of Audio597016_PlaylistManager's load, expand, save and cancel actions. Each
 * intent goes straight to onHandleIntent on the test thread, the main looper is idled so local
 * broadcasts arrive, and the last collected broadcast is the result. The status the manager stores
 * is read back with readStatus. The static last playlist is shared by the manager, AudioService
 * and these tests, so setUp clears it and each test sets it before saving or expanding.
 */
package com.garrorel.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio597016_PlaylistManagerTest {

	private Host host;
	private Audio597016_PlaylistManager manager;
	private List<Intent> broadcasts;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		manager = host.service(Audio597016_PlaylistManager.class);
		// Registered before any intent is handled, so every broadcast, including an EXPANDED that
		// precedes a SAVED, lands in this list in order.
		broadcasts = host.listen(Audio597016_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
				Audio597016_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, Audio597016_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
				Audio597016_PlaylistManager.BROADCAST_PLAYLIST_SAVED, Audio597016_PlaylistManager.BROADCAST_ERROR);
		// The last playlist is static and survives from test to test, and Host does not reset it,
		// so it is cleared here.
		Audio597016_PlaylistManager.setLastPlaylist(null);
	}

	@After
	public void tearDown() {
		host.close();
	}

	private static Playlist playlist() {
		// A two-row playlist built through the expander, row 0 a song and row 1 a stream, with
		// every extra field set so a save and load round trip shows which fields come back.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Mine");
		expander.settings = "shuffle";
		expander.metadata = "meta";
		expander.options = "opts";
		expander.extras = "more";
		return expander.expand(new String[] { "http://h/a.mp3", "http://h/b.m3u" }, new String[] { "A", "B" },
				new String[] { "a", "b" }, new String[] { "song", "stream" }).build();
	}

	/** Handles the intent as the manager's worker does, and returns the last broadcast. */
	private Intent handle(final Intent intent) {
		manager.onHandleIntent(intent);
		// Local broadcasts are delivered on the main looper, so it must be idled before the list
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		return broadcasts.get(broadcasts.size() - 1);
	}

	private Intent intent(final String action, final String filename) {
		// Explicit intent to the manager carrying only a filename; callers add any further extras
		// an action needs.
		return new Intent(action, null, host.app, Audio597016_PlaylistManager.class)
				.putExtra(Audio597016_PlaylistManager.EXTRA_FILENAME, filename);
	}

	private static String status(final Intent broadcast) {
		// Failure broadcasts carry the status as the enum constant's name, for example
		// CANCELLED_LOADING.
		return broadcast.getStringExtra(Audio597016_PlaylistManager.EXTRA_STATUS);
	}

	@Test
	public void savedPlaylistLoadsBack() {
		final Playlist saved = playlist();
		// Saving writes whatever the last playlist is, so it is set first.
		Audio597016_PlaylistManager.setLastPlaylist(saved);
		assertEquals(Audio597016_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
				handle(intent(Audio597016_PlaylistManager.ACTION_SAVE, "list")).getAction());
		assertEquals(PlaylistStatus.SAVED, Audio597016_PlaylistManager.readStatus(host.app));

		// Cleared so the load below must read the file rather than reuse the object in memory.
		Audio597016_PlaylistManager.setLastPlaylist(null);
		final Intent loaded = handle(Audio597016_PlaylistManager.createLoadIntent(host.app, "list"));
		assertEquals(Audio597016_PlaylistManager.BROADCAST_PLAYLIST_LOADED, loaded.getAction());
		assertEquals("p1", loaded.getStringExtra(Audio597016_PlaylistManager.EXTRA_PLAYLIST_ID));
		// A file just written loads as FRESH; the two-day-old file in
		// failuresAreReportedWithTheirStatus is refused as STALE.
		assertEquals(PlaylistStatus.FRESH, Audio597016_PlaylistManager.readStatus(host.app));
		final Playlist playlist = Audio597016_PlaylistManager.getLastPlaylist();
		// Loading also hands the very same playlist object to AudioService.
		assertSame(playlist, AudioService.playlist);
		assertEquals("Mine shuffle meta opts more", playlist.name + " " + playlist.settings + " " + playlist.metadata
				+ " " + playlist.options + " " + playlist.extras);
		assertEquals(2, playlist.items.size());
		final AudioItem item = playlist.items.get(1);
		// The second row's id is 1, its position, and its stream type comes back as isStream true.
		assertEquals("1 B http://h/b.m3u b true", item.id + " " + item.title + " " + item.uri + " " + item.description
				+ " " + item.isStream());
	}

	@Test
	public void expandMakesOneTrackARowAndSavesAfter() {
		Audio597016_PlaylistManager.setLastPlaylist(playlist());
		final Intent expand = intent(Audio597016_PlaylistManager.ACTION_EXPAND, "expanded")
				.putExtra(Audio597016_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.titles)
				.putExtra(Audio597016_PlaylistManager.EXTRA_FILES_RES_ID, R.array.files)
				.putExtra(Audio597016_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.descriptions)
				.putExtra(Audio597016_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
				.putExtra(Audio597016_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		// With save after expanding, the last broadcast is SAVED, while the EXPANDED one came
		// first, at index 0.
		assertEquals(Audio597016_PlaylistManager.BROADCAST_PLAYLIST_SAVED, handle(expand).getAction());
		assertEquals(Audio597016_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
		final Playlist playlist = Audio597016_PlaylistManager.getLastPlaylist();
		// The expanded playlist keeps the old one's id, name, settings and extras, while its rows
		// are rebuilt from the resource arrays, one per track, replacing the two it had.
		assertEquals("p1 Mine shuffle more", playlist.playlistId + " " + playlist.name + " " + playlist.settings + " "
				+ playlist.extras);
		assertEquals(4, playlist.items.size());
		assertEquals("Radio Stream http://songs.example.invalid/streams/radio.m3u true",
				playlist.items.get(3).title + " " + playlist.items.get(3).uri + " " + playlist.items.get(3).isStream());
		assertTrue(host.app.getFileStreamPath("expanded").exists());
	}

	@Test
	public void cancelEndsLoadAndExpansionAsCancelled() throws Exception {
		Audio597016_PlaylistManager.setLastPlaylist(playlist());
		handle(intent(Audio597016_PlaylistManager.ACTION_SAVE, "list"));
		// Cancel is sent through onStartCommand, not the worker's handler; the load and the
		// expansion handled after it both end as cancelled.
		manager.onStartCommand(new Intent(Audio597016_PlaylistManager.ACTION_CANCEL, null, host.app,
				Audio597016_PlaylistManager.class), 0, 1);

		final Intent load = handle(Audio597016_PlaylistManager.createLoadIntent(host.app, "list"));
		assertEquals(Audio597016_PlaylistManager.BROADCAST_ERROR, load.getAction());
		assertEquals("CANCELLED_LOADING", status(load));
		// The cancel also holds for this second request, not only the first one handled after it.
		assertEquals("CANCELLED_EXPANDING", status(handle(intent(Audio597016_PlaylistManager.ACTION_EXPAND, null))));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio597016_PlaylistManager.readStatus(host.app));

		// A read or expansion cancelled from another thread stops before the next row.
		final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		// Marked cancelled before reading, the file reads no row and still reports isCancelled
		// afterwards.
		file.state = Playlist.PlaylistFile.FileState.CANCELLED;
		file.read(host.app, "list");
		assertTrue(file.isCancelled());
		// A Playlist built from the cancelled file has no items.
		assertTrue(new Playlist(file, host.app).items.isEmpty());
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Mine");
		// Cancelled before expand, the expander builds an empty playlist from a one-row input.
		expander.cancel();
		assertTrue(expander.expand(new String[] { "f" }, new String[] { "t" }, new String[] { "d" },
				new String[] { "song" }).build().items.isEmpty());
	}

	@Test
	public void failuresAreReportedWithTheirStatus() {
		// A file never written loads as NOT_FOUND with the NOT_LOADED broadcast, not the ERROR
		// one.
		final Intent missing = handle(Audio597016_PlaylistManager.createLoadIntent(host.app, "missing"));
		assertEquals(Audio597016_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, missing.getAction());
		assertEquals("NOT_FOUND", status(missing));

		Audio597016_PlaylistManager.setLastPlaylist(playlist());
		handle(intent(Audio597016_PlaylistManager.ACTION_SAVE, "old"));
		// Backdates the saved file by two days; the manager then refuses it as STALE rather than
		// loading it.
		host.app.getFileStreamPath("old").setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
		final Intent stale = handle(intent(Audio597016_PlaylistManager.ACTION_LOAD, "old"));
		assertEquals(Audio597016_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, stale.getAction());
		assertEquals("STALE", status(stale));

		// An empty filename fails both load and save as errors, unlike a missing file, which is
		// NOT_FOUND.
		assertEquals("ERROR_LOADING", status(handle(Audio597016_PlaylistManager.createLoadIntent(host.app, ""))));
		assertEquals("ERROR_SAVING", status(handle(intent(Audio597016_PlaylistManager.ACTION_SAVE, ""))));
		// With no last playlist there is nothing to expand, so expansion fails with
		// ERROR_EXPANDING, which is also the stored status.
		Audio597016_PlaylistManager.setLastPlaylist(null);
		assertEquals("ERROR_EXPANDING", status(handle(intent(Audio597016_PlaylistManager.ACTION_EXPAND, "x"))));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio597016_PlaylistManager.readStatus(host.app));
	}
}
