/*
 * Reads and writes single values in the app's default shared preferences, fetched again on each
 * call through the application instance.
 */
package com.lanmero.yhzx.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanmero.yhzx.AppLoader;

/**
 * The app's default shared preferences.
 */
public class PreferenceUtils {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(AppLoader.getInstance());
	}

	public static int getInt(String key) {
		// An absent key reads as 0; for getBoolean, an absent key reads as false.
		return getInt(key, 0);
	}

	public static int getInt(String key, int defValue) {
		return prefs().getInt(key, defValue);
	}

	public static boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}

	public static void put(String key, boolean value) {
		// commit writes synchronously on the calling thread.
		prefs().edit().putBoolean(key, value).commit();
	}

	public static void put(String key, int value) {
		prefs().edit().putInt(key, value).commit();
	}

	public static void remove(String key) {
		prefs().edit().remove(key).commit();
	}
}
