package com.lanmero.yhzx.wxapi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;

/**
 * Stand-in for WeChat's sign-in web API (https://api.weixin.qq.com/sns/...), which WXEntryActivity
 * calls with the code a sign-in answer carries: oauth2/access_token trades a code it issued, for the
 * app id and secret in the manifest, for a token, and userinfo gives that token's account (unionid,
 * nickname, avatar). A JVM-wide URL handler answers that host; every other https URL goes the usual way.
 */
final class WeChatStandIn {

	private static final String HOST = "api.weixin.qq.com", APP_ID = "wx-yhzx-local", SECRET = "wx-yhzx-local-secret";
	/** JVM-wide, like the handler: code -> {unionid, nickname}. */
	private static final String CODES = "wechat.standin.codes";

	private WeChatStandIn() {
	}

	/** A code for a sign-in to the WeChat account unionid (installing the stand-in if needed). */
	static String authorize(String unionid, String nickname) {
		String code = "code-" + unionid;
		codes().put(code, new String[] { unionid, nickname });
		return code;
	}

	@SuppressWarnings("unchecked")
	private static synchronized Map<String, String[]> codes() {
		if (!System.getProperties().containsKey(CODES)) {
			final URL usual;
			try {
				usual = new URL("https://usual.invalid/");
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			final Map<String, String[]> codes = new ConcurrentHashMap<String, String[]>();
			System.getProperties().put(CODES, codes);
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					// a URL made against one of the usual handler takes that handler
					return HOST.equals(url.getHost()) ? new Answer(url, answer(codes, url)) : new URL(usual, url.toString()).openConnection();
				}
			});
		}
		return (Map<String, String[]>) System.getProperties().get(CODES);
	}

	private static String answer(Map<String, String[]> codes, URL url) throws UnsupportedEncodingException {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : url.getQuery().split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		JsonObject out = new JsonObject();
		if (url.getPath().equals("/sns/oauth2/access_token")) {
			if (!APP_ID.equals(query.get("appid")) || !SECRET.equals(query.get("secret"))) {
				return error(out, 40125, "invalid appsecret");
			}
			if (!codes.containsKey(query.get("code"))) return error(out, 40029, "invalid code");
			out.addProperty("access_token", "token-" + query.get("code"));
			out.addProperty("openid", "openid-" + query.get("code"));
			out.addProperty("expires_in", 7200);
		} else if (url.getPath().equals("/sns/userinfo")) {
			String token = query.get("access_token");
			String[] account = token == null || !token.startsWith("token-") ? null : codes.get(token.substring(6));
			if (account == null) return error(out, 40001, "invalid credential");
			out.addProperty("openid", query.get("openid"));
			out.addProperty("unionid", account[0]);
			out.addProperty("nickname", account[1]);
			out.addProperty("headimgurl", "");
		} else {
			return error(out, 40066, "invalid url");
		}
		return out.toString();
	}

	private static String error(JsonObject out, int code, String msg) {
		out.addProperty("errcode", code);
		out.addProperty("errmsg", msg);
		return out.toString();
	}

	/** An https answer given here. */
	private static final class Answer extends HttpURLConnection {
		private final byte[] body;

		Answer(URL url, String body) {
			super(url);
			this.body = body.getBytes(StandardCharsets.UTF_8);
		}

		@Override
		public void connect() {
		}

		@Override
		public void disconnect() {
		}

		@Override
		public boolean usingProxy() {
			return false;
		}

		@Override
		public int getResponseCode() {
			return 200;
		}

		@Override
		public InputStream getInputStream() {
			return new ByteArrayInputStream(body);
		}
	}
}
