/*
 * Hashes text to its MD5 hex string.
 */
package com.lanmero.yhzx.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/** The MD5 of the UTF-8 text, as 32 lower-case hex digits. */
	public static String encrypt(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The mask makes the byte unsigned, e.g. -1 becomes 255 and prints ff; %02x pads
				// 10 to 0a.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Rethrown unchecked; MD5 and UTF-8 are required on every Java platform.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
