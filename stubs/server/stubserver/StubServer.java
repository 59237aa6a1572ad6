// Stand-in for the app's backend: an HTTP server on 127.0.0.1:8421 for the app's calls, upload, web pages and images.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongFunction;
import java.util.function.LongPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.State.l;
import static stubserver.State.obj;
import static stubserver.State.s;

public final class StubServer {

	public static final int PORT = 8421;
	static final String BASE = "http://127.0.0.1:" + PORT, WEB = "http://m.yhzx-one.example:" + PORT;
	private static final String USER_ID = "yhzx-android", SECRET = "yhzx-local-secret";
	/** The calls the app signs (ParamUtils.setSecret). */
	private static final Set<String> SIGNED = Set.of("postMoAuthCode", "userReg", "userLogin", "findPwd", "verifyCode",
			"receiveCoupon", "addOrder", "finishOrder", "createPrepayNo", "payNotify", "pay_bill", "pay_bill_notify",
			"cancelPaybillOrder");

	/** JVM-wide hooks of the copy that serves: Robolectric loads this class once per sandbox. */
	private static final String RESET = "stubserver.reset", AUTH_CODE = "stubserver.authCode", PUSH = "stubserver.push",
			FAILING = "stubserver.failing";

	private static State state;
	private static final Map<String, byte[]> uploads = new HashMap<>();
	private static byte[] placeholder;

