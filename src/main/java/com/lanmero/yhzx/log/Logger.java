/*
 * Writes debug, info and error lines to the Android log through one shared instance.
 */
package com.lanmero.yhzx.log;

import android.util.Log;

/**
 * The app's log, under the tag "yhzx".
 */
public class Logger {

	private static final String TAG = "yhzx";
	private static final Logger LOGGER = new Logger();

	public static Logger getLogger() {
		return LOGGER;
	}

	/**
	 * Takes any object; String.valueOf turns null into "null".
	 */
	public void d(Object msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public void i(String msg) {
		Log.i(TAG, msg);
	}

	public void e(String msg) {
		Log.e(TAG, msg);
	}
}
