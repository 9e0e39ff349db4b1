/*
 * Reports whether an active network is connected, through the static context that must be set
 * before isOnline is called.
 */
package com.garrorel.songs.lasthits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {

	/**
	 * The application context, set by the components that call isOnline.
	 */
	static Context context;

	static boolean isOnline() {
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network, info is null and the answer is false.
		return info != null && info.isConnected();
	}
}
