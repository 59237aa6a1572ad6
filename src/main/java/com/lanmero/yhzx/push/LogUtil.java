/*
 * Builds log tags by joining "Androidpn", an underscore and the class's simple name.
 */
package com.lanmero.yhzx.push;

public class LogUtil {

	public static String makeLogTag(Class cls) {
		return "Androidpn" + "_" + cls.getSimpleName();
	}

}
