/*
 * Joins the log arguments into one space-separated line and writes it to the Android debug log
 * only when help is true; getInstance overwrites the shared TAG and lazily creates the single
 * instance.
 */
package com.evdetra.api;

import android.util.Log;

class Logger {

	private static Logger instance;
	private static boolean help = false;
	private static String TAG = "";

	private Logger() {

	}

	public static void log(final Object... obj) {
		final StringBuilder builder = new StringBuilder();
		for (final Object object : obj) {
			builder.append(" " + object);
		}
		if (help)
			Log.d("Prow jNBIS " + TAG, builder.toString());
	}

	public static Logger getInstance(final String klass) {
		TAG = "Prowess SDK 1.1.9Setup " + klass;
		if (instance == null)
			instance = new Logger();
		return instance;
	}

	public static boolean isDebugEnabled() {
		return false;
	}
}
