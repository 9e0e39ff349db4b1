/*
 * States of loading, expanding and saving a playlist; status broadcasts carry them by their names.
 */
package com.garrorel.songs.lasthits;

/**
 * Stages of Audio597016_PlaylistManager's work, stored by name in shared preferences.
 */
enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
