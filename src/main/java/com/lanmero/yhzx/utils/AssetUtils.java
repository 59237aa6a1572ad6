/*
 * Reads an asset's whole text as UTF-8.
 */
package com.lanmero.yhzx.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AssetUtils {

	/** The UTF-8 text of an asset, or null when it can't be read. */
	public static StringBuilder readFile(Context context, String assetName) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getAssets().open(assetName), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[4096];
			int n;
			// Appends only the n chars each read returned; read gives -1 at the end of the asset.
			while ((n = reader.read(buf)) != -1) {
				sb.append(buf, 0, n);
			}
			reader.close();
			return sb;
		} catch (IOException e) {
			e.printStackTrace();
			// Any read failure yields null, so callers must check for it.
			return null;
		}
	}
}
