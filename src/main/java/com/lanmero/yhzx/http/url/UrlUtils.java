package com.lanmero.yhzx.http.url;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lanmero.yhzx.AppLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the server's addresses from the manifest's meta-data: server_url (the API), web_url (the
 * web pages shown in the app and shared), api_user_id and api_secret (the app's credentials).
 * A call is server_url/name with each argument as one more path segment.
 */
public class UrlUtils {

	private static final String[] OTHER_ARG_NAMES = { "id", "uid" };

	/** The meta-data, read once. */
	private static Bundle meta;

	public static String getUrl(String name, Object... args) {
		StringBuilder url = new StringBuilder(getMeta("server_url")).append('/').append(name);
		for (Object arg : args) {
			url.append('/').append(encode(String.valueOf(arg)));
		}
		return url.toString();
	}

	/** A web page: web_url/name?id=first&uid=second. */
	public static String getOtherUrl(String name, Object... args) {
		StringBuilder url = new StringBuilder(getMeta("web_url")).append('/').append(name);
		for (int i = 0; i < args.length; i++) {
			url.append(i == 0 ? '?' : '&').append(OTHER_ARG_NAMES[i]).append('=')
					.append(encode(String.valueOf(args[i])));
		}
		return url.toString();
	}

	public static String getShareAppUrl() {
		return getMeta("web_url") + "/shareApp";
	}

	public static String getUploadCommentPic() {
		return getMeta("server_url") + "/uploadCommentPic";
	}

	public static String getUserId() {
		return getMeta("api_user_id");
	}

	public static String getSecret() {
		return getMeta("api_secret");
	}

	private static String getMeta(String key) {
		if (meta == null) {
			AppLoader app = AppLoader.getInstance();
			try {
				meta = app.getPackageManager().getApplicationInfo(app.getPackageName(),
						PackageManager.GET_META_DATA).metaData;
			} catch (PackageManager.NameNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return meta.getString(key);
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
