/*
 * Robolectric tests of AudioCacheService through the same object a bound client gets, with started
 * intents and broadcasts run by Host. setUp makes "cache" the current cache file, runs until its
 * load settles and drops those broadcasts, so each test sees only its own. actions() turns the
 * collected broadcasts into their action suffixes in order, letting a test assert a whole
 * sequence, such as a download followed by a save.
 */
package com.garrorel.songs.lasthits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String SONG = "http://songs.example.invalid/songs/morning_light.mp3";

	private Host host;
	private AudioCacheService service;
	private List<Intent> broadcasts;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// A bound client's view of the service.
		@SuppressWarnings("unchecked")
		final ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) host
				.service(AudioCacheService.class).onBind(null);
		// Host.service keeps one instance per class, so calls made here and the intents Host
		// starts reach the same service.
		service = binder.getService();
		broadcasts = host.listen(AudioCacheService.DOWNLOADED, AudioCacheService.DELETED, AudioCacheService.SAVED,
				AudioCacheService.LOADED, AudioCacheService.ALREADY_IN_CACHE, AudioCacheService.ERROR);
		// Selects the cache file to work on; the resulting load is run to completion and its
		// broadcasts discarded below.
		service.setCurrentFile("cache", false);
		host.run();
		broadcasts.clear();
	}

	@After
	public void tearDown() {
		host.close();
	}

	private String actions() {
		final StringBuilder actions = new StringBuilder();
		for (final Intent intent : broadcasts)
			actions.append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)).append(' ');
		// Clearing here makes each call report only the broadcasts since the previous one.
		broadcasts.clear();
		return actions.toString().trim();
	}

	private Intent intent(final String action, final String filename) {
		return new Intent(action, null, host.app, AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FILENAME,
				filename);
	}

	@Test
	public void downloadStoresPlaysAndSaves() throws Exception {
		// The temp path is where the download lands, and the test later asserts it is also the
		// final path.
		final String path = AudioCacheService.getCache("cache").getTempPath(SONG);
		// The autoplay pending intent starts AudioService on that file, which is how the player
		// ends up playing it below.
		final PendingIntent autoplay = PendingIntent.getService(host.app, 0,
				AudioService.createPlayIntent(host.app, path), PendingIntent.FLAG_IMMUTABLE);
		host.start(new Intent(AudioCacheService.DOWNLOAD, null, host.app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, SONG).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));
		// Right after the start, before run, the item is only QUEUED: the fetch happens in the
		// background.
		assertEquals(CacheItem.Status.QUEUED, service.getItem(SONG).status);
		host.run();

		// A finished download broadcasts DOWNLOADED, then the cache map is saved, giving SAVED.
		assertEquals("DOWNLOADED SAVED", actions());
		assertTrue(service.isCached(SONG) && service.isAvailable(SONG));
		assertEquals(path, service.getPath(SONG));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(SONG).status);
		// The stored bytes equal the file served from stubs/host.
		assertArrayEquals(Files.readAllBytes(new File("stubs/host/songs/morning_light.mp3").toPath()),
				Files.readAllBytes(new File(path).toPath()));
		assertEquals(DataSource.toDataSource(path), shadowOf(host.service(AudioService.class).player).getDataSource());
		assertTrue(host.service(AudioService.class).player.isPlaying());
		// Loading the map from disk afresh shows the save reached the file.
		assertTrue(AudioCacheMap.load(host.app, "cache").isCached(SONG));
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		// Downloads the song first so there is a file to delete.
		service.queueDownload(SONG);
		host.run();
		final String path = service.getPath(SONG);
		broadcasts.clear();

		host.start(new Intent(AudioCacheService.DELETE, null, host.app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, SONG));
		host.run();
		assertEquals("DELETED", actions());
		// Both the file and the cache entry are gone.
		assertFalse(new File(path).exists() || service.isCached(SONG));
	}

	@Test
	public void savedCacheLoadsBack() throws Exception {
		// Sets state on the item directly, without downloading, to check what a save and load
		// keep.
		service.setStatus(SONG, CacheItem.Status.DOWNLOADED);
		service.setItemFlag(SONG, true);
		service.setDownloadProgress(SONG, 50);
		host.start(intent(AudioCacheService.SAVE_CACHE, "cache"));
		host.run();
		assertEquals("SAVED", actions());

		// Dropping the static cache map forces setCurrentFile to read the file again.
		AudioCacheService.putCache("cache", null);
		service.setCurrentFile("cache", false);
		// Until the background load finishes, the song is not known.
		assertFalse(service.isCached(SONG));
		host.run();
		assertEquals("LOADED", actions());
		assertTrue(service.isCached(SONG));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(SONG).status);
	}

	@Test
	public void anotherCacheFileMergesAndIsDeleted() throws Exception {
		// A second map on disk, holding an entry with a path of its own.
		final AudioCacheMap other = new AudioCacheMap(null);
		other.setFlag(SONG, true);
		other.setPath(SONG, "/songs/old.mp3");
		other.save(host.app, "other");
		// The current map has its own entry, which must survive the merge.
		service.setItemFlag("http://songs.example.invalid/songs/harbour_road.mp3", true);

		// AudioCacheLoader is started directly with merge-and-delete: the other file's entries
		// join the current map, then the file is removed and recorded as not found.
		host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "other")
				.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true));
		host.run();
		assertEquals("LOADED", actions());
		assertEquals("/songs/old.mp3", service.getPath(SONG));
		assertTrue(service.isCached("http://songs.example.invalid/songs/harbour_road.mp3"));
		assertFalse(host.app.getFileStreamPath("other").exists());
		assertTrue(AudioCacheService.isNotFound(host.app, "other"));
	}

	@Test
	public void downloadForAnEarlierCacheFileIsRecordedThere() throws Exception {
		// The download is queued while "cache" is current, and the current file switches before it
		// runs.
		service.queueDownload(SONG);
		service.setCurrentFile("next", false);
		host.run();
		// ERROR: the new file "next" is not found; SAVED: "next", once no download is left.
		assertEquals("ERROR DOWNLOADED SAVED", actions());
		// The finished download is recorded in the map it was queued under, not in the current
		// one.
		assertFalse(service.isCached(SONG));
		final AudioCacheMap earlier = AudioCacheMap.load(host.app, "cache");
		assertTrue(earlier.isCached(SONG));
		assertTrue(new File(earlier.getPath(SONG)).exists());
	}

	@Test
	public void downloadsThatAreNotMadeOrNotKept() throws Exception {
		// An HTML page is refused and leaves no file.
		final String page = "http://songs.example.invalid/index.html";
		service.queueDownload(page);
		host.run();
		// The refused page gives ERROR, and the cache is still saved afterwards.
		assertEquals("ERROR SAVED", actions());
		assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
		// getPath still gives a path for the page, but no file exists there.
		assertFalse(new File(service.getPath(page)).exists());

		// A cached song whose file exists is not fetched again.
		service.queueDownload(SONG);
		host.run();
		broadcasts.clear();
		// The second queue call answers true at once: the item goes straight to READY, no service
		// start is made, and ALREADY_IN_CACHE follows on the next run.
		assertTrue(service.queueDownload(SONG));
		assertEquals(CacheItem.Status.READY, service.getItem(SONG).status);
		assertNull(shadowOf(host.app).getNextStartedService());
		host.run();
		assertEquals("ALREADY_IN_CACHE", actions());
		// No download is left, so the service leaves the foreground.
		service.queueDownload(page);
		host.run();
		assertTrue(shadowOf(service).isForegroundStopped());

		// Nothing changed since the last save: SAVE_CACHE with ONLY_IF_CHANGED saves nothing.
		host.start(intent(AudioCacheService.SAVE_CACHE, ""));
		// This first save records the current state, so the next request finds nothing changed.
		host.run();
		host.start(intent(AudioCacheService.SAVE_CACHE, "").putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
		assertNull(shadowOf(host.app).getNextStartedService());

		// Offline, nothing is downloaded.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.queueDownload("http://songs.example.invalid/songs/quiet_engine.mp3"));
	}
}
