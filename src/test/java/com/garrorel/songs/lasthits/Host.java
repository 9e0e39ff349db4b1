package com.garrorel.songs.lasthits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: it answers the bind of AudioCacheService, creates
 * the services the app starts and hands them their intents (an IntentService's on the calling
 * thread), and tells the MediaPlayer that every source lasts three minutes.
 */
final class Host {

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>,Service> services = new HashMap<Class<?>,Service>();
	private int startId;

	Host() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				service(AudioCacheService.class).onBind(null));
	}

	<T extends Service> T service(final Class<T> type) {
		return type.cast(services.computeIfAbsent(type, c -> Robolectric.buildService(type).create().get()));
	}

	void start(final Intent intent) throws Exception {
		final Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
		if (service instanceof IntentService) {
			final Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(service, intent);
		} else {
			service.onStartCommand(intent, 0, ++startId);
		}
	}

	/**
	 * Runs the main looper and the started services until nothing has been left for half a
	 * second, which lets background tasks finish.
	 */
	void run() throws Exception {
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
				Thread.sleep(10);
			}
		}
	}
}
