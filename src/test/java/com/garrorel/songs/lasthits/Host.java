/*
 * Test harness that each test creates in setUp and closes in tearDown. The constructor resets
 * static state, starts the local songs server and routes HTTP through it, and registers the
 * AudioCacheService binder. service keeps one instance per service class, start routes an intent
 * to its service, and run pumps the main looper and started services until everything settles.
 */
package com.garrorel.songs.lasthits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.SongsHost;

/**
 * The host's part that Robolectric leaves out: it answers the bind of AudioCacheService, creates
 * the services the app starts and hands them their intents (an IntentService's on the calling
 * thread), and tells the MediaPlayer that every source lasts three minutes. The songs' host
 * stand-in serves stubs/host, and the JVM reaches it as its HTTP proxy.
 */
final class Host implements Closeable {

	final Application app = RuntimeEnvironment.getApplication();
	final HttpServer songs;
	/**
	 * One instance per service class for this Host's life, so a test, started intents and bound
	 * clients all reach the same object.
	 */
	private final Map<Class<?>,Service> services = new HashMap<Class<?>,Service>();
	/**
	 * Incremented before each onStartCommand, so start ids begin at 1 and never repeat within one
	 * Host.
	 */
	private int startId;

	Host() throws Exception {
		// Robolectric keeps static fields from test to test, where a new process would start
		// without the last one's broadcast receivers and cache maps.
		for (final Field field : new Field[] { LocalBroadcastManager.class.getDeclaredField("mInstance"),
				AudioCacheService.class.getDeclaredField("cacheMap") }) {
			field.setAccessible(true);
			field.set(null, null);
		}
		// Port 0 lets the system pick a free port, read back below for the proxy setting.
		songs = SongsHost.start(0, new File("stubs/host"));
		// Plain HTTP requests of the JVM then go to the local server, which answers by path, so
		// the app's song URLs resolve to files in stubs/host.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(songs.getAddress().getPort()));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
		// Needs the cache service created first, and must precede any bind, so that binding
		// returns this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				service(AudioCacheService.class).onBind(null));
	}

	@Override
	public void close() {
		// A delay of 0 stops the server at once; the proxy properties are cleared so they do not
		// carry into the next test.
		songs.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Collects the local broadcasts of the given actions.
	 */
	List<Intent> listen(final String... actions) {
		final List<Intent> received = new ArrayList<Intent>();
		final IntentFilter filter = new IntentFilter();
		for (final String action : actions)
			filter.addAction(action);
		// Intents carrying CATEGORY_DEFAULT match only a filter that lists it; intents without
		// categories match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				received.add(intent);
			}
		}, filter);
		// The list fills as broadcasts are delivered on the main looper, so callers idle it before
		// reading.
		return received;
	}

	<T extends Service> T service(final Class<T> type) {
		// Built and created on first request, so onCreate runs once, then reused.
		return type.cast(services.computeIfAbsent(type, c -> Robolectric.buildService(type).create().get()));
	}

	void start(final Intent intent) throws Exception {
		// The service class comes from the intent's explicit component.
		final Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
		if (service instanceof IntentService) {
			// onHandleIntent is protected, so it is found and opened by reflection;
			// getDeclaredMethod looks only at the concrete class, which therefore has to declare
			// it.
			final Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(service, intent);
		} else {
			// Other services get onStartCommand with flags 0 and a fresh start id.
			service.onStartCommand(intent, 0, ++startId);
		}
	}

	/**
	 * Runs the main looper and the started services until nothing has been left for half a
	 * second, which lets background tasks finish.
	 */
	void run() throws Exception {
		// 50 quiet rounds of 10 ms make the half second; any started service resets the count, so
		// a chain of starts keeps the loop going.
		for (int quiet = 0; quiet < 50;) {
			shadowOf(Looper.getMainLooper()).idle();
			final Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				// Robolectric records the activity's bind, which has no action, as a start too.
				if (intent.getAction() != null || !intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
					start(intent);
				quiet = 0;
			} else {
				quiet++;
				// The sleep gives worker threads, such as AsyncTask fetches, time to post back to
				// the main looper.
				Thread.sleep(10);
			}
		}
	}
}
