package stubserver;

import com.google.gson.JsonObject;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for WeChat's sign-in web API (https://api.weixin.qq.com/sns/...) that WXEntryActivity calls:
 * oauth2/access_token trades a code issued here, for the manifest's app id and secret, for a token;
 * userinfo gives that token's account. A JVM-wide https handler answers that host; other hosts go the
 * usual way.
 */
public final class WeChatStandIn {

	/** JVM-wide, like the handler: code -> {unionid, nickname}. */
	private static final String CODES = "wechat.standin.codes";

	/** A code for a sign-in to the WeChat account unionid. */
	@SuppressWarnings("unchecked")
	public static synchronized String authorize(String unionid, String nickname) throws IOException {
		if (!System.getProperties().containsKey(CODES)) {
			URL usual = new URL("https://usual.invalid/");
			Map<String, String[]> codes = new ConcurrentHashMap<String, String[]>();
			System.getProperties().put(CODES, codes);
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					// a URL made against another takes that one's (the usual) handler
					return "api.weixin.qq.com".equals(url.getHost()) ? answer(codes, url)
							: new URL(usual, url.toString()).openConnection();
				}
			});
		}
		((Map<String, String[]>) System.getProperties().get(CODES)).put("code-" + unionid, new String[] { unionid, nickname });
		return "code-" + unionid;
	}

	private static URLConnection answer(Map<String, String[]> codes, URL url) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : url.getQuery().split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
		}
		JsonObject out = new JsonObject();
		String code = query.get("code"), token = query.getOrDefault("access_token", "");
		String[] account = token.startsWith("token-") ? codes.get(token.substring(6)) : null;
		if (url.getPath().equals("/sns/oauth2/access_token")) {
			if (!"wx-yhzx-local".equals(query.get("appid")) || !"wx-yhzx-local-secret".equals(query.get("secret"))) {
				out.addProperty("errmsg", "invalid appsecret");
			} else if (codes.containsKey(code)) {
				out.addProperty("access_token", "token-" + code);
				out.addProperty("openid", "openid-" + code);
			} else {
				out.addProperty("errmsg", "invalid code");
			}
		} else if (url.getPath().equals("/sns/userinfo") && account != null) {
			out.addProperty("unionid", account[0]);
			out.addProperty("nickname", account[1]);
			out.addProperty("headimgurl", "");
		} else {
			out.addProperty("errmsg", "invalid credential");
		}
		byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
		return new HttpURLConnection(url) {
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
		};
	}
}
