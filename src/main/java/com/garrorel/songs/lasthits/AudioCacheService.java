/*
 * Keeps the audio cache map for the current playlist file, runs helper services that load, save,
 * download and update it, and reports progress to the rest of the app through local broadcasts.
 * Clients either start it with an action intent, which onStartCommand dispatches, or bind to it
 * and call its public methods directly. Each download started by download() puts the service in
 * the foreground and raises activeDownloads. The receivers lower that count when a download
 * completes, is cancelled or fails, and once it reaches zero they save the cache if it is dirty
 * and leave the foreground. The cache counts as dirty whenever lastChangeTime is later than
 * lastSaveTime. A filename recorded in savingFile or loadingFile blocks duplicate requests until
 * the helper reports back.
 */
package com.garrorel.songs.lasthits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheCallbacks {

	/**
	 * Static, so it is shared by every instance and outlives the service; putCache creates it
	 * lazily. A ConcurrentHashMap cannot hold null keys or values, which is why putCache removes
	 * the entry instead of storing a null cache.
	 */
	private static Map<String,AudioCacheMap> cacheMap;

	public static void putCache(String filename, AudioCacheMap cache) {
		// A null or empty filename is ignored, so no entry is ever created under an empty key.
		if (filename == null || filename.length() <= 0)
			return;
		if (cacheMap == null)
			cacheMap = new ConcurrentHashMap<String,AudioCacheMap>();
		if (cacheMap != null) {
			if (cache != null)
				cacheMap.put(filename,cache);
			else
				cacheMap.remove(filename);
		}
	}

    /**
     * Reads the "notfound_<filename>" flag that markNotFound writes to the private
     * "AudioCacheService" preferences, defaulting to false. An empty filename returns false
     * without opening the preferences.
     */
    static boolean isNotFound(Context context, String filename) {
		boolean notfound = false;
		if (filename.length() > 0) {
			final String prefsName = "AudioCacheService";
			SharedPreferences prefs = context.getSharedPreferences(prefsName,
					Context.MODE_PRIVATE);
			if (prefs != null) {
				notfound = prefs.getBoolean("notfound_"+filename,false);
			}
		}
		return notfound;
	}

	/**
	 * URIs whose downloads are in flight. The set is reset to null whenever it empties, so every
	 * reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of downloads counted by download(). The receivers clamp it at zero, and reaching zero
	 * triggers saveIfChanged and stopForeground.
	 */
	private int activeDownloads;
	private StatusCallback listener;

	/**
	 * Actions this service handles or sends are built from TAG. Broadcasts from the helper
	 * services are built from PREFIX plus the helper's class name, and these strings must match
	 * what those services send.
	 */
	private static final String PREFIX = "com.example.songs.lasthits.";
	private static final String TAG = PREFIX + "AudioCache";
	private static final String START = TAG + ".action.START";
	static final String SAVE_CACHE = TAG + ".action.SAVE_CACHE";
	private static final String LOAD_CACHE = TAG + ".action.LOAD_CACHE";
	static final String DOWNLOAD = TAG + ".action.DOWNLOAD";
	static final String DELETE = TAG + ".action.DELETE";

	static final String SAVED = TAG+".broadcast.SAVED";
	private static final String CANCELLED = TAG+".broadcast.CANCELLED";
	static final String ERROR = TAG+".broadcast.ERROR";
	static final String EXTRA_FILENAME = PREFIX+"extra.FILENAME";
	static final String EXTRA_ONLY_IF_CHANGED = PREFIX+"extra.ONLY_IF_CHANGED";

    private static final String DOWNLOADING = TAG+".broadcast.DOWNLOADING";
	static final String ALREADY_IN_CACHE = TAG+".broadcast.ALREADY_IN_CACHE";
	static final String DOWNLOADED = TAG+".broadcast.DOWNLOADED";
	static final String DELETED = TAG+".broadcast.DELETED";
	private static final String STATUS_CHANGE = TAG+".broadcast.STATUS_CHANGE";

    static final String EXTRA_FROM_URI = PREFIX+"extra.FROM_URI";
	static final String EXTRA_TO_PATH = PREFIX+"extra.TO_PATH";
	static final String EXTRA_ERROR_MESSAGE = PREFIX+"extra.ERROR_MESSAGE";
	private static final String EXTRA_FILE = PREFIX+"extra.FILE";
	private static final String EXTRA_OVERWRITE = PREFIX+"extra.OVERWRITE";
	static final String EXTRA_AUTOPLAY = PREFIX+"extra.AUTOPLAY";
	static final String EXTRA_AUTOPLAY_INTENT = PREFIX+"extra.AUTOPLAY_INTENT";
	private static final String EXTRA_STATUS = PREFIX+"extra.STATUS";
	static final String EXTRA_ACCEPT_HEADER = PREFIX+"extra.ACCEPT_HEADER";
	private static final String EXTRA_TIMESTAMP = PREFIX+"extra.TIMESTAMP";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX+"extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_PROGRESS_BYTES = PREFIX+"extra.PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = PREFIX+"extra.TOTAL_BYTES";
	static final String EXTRA_KEY = PREFIX+"extra.KEY";
	static final String EXTRA_PATH = PREFIX+"extra.PATH";
	static final String EXTRA_MERGE_AND_DELETE = PREFIX+"extra.MERGE_AND_DELETE";

	private static final String SET_ITEM = TAG + ".action.SET_ITEM";
	static final String LOADED = TAG+".broadcast.LOADED";

	static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX+"extra.AUDIO_CACHE_FILENAME";

	static final String SAVER_SAVED = PREFIX+"AudioCacheSaver.broadcast.SAVED";
	private static final String SAVER_CANCELLED = PREFIX+"AudioCacheSaver.broadcast.CANCELLED";
	static final String SAVER_ERROR = PREFIX+"AudioCacheSaver.broadcast.ERROR";

	static final String LOADER_LOADED = PREFIX+"AudioCacheLoader.broadcast.LOADED";
	static final String LOADER_FILE_NOT_FOUND = PREFIX+"AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String LOADER_CANCELLED = PREFIX+"AudioCacheLoader.broadcast.CANCELLED";
	static final String LOADER_ERROR = PREFIX+"AudioCacheLoader.broadcast.ERROR";

	static final String UPDATER_SET_DOWNLOADED = PREFIX+"AudioCacheUpdater.action.SET_DOWNLOADED";
	static final String UPDATER_SAVED = PREFIX+"AudioCacheUpdater.broadcast.SAVED";
	private static final String UPDATER_CANCELLED = PREFIX+"AudioCacheUpdater.broadcast.CANCELLED";
	static final String UPDATER_ERROR = PREFIX+"AudioCacheUpdater.broadcast.ERROR";

	static final String DOWNLOADER_DOWNLOADED = PREFIX+"FileDownloader.broadcast.DOWNLOADED";
	static final String DOWNLOADER_DOWNLOADING = PREFIX+"FileDownloader.broadcast.DOWNLOADING";
	static final String DOWNLOADER_PROGRESS = PREFIX+"FileDownloader.broadcast.PROGRESS";
	private static final String DOWNLOADER_CANCELLED = PREFIX+"FileDownloader.broadcast.CANCELLED";
	static final String DOWNLOADER_ERROR = PREFIX+"FileDownloader.broadcast.ERROR";

	/**
	 * Name of the file a loader or saver is working on, or "" when idle. Later requests for the
	 * same file are dropped, and results for any other file are ignored.
	 */
	private String loadingFile;
	private String savingFile;

	/**
	 * Playlist file whose cache is held in `cache`; "" means none. It is the default filename for
	 * SAVE_CACHE and LOAD_CACHE and is attached to every download.
	 */
	String currentFile = "";

    /**
     * Epoch milliseconds. For example, a change at 1000 with the last save at 900 makes isDirty
     * true; a save stamped at 1200 makes it false again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * A load waiting for the current save to finish; "" means none. It is started whenever the
	 * saver reports saved, cancelled or error.
	 */
	private String queuedLoad = "";

	/**
	 * Returns null for a null or empty filename, or if putCache has never been called.
	 */
	public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 &&  cacheMap != null) {
            return cacheMap.get(filename);
        }
        return null;
    }

	/**
	 * Turns a cache map's delete result into a DELETED broadcast, or into an ERROR broadcast
	 * carrying a localized message with the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String uri, String path, boolean success) {
			if (success) {
				broadcastDeleted(uri,path);
			}
			else {
				broadcastErrorMessage(uri,getString(R.string.unable_to_delete_file,path));
			}
		}
	};

	/**
	 * onCreate replaces this if it is null or AudioCacheMap.EMPTY, and onDestroy sets it to null,
	 * so the public methods check it before use.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Saves only when a status change has happened since the last completed save.
     */
    private void saveIfChanged() {
		if (isDirty()) {
			startSaver(currentFile,cache);
		}
	}

	/**
	 * The cache is parked in the static cacheMap under its filename, and the saver is started with
	 * only that filename. A second request for the same file is dropped until the saver's result
	 * clears savingFile.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache !=  null) {
			if (!filename.equals(savingFile)) {
				Intent intent = new Intent(this,AudioCacheSaver.class);
				AudioCacheService.putCache(filename,cache);
				intent.putExtra(EXTRA_FILENAME,filename);
				savingFile = filename;
				ContextCompat.startForegroundService(this,intent);
			}
		}
	}

	/**
	 * Writes the flag that isNotFound reads; apply() commits it asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			final String prefsName = "AudioCacheService";
			SharedPreferences prefs = context.getSharedPreferences(prefsName,
					Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor e = prefs.edit();
				if (e != null) {
					e.putBoolean("notfound_"+filename,true);
					e.apply();
				}
			}
		}
	}

	private boolean isDirty() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Every status change stamps lastChangeTime, which makes the cache dirty. It then broadcasts
	 * STATUS_CHANGE with the enum name and URI, and afterwards forwards the change to listener if
	 * one is set. onCreate and setCurrentFile attach it to the active cache.
	 */
	private StatusCallback statusListener = new StatusCallback() {
		@Override
		public final void setStatus(String uri, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, uri);
			broadcaster.sendBroadcast(intent);
            if (listener !=  null) {
				listener.setStatus(uri,status);
			}
		}
	};

	/**
	 * Built once and reused, on the "audio_cache" channel that onCreate creates on API 26 and
	 * later. setOnlyAlertOnce makes repeated progress updates of the same notification silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder ==  null) {
			String title = getString(R.string.status_downloading);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache");
			builder.setContentTitle(title).setCategory("service")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
			notificationBuilder = builder;
		}
		return notificationBuilder;
	}

	/**
	 * The set is created lazily; adding a URI that is already present changes nothing.
	 */
	private void addPendingDownload(String uri) {
		if (pendingDownloads ==  null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(uri);
	}

	/**
	 * Ignores a request for the file already loading. Starts the loader as an ordinary service and
	 * clears queuedLoad if it names this file.
	 */
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, filename);
				loadingFile = filename;
				startService(intent);
				if (filename.equals(queuedLoad)) {
					queuedLoad = "";
				}
			}
		}
	}

	final void broadcastErrorMessage(String file, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE,errorMessage);
		intent.putExtra(EXTRA_FILE,file);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI,uri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH,path);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastLoaded(String file) {
		Intent intent = new Intent();
		intent.setAction(LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,file);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastCancelled(String file) {
		Intent intent = new Intent();
		intent.setAction(CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,file);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fileUri, String path) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI,fileUri);
		intent.putExtra(EXTRA_TO_PATH,path);
        broadcaster.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with an empty file and no message, so receivers cannot tell which item failed.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE,"");
		broadcaster.sendBroadcast(intent);
	}

	final void startSave(String filename) {
		startSaver(filename,cache);
	}

	/**
	 * Acts only on results for savingFile. Each outcome clears savingFile so the next save can
	 * start, and then starts a queued load if there is one.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (SAVER_SAVED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					// Stamped on receipt, so isDirty stays false until the next status change.
					lastSaveTime = System.currentTimeMillis();
					Intent i = new Intent();
					i.setAction(SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME,filename);
					broadcaster.sendBroadcast(i);
					savingFile = "";
					if (queuedLoad !=  null && queuedLoad.length() > 0) {
						startLoader(queuedLoad);
						queuedLoad = "";
					}
				}
			}
			else if (SAVER_CANCELLED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (queuedLoad !=  null && queuedLoad.length() > 0) {
						startLoader(queuedLoad);
						queuedLoad = "";
					}
				}
			}
			else if (SAVER_ERROR.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedLoad !=  null && queuedLoad.length() > 0) {
						startLoader(queuedLoad);
						queuedLoad = "";
					}
				}
			}
		}
	}

	/**
	 * EXTRA_MERGE_AND_DELETE selects the mode. Without it, a load counts only if it is for
	 * currentFile. With it, a different file's loaded cache is absorbed into the current one, and
	 * that file's storage is then removed.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (LOADER_LOADED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false);
					if (!merge) {
						if (filename.equals(currentFile)) {
							// The map registered under the filename is adopted, and entries from
							// the in-memory cache are merged into it.
							setCurrentFile(filename,true);
							if (filename.equals(queuedLoad)) {
								queuedLoad = "";
							}
							// Marks the result as changed so that the merged state is written on
							// the next save.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFile = "";
						}
					} else if (!filename.equals(currentFile)) {
						boolean merged = false;
						AudioCacheMap oldCache = AudioCacheService.getCache(filename);
						if (oldCache !=  null) {
							oldCache.deleteListener = deleteListener;
							oldCache.statusListener = statusListener;
							if (oldCache !=  cache && cache != null) {
								oldCache.merge(cache);
							}
							cache = oldCache;
							AudioCacheService.putCache(currentFile,cache);
							// The other file's stored copy lives in the app's private files
							// directory. It is deleted in the background with a callback that does
							// nothing.
							File file = getFileStreamPath(filename);
							String path = file.getAbsolutePath();
							if (file.exists()) {
								new FileDeleter(new FileDeleter.DeleteCallback() {
									@Override
									public void onDeleted(boolean result) {}
								}).execute(path);
							}
							// Recorded as not found, so isNotFound reports true for it from now
							// on, and its map is removed from the static registry.
							AudioCacheService.markNotFound(AudioCacheService.this,filename);
							if (cacheMap != null) {
								cacheMap.remove(filename);
							}
							merged = true;
						}
						if (merged) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
				}
			}
			else if (LOADER_CANCELLED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if (LOADER_FILE_NOT_FOUND.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false);
				if (!merge) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
				else {
					AudioCacheService.markNotFound(AudioCacheService.this,filename);
				}
			}
			else if (LOADER_ERROR.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false);
				if (!merge) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	final boolean isPendingDownload(String uri) {
		return (pendingDownloads !=  null && uri != null &&
				pendingDownloads.contains(uri));
	}

	/**
	 * Handles results from AudioCacheUpdater, keyed by the URI in EXTRA_KEY. DOWNLOADED is
	 * broadcast either way, but the active-download count changes only for keys this service
	 * marked as pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		public AudioCacheUpdaterReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UPDATER_SAVED.equals(action)) {
				final String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra(EXTRA_PATH);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent !=  null) {
							try {
								// A cancelled PendingIntent is ignored, so autoplay is simply
								// skipped.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isPendingDownload(key)) {
						if (pendingDownloads !=  null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads =  null;
							}
						}
						broadcastDownloaded(key,path);
						// Example: with two active downloads, the first result leaves one and the
						// service stays in the foreground. The second brings the count to zero,
						// which saves if dirty and removes the notification.
						activeDownloads--;
						if (activeDownloads <=  0) {
							activeDownloads =  0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(key,path);
					}
				}
			}
			else if (UPDATER_CANCELLED.equals(action)) {
				final String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads !=  null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads =  null;
							}
						}
						activeDownloads--;
						if (activeDownloads <=  0) {
							activeDownloads =  0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if (UPDATER_ERROR.equals(action)) {
				final String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads !=  null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads =  null;
							}
						}
						activeDownloads--;
						if (activeDownloads <=  0) {
							activeDownloads =  0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Each downloader broadcast carries the playlist file the download was started for. Events for
	 * the current file, or for a URI the active cache already holds, update `cache`. A completed
	 * download for another file is also handed to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		public FileDownloaderReceiver() {
		}

		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			boolean forCurrentFile = (audioCacheFilename !=  null &&
					audioCacheFilename.equals(currentFile));
			if (DOWNLOADER_DOWNLOADING.equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (forCurrentFile || cache.hasItem(uri)) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setStatus(uri,CacheItem.Status.DOWNLOADING);
						addPendingDownload(uri);
						Intent i = new Intent();
						i.setAction(DOWNLOADING);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_FROM_URI,uri);
						i.putExtra(EXTRA_TO_PATH,path);
						broadcaster.sendBroadcast(i);
					}
				}
			}
			// This is a separate if rather than else-if, but an action can equal only one
			// constant, so at most one branch runs.
			if (DOWNLOADER_DOWNLOADED.equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (forCurrentFile || cache.hasItem(uri)) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						// Setting the status goes through statusListener, which makes the cache
						// dirty.
						cache.setFlag(uri, true);
						cache.setStatus(uri,CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent !=  null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Worked out before the URI is removed from pendingDownloads; after
						// removal, isPendingDownload would return false.
						boolean counted = forCurrentFile || isPendingDownload(uri);
						if (pendingDownloads !=  null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads =  null;
							}
						}
						broadcastDownloaded(uri,path);
						if (counted) {
							activeDownloads--;
							if (activeDownloads <=  0) {
								activeDownloads =  0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// This also runs when the active cache holds the URI. All of the downloader's
					// extras are copied, plus the playlist filename, key and path, and the
					// updater's reply comes back through AudioCacheUpdaterReceiver.
					if (!forCurrentFile) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
								uri != null && uri.length() > 0 &&
								path != null && path.length() > 0) {
							Intent i = new Intent(UPDATER_SET_DOWNLOADED);
							i.setClass(AudioCacheService.this.getApplicationContext(),AudioCacheUpdater.class);
							if (intent != null)
								i.putExtras(intent.getExtras());
							i.putExtra(EXTRA_AUDIO_CACHE_FILENAME,audioCacheFilename);
							i.putExtra(EXTRA_KEY,uri);
							i.putExtra(EXTRA_PATH,path);
							ContextCompat.startForegroundService(AudioCacheService.this,i);
						}
					}
				}
			}
			else if (DOWNLOADER_PROGRESS.equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (forCurrentFile || cache.hasItem(uri)) {
						long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES,0);
						long total = intent.getLongExtra(EXTRA_TOTAL_BYTES,0);
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						// Keeps the last path segment. "/x/audio/song.mp3" becomes "song.mp3", and
						// "C:\a\b.mp3" becomes "b.mp3" through the backslash fallback; a path with
						// no separator is kept whole, and a null path becomes "".
						String filename = (path ==  null) ? "" : path;
						if (path !=  null) {
							int pos;
							pos = path.lastIndexOf('/');
							if (pos < 0) {
								pos = path.lastIndexOf('\\');
							}
							if (pos >= 0) {
								filename = path.substring(pos+1);
							}
						}
						NotificationCompat.Builder builder = getNotificationBuilder();
						builder.setContentText(filename);
						builder.setProgress((int)total,(int)progress,false);
						Notification notification = builder.build();
						// Uses the same id that startForeground uses, so the foreground
						// notification is updated in place.
						notificationManager.notify(R.id.audio_download_notification,
								notification);
					}
				}
			}
			else if (DOWNLOADER_CANCELLED.equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (forCurrentFile || cache.hasItem(uri)) {

						cache.setStatus(uri,CacheItem.Status.CANCELLED);

						boolean counted = forCurrentFile || isPendingDownload(uri);
						if (counted) {
							if (pendingDownloads !=  null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads =  null;
								}
							}
							activeDownloads--;
							if (activeDownloads <=  0) {
								activeDownloads =  0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if (DOWNLOADER_ERROR.equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (forCurrentFile || cache.hasItem(uri)) {
						cache.setStatus(uri,CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastErrorMessage(uri,errorMessage);
						}
						else {
							broadcastError();
						}
						boolean counted = forCurrentFile || isPendingDownload(uri);
						if (counted) {
							if (pendingDownloads !=  null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads =  null;
								}
							}
							activeDownloads--;
							if (activeDownloads <=  0) {
								activeDownloads =  0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Bound clients get a ServiceBinder built around this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);

	}

	/**
	 * Every broadcast goes through LocalBroadcastManager, so it stays within the app process.
	 */
	LocalBroadcastManager broadcaster;

	/**
	 * Sets the static context of NetworkUtils and the audio directory (getCacheDir()/audio) before
	 * any download can run. It then replaces an empty cache and registers the four receivers, each
	 * guarded so it is registered only once.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		NetworkUtils.context = getApplicationContext();
		AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// Hidden on the lock screen; low importance plays no sound.
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		if (cache ==  null || cache ==  AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(deleteListener);
		cache.statusListener = statusListener;
		if (downloaderReceiver ==  null) {
			IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
			filter.addAction(DOWNLOADER_DOWNLOADING);
			filter.addAction(DOWNLOADER_PROGRESS);
			filter.addAction(DOWNLOADER_CANCELLED);
			filter.addAction(DOWNLOADER_ERROR);

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver !=  null) {
				broadcaster.registerReceiver(downloaderReceiver,filter);
			}
		}
		if (saverReceiver ==  null) {
			final IntentFilter filter = new IntentFilter(SAVER_SAVED);
			filter.addAction(SAVER_CANCELLED);
			filter.addAction(SAVER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver !=  null) {
				broadcaster.registerReceiver(saverReceiver,filter);
				savingFile = "";
			}
		}
		if (loaderReceiver ==  null) {
			final IntentFilter filter = new IntentFilter(LOADER_LOADED);
			filter.addAction(LOADER_FILE_NOT_FOUND);
			filter.addAction(LOADER_CANCELLED);
			filter.addAction(LOADER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver =  new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver,filter);
				loadingFile = "";
			}
		}
		if (updaterReceiver ==  null) {
			final IntentFilter filter = new IntentFilter(UPDATER_SAVED);
			filter.addAction(UPDATER_CANCELLED);
			filter.addAction(UPDATER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver !=  null) {
				broadcaster.registerReceiver(updaterReceiver,filter);
			}
		}
	}

	/**
	 * Receivers are unregistered first, so no late helper result touches state that is being torn
	 * down.
	 */
	@Override public void onDestroy() {
		if (downloaderReceiver !=  null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver !=  null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver !=  null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// This must run before `cache` is nulled, because startSaver parks this cache in cacheMap
		// for the saver.
		saveIfChanged();
		if (cache !=  null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Returning true makes the system call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * START and SET_ITEM do nothing. START_NOT_STICKY keeps the system from restarting the service
	 * after it is killed. Example: SAVE_CACHE with no filename, currentFile "a",
	 * EXTRA_ONLY_IF_CHANGED true and a clean cache starts no save.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int id) {
		String action = intent.getAction();
		if (action.equals(START)) {
		}
		else if (action.equals(SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename ==  null || filename.length() == 0) &&
				(currentFile !=  null && currentFile.length() > 0)) {
				filename = currentFile;
			}
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED,false) || isDirty()) {
				startSave(filename);
			}
		}
		else if (action.equals(LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename ==  null || filename.length() == 0) &&
					(currentFile !=  null && currentFile.length() > 0)) {
				filename = currentFile;
			}

			startLoader(filename);
		}
		else if (action.equals(SET_ITEM)) {
		}
		else if (action.equals(DOWNLOAD)) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			download(uri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals(DELETE)) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(uri);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Downloads without overwrite or autoplay.
	 */
	public final boolean queueDownload(String uri) {
		return download(uri,false,false,null);
	}

	/**
	 * Returns true when the uri is already pending, already cached on disk, or newly queued.
	 * Returns false when there is no cache, the uri is empty, or the device is offline. The
	 * service enters the foreground only for a download it starts.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A URI that is already in flight is reported as accepted without starting a second
		// download.
		if (isPendingDownload(uri))
			return true;
		if (cache !=  null && uri != null && uri.length() > 0) {
			// A cached item whose file still exists is only marked READY and announced with
			// ALREADY_IN_CACHE. If the file is missing, the code falls through and downloads it
			// again.
			if (!overwrite && cache.isCached(uri)) {
				String path = getPath(uri);
				if (new File(path).exists()) {
					cache.setStatus(uri,CacheItem.Status.READY);
					Intent i = new Intent();
					i.setAction(ALREADY_IN_CACHE);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FROM_URI,uri);
					i.putExtra(EXTRA_TO_PATH,path);
					broadcaster.sendBroadcast(i);
					return true;
				}
			}
			if (NetworkUtils.isOnline()) {
				NotificationCompat.Builder builder = getNotificationBuilder();
				builder.setContentText("");
				Notification notification = builder.build();
				// Each started download adds one, matched by exactly one decrement in a receiver
				// when its result arrives.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				cache.setStatus(uri,CacheItem.Status.QUEUED);
				new File(cache.getDirectory()).mkdirs();
				String path = cache.getTempPath(uri);
				// The item's path is set to the temp path before the downloader is given
				// getPath(uri) as its target.
				cache.setPath(uri,path);
				Intent i = new Intent(this,FileDownloader.class);
				i.putExtra(EXTRA_FROM_URI,uri);
				i.putExtra(EXTRA_TO_PATH,getPath(uri));
				i.putExtra(EXTRA_ACCEPT_HEADER,"audio/*");
				i.putExtra(EXTRA_AUTOPLAY,autoplay);
				// Tags the download with its playlist so FileDownloaderReceiver can compute
				// forCurrentFile.
				i.putExtra(EXTRA_AUDIO_CACHE_FILENAME,currentFile);
				i.putExtra(EXTRA_TIMESTAMP,System.currentTimeMillis());
				if (autoplayIntent !=  null) {
					i.putExtra(EXTRA_AUTOPLAY_INTENT,autoplayIntent);
				}
				// The overwrite argument only bypasses the cached shortcut above; the downloader
				// is always sent false.
				i.putExtra(EXTRA_OVERWRITE,false);
				ArrayList<String>unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				i.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,unacceptableMimeTypes);
				startService(i);
				addPendingDownload(uri);
				return true;
			}
		}
		// Reached when there is no cache, the URI is null or empty, or NetworkUtils reports
		// offline.
		return false;
	}

	/**
	 * Returns false when there is no cache, the URI is empty, the device is offline, or the item
	 * is not cached. An item with an empty path returns true and is left unchanged. An existing
	 * file is deleted in the background, and its flag is reset in the callback. A missing file
	 * resets the flag at once, without a DELETED broadcast.
	 */
	public final boolean deleteItem(final String uri) {
		if (cache !=  null && uri != null && uri.length() > 0) {
			if (NetworkUtils.isOnline()) {
				if (cache.isCached(uri)) {
					final String path = cache.getPath(uri);
					if (path == null || path.length() == 0) {
						return true;
					}
					if (new File(path).exists()) {
						new FileDeleter(new FileDeleter.DeleteCallback() {
							@Override
							public void onDeleted(boolean result) {
								if (result) {
									cache.setFlag(uri,false);
									cache.setStatus(uri,CacheItem.Status.READY);
                                    AudioCacheService.this.broadcastDeleted(uri,path);
								}
								else {
									AudioCacheService.this.broadcastErrorMessage(uri,getString(R.string.unable_to_delete_file,path));
								}
							}
						}).execute(path);
					} else {
						cache.setFlag(uri,false);
						cache.setStatus(uri,CacheItem.Status.READY);
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * These setters do nothing while the cache is null, that is, after onDestroy.
	 */
	public final void setDownloadProgress(String uri, int progress) {
		if (cache !=  null) {
			cache.setProgress(uri,progress);
		}
	}

	public final void setStatus(String uri, CacheItem.Status status) {
		if (cache !=  null) {
			cache.setStatus(uri,status);
		}
	}
    public final void setItemFlag(String uri, boolean downloaded) {
		if (cache !=  null) {
			cache.setFlag(uri,downloaded);
		}
	}

	/**
	 * If nothing is registered for filename, a fresh map is registered and a load is started.
	 * Otherwise the registered map is rewired to this service's listeners and, when merge is set,
	 * absorbs the current cache. Example: switching from "a" to an unregistered "b" gives an empty
	 * cache and loads "b".
	 */
	final void setCurrentFile(String filename, boolean merge) {
		AudioCacheMap oldCache = getCache(filename);
		if (oldCache == null) {
			cache = new AudioCacheMap(deleteListener);
			cache.statusListener = statusListener;
			AudioCacheService.putCache(filename,cache);
			startLoader(filename);
		}
		else {
			oldCache.deleteListener = deleteListener;
			oldCache.statusListener = statusListener;
			if (merge && cache != null && oldCache != cache) {
				oldCache.merge(cache);
			}
			cache = oldCache;
		}
		currentFile = filename;
	}

	/**
	 * Returns CacheItem.empty() instead of null when there is no cache.
	 */
	public final CacheItem getItem(final String uri) {
		if (cache !=  null) {
			return cache.getItemInfo(uri);
		}
		return CacheItem.empty();
	}

	public final boolean isAvailable(String uri) {
		if (cache !=  null) {
			return (cache.hasItem(uri));
		}
		return false;
	}

	public final boolean isCached(String uri) {
		if (cache !=  null) {
			return cache.isCached(uri);
		}
		return false;
	}

	/**
	 * Returns "" rather than null when there is no cache.
	 */
	public final String getPath(String uri) {
		if (cache !=  null) {
			return cache.getPath(uri);
		}
		return "";
	}
}