	/** Starts the server once in this JVM; later calls do nothing. */
	public static synchronized void start() {
		if (System.getProperties().containsKey(RESET)) return;
		resetHere();
		HttpServer server;
		try {
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			for (int i = 0; i < 64 * 64; i++) img.setRGB(i % 64, i / 64, 0x9fb6cd);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			placeholder = png.toByteArray();
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		System.getProperties().put(FAILING, new AtomicBoolean());
		server.createContext("/", StubServer::handle);
		server.start();
		PushServer.start(StubServer::xmppPasswordHere);
		System.getProperties().put(RESET, (Runnable) StubServer::resetHere);
		System.getProperties().put(AUTH_CODE, (LongFunction<String>) StubServer::authCodeHere);
		System.getProperties().put(PUSH, (LongPredicate) StubServer::pushHere);
	}

	/** Back to the seed (starting the server if needed): state, auth codes and uploads. */
	public static void reset() {
		start();
		((Runnable) System.getProperties().get(RESET)).run();
	}

	/** While on, every request is answered HTTP 503, as by a server that is down (reset turns it off). */
	public static void failing(boolean on) {
		start();
		((AtomicBoolean) System.getProperties().get(FAILING)).set(on);
	}

	/** The last auth code postMoAuthCode issued for a mobile number (also printed to stdout). */
	@SuppressWarnings("unchecked")
	public static String authCode(long mt) {
		start();
		return ((LongFunction<String>) System.getProperties().get(AUTH_CODE)).apply(mt);
	}

	/** Pushes a stored message to its user through the push stand-in; false when they are not signed in. */
	public static boolean push(long mid) {
		start();
		return ((LongPredicate) System.getProperties().get(PUSH)).test(mid);
	}

	private static synchronized void resetHere() {
		if (System.getProperties().containsKey(FAILING)) ((AtomicBoolean) System.getProperties().get(FAILING)).set(false);
		state = new State();
		uploads.clear();
	}

	private static synchronized String authCodeHere(long mt) {
		return state.authCode(mt);
	}

	private static synchronized boolean pushHere(long mid) {
		return state.push(mid);
	}

	private static synchronized String xmppPasswordHere(String user) {
		return state.xmppPassword(user);
	}

	public static void main(String[] args) {
		start();
		System.out.println("stand-in server on " + BASE + ", push stand-in on 127.0.0.1:" + PushServer.PORT);
	}

	private static void handle(HttpExchange ex) throws IOException {
		if (((AtomicBoolean) System.getProperties().get(FAILING)).get()) {
			send(ex, 503, "text/plain", "unavailable".getBytes(UTF_8));
			return;
		}
		try {
			String[] seg = ex.getRequestURI().getRawPath().substring(1).split("/", -1);
			List<String> args = new ArrayList<>();
			for (int i = 1; i < seg.length; i++) args.add(URLDecoder.decode(seg[i], UTF_8));
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			switch (seg[0]) {
			case "img":
				send(ex, 200, "image/png", placeholder);
				return;
			case "upload": {
				byte[] file;
				synchronized (StubServer.class) {
					file = uploads.get(args.isEmpty() ? "" : args.get(0));
				}
				if (file == null) send(ex, 404, "text/plain", "no such file".getBytes(UTF_8));
				else send(ex, 200, URLConnection.guessContentTypeFromName(args.get(0)), file);
				return;
			}
			case "uploadCommentPic":
				json(ex, 200, upload(ex));
				return;
			case "getInfoDetail": case "getSharedetail": case "getGrabSharedetail": case "shareApp": {
				String html;
				synchronized (StubServer.class) {
					html = page(seg[0], query.getOrDefault("id", ""));
				}
				send(ex, html == null ? 404 : 200, "text/html; charset=utf-8", (html == null ? doc("页面不存在", "") : html).getBytes(UTF_8));
				return;
			}
			}
			boolean post = "POST".equals(ex.getRequestMethod());
			json(ex, 200, call(seg[0], args, post ? form(new String(ex.getRequestBody().readAllBytes(), UTF_8)) : query, post));
		} catch (RuntimeException e) {
			e.printStackTrace();
			json(ex, 500, State.reply(1, "服务器错误", null));
		}
	}

	private static JsonObject call(String name, List<String> args, Map<String, String> p, boolean post) {
		if (!USER_ID.equals(p.get("u"))) return State.reply(1, "应用未授权", null);
		String biz = p.getOrDefault("biz", "{}");
		if ((SIGNED.contains(name) || p.containsKey("s")) && !sign(p.get("t"), biz).equals(p.get("s")))
			return State.reply(1, "签名错误", null);
		synchronized (StubServer.class) {
			try {
				return state.call(name, args, post ? JsonParser.parseString(biz).getAsJsonObject() : new JsonObject());
			} catch (State.Fail f) {
				return State.reply(f.code, f.getMessage(), null);
			}
		}
	}

	/** The comment picture: multipart u, t, s (signed over ID=comment_pic) and file. */
	private static JsonObject upload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
		Map<String, String> fields = new HashMap<>();
		String file = null, fileName = "";
		for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0) continue;
			String content = part.substring(head + 4, part.length() - 2);
			Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(part.substring(0, head));
			Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, head));
			if (fn.find()) {
				file = content;
				fileName = fn.group(1);
			} else if (name.find()) {
				fields.put(name.group(1), new String(content.getBytes(ISO_8859_1), UTF_8));
			}
		}
		if (file == null || !USER_ID.equals(fields.get("u")) || !sign(fields.get("t"), "comment_pic").equals(fields.get("s")))
			return obj("state", 0, "msg", "上传失败");
		synchronized (StubServer.class) {
			String key = "c" + (uploads.size() + 1) + (fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : ".jpg");
			uploads.put(key, file.getBytes(ISO_8859_1));
			return obj("state", 1, "url", BASE + "/upload/" + key);
		}
	}

	/** The web pages of getOtherUrl (?id=&uid=) and getShareAppUrl; null for an unknown id. */
	private static String page(String name, String id) {
		if (name.equals("shareApp")) return doc("汽车养护", "<p>找附近的汽车服务门店，预约保养维修，领取优惠券。</p>");
		long n = id.isEmpty() ? 0 : (long) Double.parseDouble(id);
		if (name.equals("getGrabSharedetail")) {
			JsonObject c = state.find("coupons", n);
			return c == null ? null : doc(s(c, "name"), "<img src=\"" + esc(s(c, "head_pic")) + "\"><p>￥" + s(c, "price") + "</p><p>"
					+ esc(s(c, "summary")) + "</p>" + s(c, "content"));
		}
		JsonObject a = state.find("articles", n);
		if (a == null) return null;
		String body = "<img src=\"" + esc(s(a, "image")) + "\"><p>" + esc(s(a, "summary")) + "</p>" + s(a, "content");
		return doc(s(a, "title"), name.equals("getInfoDetail") ? body + buttons(a) : body);
	}

	/** Buttons that call the app's JS bridge handlers (bridgedemo/JSCmds); the answer shows below them. */
	private static String buttons(JsonObject a) {
		long id = l(a, "id"), store = l(a, "store_id");
		StringBuilder b = new StringBuilder("<p>");
		b.append(button("收藏", "add_favorite", obj("id", id)));
		b.append(button("取消收藏", "remove_favorite", obj("id", id)));
		b.append(button("分享", "shared_news", obj("title", s(a, "title"), "summery", s(a, "summary"),
				"url", WEB + "/getSharedetail?id=" + id, "imgurl", s(a, "image"))));
		b.append(button("扫一扫", "scan_code", new JsonObject()));
		if (store > 0) {
			b.append(button("关注门店", "focus_store", obj("id", store)));
			b.append(button("去门店", "go_storedetail", obj("id", store, "source", 0)));
		}
		if (l(a, "coupon_id") > 0) b.append(button("优惠券", "go_couponsdetail", obj("id", l(a, "coupon_id"), "source", 0)));
		if (l(a, "product_id") > 0) b.append(button("套餐", "go_packdetail", obj("id", l(a, "product_id"), "source", 0)));
		if (l(a, "deal_id") > 0) b.append(button("抢购", "go_grabsdetail", obj("id", l(a, "deal_id"), "source", 0)));
		return b.append("</p><p id=\"answer\"></p><script>function call(name, data) {"
				+ " window.WebViewJavascriptBridge.callHandler(name, data, function(answer) {"
				+ " document.getElementById('answer').textContent = answer; }); }</script>").toString();
	}

	private static String button(String label, String handler, JsonObject payload) {
		return "<button onclick=\"" + esc("call('" + handler + "', JSON.stringify(" + payload + "))") + "\">" + label + "</button> ";
	}

	private static String doc(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	static String sign(String t, String id) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5")
					.digest(("UserID=" + USER_ID + "&PSW=" + SECRET + "&Timestamp=" + t + "&ID=" + id).getBytes(UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte x : md5) hex.append(String.format("%02x", x & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null && !s.isEmpty()) {
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
			}
		}
		return m;
	}

	private static void json(HttpExchange ex, int status, JsonObject reply) throws IOException {
		send(ex, status, "application/json; charset=utf-8", reply.toString().getBytes(UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
