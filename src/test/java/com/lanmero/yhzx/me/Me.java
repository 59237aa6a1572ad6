package com.lanmero.yhzx.me;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

/** For the Me tab's list tests: a signed-in user and the server stand-in's state read over HTTP. */
final class Me {

	private Me() {
	}

	/** The server's reply to GET /path (a getUrl name and its arguments). */
	static JsonObject get(String path) throws Exception {
		URL url = new URL("http://127.0.0.1:" + StubServer.PORT + "/" + path + "?u=yhzx-android");
		try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(in).getAsJsonObject();
		}
	}

	/** The server's reply to an unsigned POST of name with the business parameters biz. */
	static JsonObject post(String name, String biz) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.PORT + "/" + name).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("u=yhzx-android&biz=" + URLEncoder.encode(biz, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(in).getAsJsonObject();
		}
	}
}
