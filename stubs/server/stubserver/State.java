// Stand-in for the app's backend: its in-memory state, seeded from seed.json, and the work of each call.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Holds the whole backend as one mutable JSON tree read from the seed.json resource, and answers
 * each named call by reading and changing that tree in place. call picks the work by name and
 * hands it positional string arguments a or a JSON body b. Each successful call returns the code,
 * msg and data object built by reply; a refused call throws Fail, whose code and message become
 * the reply. Rows returned by find, user, need or order are the stored objects, so a change to
 * them is a change to db, and replies that add fields work on a deepCopy. Messages made here are
 * pushed at once through PushServer, keyed by the user's xmpp_user. There is no locking.
 */
class State {

	/** A refused call; its code and msg are the reply. */
	static class Fail extends RuntimeException {
		/**
		 * 1 for the ordinary refusals made by fail; 302 when a WeChat login finds no account.
		 */
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	/**
	 * Status groups behind the state checks: UNPAID may still be paid (11 is a failed payment that
	 * notify accepts again), SERVING is paid or booked but not finished, and REFUND is what the
	 * refunds tab lists.
	 */
	private static final List<Long> UNPAID = List.of(10L, 11L), SERVING = List.of(21L, 40L, 85L),
			REFUND = List.of(60L, 61L, 62L, 63L, 91L);

	/**
	 * Each table is a JSON array under its name (users, stores, orders, holdings and so on), next
	 * to single settings such as coin_rate, pay and upgrade; nothing writes it back to disk.
	 */
	private final JsonObject db;
	/**
	 * The pending SMS code per phone number: a new request replaces the old code and a passed
	 * check removes it, so each code works once.
	 */
	private final Map<Long, String> authCodes = new HashMap<>();
	private final Random random = new Random();
	/**
	 * Made on the first prepay that is not WeChat, then reused for every later one.
	 */
	private KeyPair payKeys;

	State() {
		// A missing resource makes getResourceAsStream give null and the reader constructor throw.
		try (Reader in = new InputStreamReader(State.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
			db = JsonParser.parseReader(in).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	String authCode(long mt) {
		return authCodes.get(mt);
	}

	/**
	 * Gives null when no row has that id.
	 */
	JsonObject find(String table, long id) {
		return find(t(table), "id", id);
	}

	/**
	 * Missing arguments read as "" or 0 through str and num, and absent body fields as "" or 0
	 * through s and l; an unknown name is refused.
	 */
	JsonObject call(String name, List<String> a, JsonObject b) {
		switch (name) {
		case "postMoAuthCode": return postMoAuthCode(b);
		case "userReg": return userReg(b);
		case "userLogin": return userLogin(b);
		case "findPwd": {
			// The user must exist and the SMS code must match; checkCode consumes the code before
			// the new password is stored.
			JsonObject u = find(t("users"), "mt", l(b, "mt"));
			if (u == null) throw fail("用户不存在");
			checkCode(l(b, "mt"), s(b, "auth_code"));
			u.addProperty("psw", s(b, "psw"));
			return ok(null, "密码修改成功");
		}
		case "getUserInfo": return ok(userInfo(user(num(a, 0))));
		case "perfectUserInfo":
			user(l(b, "user_id")).addProperty("nickname", s(b, "nickname"));
			return ok(null, "保存成功");
		case "getMyCars": return ok(user(num(a, 0)).get("cars"));
		case "getCarList": return getCarList(str(a, 0));
		case "addCar": return addCar(b);
		case "setDefaultCar": {
			// Cars are matched by carKey; after the check only cars with that key get is_default 1
			// and all others 0.
			JsonArray cars = user(l(b, "user_id")).getAsJsonArray("cars");
			String key = s(b, "car_id");
			if (each(cars).stream().noneMatch(c -> carKey(c).equals(key))) throw fail("车辆不存在");
			for (JsonObject c : each(cars)) c.addProperty("is_default", carKey(c).equals(key) ? 1 : 0);
			return ok(null, "设置成功");
		}
		case "delCar": {
			JsonArray cars = user(l(b, "user_id")).getAsJsonArray("cars");
			// Removes every car whose key is listed; if the default went too, the first remaining
			// car becomes default. Example: cars A (default) and B, deleting A leaves B with
			// is_default 1.
			List<String> ids = each(b.getAsJsonArray("car_ids"), JsonElement::getAsString);
			if (!remove(cars, c -> ids.contains(carKey(c)))) throw fail("车辆不存在");
			if (cars.size() > 0 && each(cars).stream().noneMatch(c -> l(c, "is_default") == 1))
				cars.get(0).getAsJsonObject().addProperty("is_default", 1);
			return ok(null, "删除成功");
		}
		case "getServices": return getServices(num(a, 0));
		case "getNearStores": return getNearStores(a);
		case "getStore": return getStore(num(a, 0), str(a, 1));
		case "getComments":
			// Args: store, product (0 for all of the store's), page, limit.
			need("stores", num(a, 0), "门店不存在");
			return ok(comments(num(a, 0), num(a, 1), num(a, 2), num(a, 3)));
		case "getProduct": {
			// Copied so the added store and comments stay out of the stored product; comments
			// holds only the newest one plus total_num.
			JsonObject p = need("products", num(a, 0), "套餐不存在").deepCopy();
			p.add("store", storeOut(need("stores", l(p, "store_id"), "门店不存在"), 0, 0));
			p.add("comments", comments(l(p, "store_id"), l(p, "id"), 1, 1));
			return ok(p);
		}
		case "getOrderTime": return ok(orderTime(need("stores", num(a, 0), "门店不存在")));
		case "getIndex":
			// The focus entries are those with rec_code app_index.
			return ok(obj("focus_info", arr(focus("app_index")), "services_info", db.get("index_services")));
		// Args: limit, rec code, page.
		case "getRecommends": return ok(arr(page(focus(str(a, 1)), num(a, 2), num(a, 0))));
		case "getConfig":
			return ok(arr(rows("config").stream().filter(c -> s(c, "group").equals(str(a, 0))).collect(Collectors.toList())));
		case "getSnOwener": {
			// An empty sn is refused before searching, so a store whose sn is an empty string
			// never matches.
			JsonObject st = str(a, 0).isEmpty() ? null : find(t("stores"), "sn", str(a, 0));
			if (st == null) throw fail("设备未登记");
			return ok(obj("store_id", l(st, "id")));
		}
		case "upgrade": {
			JsonObject up = db.getAsJsonObject("upgrade");
			// Refused when the client's build is at or above the seeded one: with seed 12, build
			// 12 is refused and build 11 gets a copy of the upgrade record.
			if (l(b, "build_ver") >= l(up, "build_ver")) throw fail("已是最新版本");
			JsonObject answer = up.deepCopy();
			// builds of a channel named in forced_channels must upgrade (upgrade_type 1)
			if (each(up.getAsJsonArray("forced_channels"), JsonElement::getAsString).contains(s(b, "channel_code"))) answer.addProperty("upgrade_type", 1);
			return ok(answer);
		}
		case "createFollow": {
			// Both user and store must exist; following a store again succeeds without adding a
			// second row.
			long uid = l(user(l(b, "user_id")), "id"), store = l(need("stores", l(b, "store_id"), "门店不存在"), "id");
			if (!followed(uid, store)) t("follows").add(obj("uid", uid, "store_id", store));
			return ok(null, "关注成功");
		}
		case "destoryFollow":
			// Matches the body's ids directly, without looking the user up; refused only when no
			// row matched.
			if (!remove(t("follows"), f -> l(f, "uid") == l(b, "user_id") && l(f, "store_id") == l(b, "store_id")))
				throw fail("未关注该门店");
			return ok(null, "已取消关注");
		case "isFollowed": return ok(obj("is_followed", followed(num(a, 0), num(a, 1)) ? 1 : 0));
		case "getMyFollows": {
			// Args: uid, name filter, -, lat, lng. An empty filter keeps every followed store,
			// since any name contains "".
			long uid = l(user(num(a, 0)), "id");
			return ok(arr(rows("stores").stream().filter(st -> followed(uid, l(st, "id")) && s(st, "name").contains(str(a, 1)))
					.map(st -> storeOut(st, dbl(a, 3), dbl(a, 4))).collect(Collectors.toList())));
		}
		case "addFavorites": {
			// Only articles can be favourited here; the same user favouriting the same article
			// twice is refused.
			long uid = l(user(l(b, "uid")), "id"), id = l(need("articles", l(b, "target_id"), "资讯不存在"), "id");
			if (rows("favorites").stream().anyMatch(f -> l(f, "uid") == uid && l(f, "target_id") == id)) throw fail("已收藏");
			t("favorites").add(obj("id", nextId("favorites"), "uid", uid, "target_id", id, "fav_type", l(b, "fav_type")));
			return ok(null, "收藏成功");
		}
		case "delFavorite":
			// delFavorite matches by article id, delFavorites by favourite row id; both stay
			// within the body's uid.
			if (!remove(t("favorites"), f -> l(f, "uid") == l(b, "uid") && l(f, "target_id") == l(b, "target_id")))
				throw fail("未收藏该资讯");
			return ok(null, "已取消收藏");
		case "delFavorites": {
			List<Long> ids = each(b.getAsJsonArray("ids"), JsonElement::getAsLong);
			if (!remove(t("favorites"), f -> l(f, "uid") == l(b, "uid") && ids.contains(l(f, "id")))) throw fail("收藏不存在");
			return ok(null, "删除成功");
		}
		case "getFavorites": {
			long uid = l(user(num(a, 2)), "id");
			// Args: page, limit, uid, title filter. A favourite whose article is gone gives id 0
			// and an empty title, since s and l read a null row as empty; total_num counts after
			// the filter, before paging.
			List<JsonObject> all = rows("favorites").stream().filter(f -> l(f, "uid") == uid).map(f -> {
				JsonObject art = find("articles", l(f, "target_id"));
				return obj("id", l(f, "id"), "target_id", l(art, "id"), "title", s(art, "title"), "image", s(art, "image"),
						"summary", s(art, "summary"));
			}).filter(f -> s(f, "title").contains(str(a, 3))).collect(Collectors.toList());
			return ok(obj("total_num", all.size(), "list", arr(page(all, num(a, 0), num(a, 1)))));
		}
		case "getYctcategorys": return ok(t("categories"));
		case "getYctlist": {
			// Args: category (0 for all), title filter, page, limit.
			List<JsonObject> all = rows("articles").stream()
					.filter(p -> (num(a, 0) == 0 || l(p, "cate_id") == num(a, 0)) && s(p, "title").contains(str(a, 1)))
					.map(p -> obj("id", l(p, "id"), "image", s(p, "image"), "title", s(p, "title"), "summary", s(p, "summary")))
					.collect(Collectors.toList());
			return ok(obj("total_num", all.size(), "list", arr(page(all, num(a, 2), num(a, 3)))));
		}
		// Args: uid, mid, limit, direction; direction 1 with mid 0 is not newer, so it gives the
		// newest page.
		case "getMyMessage": return getMyMessage(num(a, 0), num(a, 1), num(a, 2), num(a, 3) == 1 && num(a, 1) > 0);
		case "readMyMessage": {
			// Looked up by row id although the field is mid; message gives new rows equal id and
			// mid.
			JsonObject m = find("messages", l(b, "mid"));
			if (m == null || l(m, "uid") != l(b, "uid")) throw fail("消息不存在");
			m.addProperty("status", 1);
			return ok(null, "已读");
		}
		case "cleanMyMessage": {
			List<Long> ids = each(b.getAsJsonArray("mids"), JsonElement::getAsLong);
			// Succeeds even when nothing matched.
			remove(t("messages"), m -> l(m, "uid") == l(b, "uid") && ids.contains(l(m, "id")));
			return ok(null, "已清空");
		}
		case "getUserCoins": return ok(obj("coins", d(user(num(a, 0)), "coins"), "rate", d(db, "coin_rate")));
		case "getMyCode": {
			JsonObject u = user(num(a, 0));
			String code = s(u, "code"), pic = StubServer.BASE + "/img/code-" + code + ".png";
			return ok(obj("code", code, "pic", pic, "msg", "好友填写您的推荐码，双方各得" + l(db, "recommend_award") + "个一号币",
					"share_msg", "注册后填写我的推荐码" + code + "，领取一号币", "share_pic", pic));
		}
		case "verifyCode": return verifyCode(b);
		// Args: coupon id, lat, lng, uid.
		case "getStoreCoupon": return ok(couponOut(need("coupons", num(a, 0), "优惠券不存在"), num(a, 3), dbl(a, 1), dbl(a, 2)));
		case "receiveCoupon": return receiveCoupon(b);
		case "getMyCoupons": return getMyCoupons(num(a, 0), num(a, 1), num(a, 2), num(a, 4));
		case "getMyCoupon": {
			// Args: uid, holding id.
			JsonObject h = find("holdings", num(a, 1));
			if (h == null || l(h, "uid") != num(a, 0)) throw fail("优惠券不存在");
			return ok(holdingOut(h));
		}
		case "getValidCoupons": return getValidCoupons(a);
		case "getActivitys": return getActivitys(a);
		case "addOrder": return addOrder(b);
		case "getOrders": return getOrders(num(a, 0), num(a, 1), num(a, 2), num(a, 3));
		case "getOrder": return ok(orderOut(order(num(a, 0), num(a, 1))));
		case "cancelOrder": return cancelOrder(order(l(b, "user_id"), l(b, "order_id")));
		case "finishOrder": {
			JsonObject o = order(l(b, "user_id"), l(b, "order_id"));
			// Only a SERVING order can end; status 90 with is_comments 0 puts it in the to-comment
			// tab.
			if (!SERVING.contains(l(o, "status"))) throw fail("订单当前状态不能完成");
			o.addProperty("status", 90);
			o.addProperty("finish_time", now());
			return ok(null, "订单已完成");
		}
		case "addComment": return addComment(b);
		case "createPrepayNo": {
			JsonObject o = order(l(b, "user_id"), l(b, "order_id"));
			if (!UNPAID.contains(l(o, "status"))) throw fail("订单不能支付");
			// The paid amount must match actual_price within half a cent: 100 against 100.00
			// passes, 99.99 against 100 is refused.
			if (Math.abs(d(b, "price") - d(o, "actual_price")) > 0.005) throw fail("支付金额有误");
			return ok(prepay(l(b, "pay_type"), s(o, "order_no")));
		}
		case "payNotify": {
			JsonObject o = order(l(b, "user_id"), l(b, "order_id"));
			// Status "1" moves the order to 21 and gives it a fresh service code; anything else
			// leaves it at 11 and refuses.
			return notify(o, s(b, "status"), 21, () -> o.addProperty("service_code", code6()));
		}
		case "get_pay_setting":
			// The user lookup only refuses unknown users; the reply is the store's stored pay_bill
			// object.
			user(l(b, "uid"));
			return ok(billRule(need("stores", l(b, "store_id"), "门店不存在")));
		case "pay_bill": return payBill(b);
		case "pay_bill_notify": {
			JsonObject bill = bill(l(b, "uid"), l(b, "order_id"));
			// A paid bill goes to 50 and becomes refundable.
			return notify(bill, s(b, "status"), 50, () -> bill.addProperty("is_refund_able", 1));
		}
		case "payOrders": {
			long uid = l(user(num(a, 2)), "id");
			// Args: page, limit, uid; newest bill first.
			return ok(obj("list", arr(page(byIdDesc(rows("bills").stream().filter(p -> l(p, "uid") == uid)), num(a, 0), num(a, 1)))));
		}
		case "payOrder": return ok(bill(num(a, 0), num(a, 1)));
		case "cancelPaybillOrder": {
			JsonObject bill = bill(l(b, "uid"), l(b, "order_id"));
			// A paid, refundable bill goes to 20 and cannot be refunded again; an unpaid one (10
			// or 11) goes to 51; any other status is refused.
			if (l(bill, "status") == 50 && l(bill, "is_refund_able") == 1) {
				bill.addProperty("status", 20);
				bill.addProperty("is_refund_able", 0);
				return ok(null, "已申请退款");
			}
			if (!UNPAID.contains(l(bill, "status"))) throw fail("当前状态不能取消");
			bill.addProperty("status", 51);
			return ok(null, "订单已取消");
		}
		default: throw fail("接口不存在");
		}
	}

	// accounts

	private JsonObject postMoAuthCode(JsonObject b) {
		// src 1 needs a number not yet registered and src 2 a registered one; other src values
		// skip that check. The code is printed to standard output, as no SMS is sent here.
		long mt = l(b, "mt");
		boolean known = find(t("users"), "mt", mt) != null;
		if (l(b, "src") == 1 && known) throw fail("该手机号已注册");
		if (l(b, "src") == 2 && !known) throw fail("该手机号未注册");
		String code = code6();
		authCodes.put(mt, code);
		System.out.println("auth code for " + mt + ": " + code);
		return ok(null, "验证码已发送");
	}

	private void checkCode(long mt, String code) {
		// With no pending code any input fails; a wrong code leaves the pending one in place for
		// another try.
		if (!code.equals(authCodes.get(mt))) throw fail("验证码错误");
		authCodes.remove(mt);
	}

	private JsonObject userReg(JsonObject b) {
		// The number must be free before the SMS code is consumed. The new user's code is YH plus
		// the id padded to four digits (id 7 gives YH0007) and is the referral code; xmpp_user u7
		// with a random hex xmpp_pwd is the push login PushServer checks.
		long mt = l(b, "mt");
		if (find(t("users"), "mt", mt) != null) throw fail("该手机号已注册");
		checkCode(mt, s(b, "auth_code"));
		long id = nextId("users");
		JsonObject u = obj("id", id, "mt", mt, "psw", s(b, "psw"), "nickname", s(b, "nickname"), "portrait", s(b, "portrait"),
				"sex", 0, "area_code", 0, "memo", "", "coins", 0, "code", String.format("YH%04d", id), "used_code", "",
				"open_web_uid", s(b, "open_web_uid"), "xmpp_user", "u" + id, "xmpp_pwd", Long.toHexString(random.nextLong()),
				"cars", new JsonArray());
		t("users").add(u);
		return ok(userInfo(u), "注册成功");
	}

	private JsonObject userLogin(JsonObject b) {
		JsonObject u;
		if (l(b, "login_type") == 4) {
			u = s(b, "open_web_uid").isEmpty() ? null : find(t("users"), "open_web_uid", s(b, "open_web_uid"));
			// Login by open_web_uid needs no password; an empty uid is refused before searching,
			// and a miss uses code 302 instead of 1.
			if (u == null) throw new Fail(302, "该微信尚未注册");
		} else {
			u = find(t("users"), "mt", l(b, "mt"));
			if (u == null) throw fail("用户不存在");
			// Passwords compare as plain strings.
			if (!s(u, "psw").equals(s(b, "psw"))) throw fail("密码错误");
		}
		return ok(userInfo(u), "登录成功");
	}

	private static JsonObject userInfo(JsonObject u) {
		// The copy drops psw and adds user_id equal to id; the stored row keeps its password.
		JsonObject o = u.deepCopy();
		o.remove("psw");
		o.addProperty("user_id", l(u, "id"));
		return o;
	}

	/**
	 * Throws instead of returning null, so every call that starts from user refuses an unknown id.
	 */
	private JsonObject user(long id) {
		JsonObject u = find("users", id);
		if (u == null) throw fail("用户不存在");
		return u;
	}

	private JsonObject verifyCode(JsonObject b) {
		// owner == u compares identities, which works because find returns the stored rows. Each
		// user may enter one code and both sides gain recommend_award coins: with award 5, a user
		// at 0 and an owner at 10 end at 5 and 15.
		JsonObject u = user(l(b, "uid")), owner = find(t("users"), "code", s(b, "code"));
		if (owner == null) throw fail("推荐码无效");
		if (owner == u) throw fail("不能填写自己的推荐码");
		if (!s(u, "used_code").isEmpty()) throw fail("您已填写过推荐码");
		long award = l(db, "recommend_award");
		u.addProperty("used_code", s(owner, "code"));
		u.addProperty("coins", d(u, "coins") + award);
		owner.addProperty("coins", d(owner, "coins") + award);
		return ok(null, "验证成功，获得" + award + "个一号币");
	}

	// cars: ids nest, a series id starts with its brand's and a model id with its series'

	private JsonObject getCarList(String id) {
		// "0" lists the brands, a brand id its series and a series id its models; a model id or an
		// unknown id is refused. brand stays null only for the brand list.
		JsonArray kids = "0".equals(id) ? t("brands") : null;
		JsonObject brand = null;
		for (JsonObject br : each(t("brands"))) {
			if (s(br, "id").equals(id)) { kids = br.getAsJsonArray("series"); brand = br; }
			for (JsonObject se : each(br.getAsJsonArray("series")))
				if (s(se, "id").equals(id)) { kids = se.getAsJsonArray("models"); brand = br; }
		}
		if (kids == null) throw fail("车型不存在");
		JsonArray out = new JsonArray();
		List<JsonObject> rows = each(kids);
		// the brand list is an A-Z list: by letter
		if (brand == null) rows.sort(Comparator.comparing(c -> s(c, "letter")));
		for (JsonObject c : rows) {
			// Series and models show their brand's letter and icon.
			JsonObject from = brand == null ? c : brand;
			JsonArray next = c.has("series") ? c.getAsJsonArray("series") : c.getAsJsonArray("models");
			// A brand has series and a series has models; a model has neither, so next is null and
			// has_children is 0.
			out.add(obj("id", s(c, "id"), "name", s(c, "name"), "letter", s(from, "letter"), "icon", s(from, "icon"),
					"has_children", next != null && next.size() > 0 ? 1 : 0));
		}
		return ok(out);
	}

	/**
	 * Builds a car down to the level the id names; the parts below it come from empty objects.
	 */
	private JsonObject carInfo(String id) {
		for (JsonObject br : each(t("brands"))) {
			if (s(br, "id").equals(id)) return car(br, new JsonObject(), new JsonObject());
			for (JsonObject se : each(br.getAsJsonArray("series"))) {
				if (s(se, "id").equals(id)) return car(br, se, new JsonObject());
				for (JsonObject mo : each(se.getAsJsonArray("models")))
					if (s(mo, "id").equals(id)) return car(br, se, mo);
			}
		}
		throw fail("车型不存在");
	}

	private static JsonObject car(JsonObject br, JsonObject se, JsonObject mo) {
		// s on an empty object gives "", so a brand-only car has empty series and model fields.
		return obj("brand_id", s(br, "id"), "brand_name", s(br, "name"), "series_id", s(se, "id"), "series_name", s(se, "name"),
				"model_id", s(mo, "id"), "model_name", s(mo, "name"), "is_default", 0, "icon", s(br, "icon"));
	}

	private static String carKey(JsonObject c) {
		// The most specific non-empty id: brand B1, series B101 and no model give B101.
		return !s(c, "model_id").isEmpty() ? s(c, "model_id") : !s(c, "series_id").isEmpty() ? s(c, "series_id") : s(c, "brand_id");
	}

	private JsonObject addCar(JsonObject b) {
		JsonArray cars = user(l(b, "user_id")).getAsJsonArray("cars");
		JsonObject c = carInfo(s(b, "car_id"));
		if (each(cars).stream().anyMatch(o -> carKey(o).equals(carKey(c)))) throw fail("该车型已添加");
		// The first car added becomes the default.
		if (cars.size() == 0) c.addProperty("is_default", 1);
		cars.add(c);
		return ok(null, "添加成功");
	}

	/** Whether a car id fits a list of cars: "-1" is every car, a brand or series id every car below it. */
	private static boolean fits(JsonArray cars, String car) {
		// An empty car id or an empty cars list puts no limit on it. Example: cars [{id "B1"}]
		// fits car B101, which starts with B1.
		if (car.isEmpty() || cars.size() == 0) return true;
		return each(cars).stream().anyMatch(c -> s(c, "id").equals("-1") || car.startsWith(s(c, "id")));
	}

	// services and stores

	private long parent(long service) {
		// The parent service of a child service, or 0 when it is no child.
		for (JsonObject p : each(t("services")))
			for (JsonObject c : each(p.getAsJsonArray("children")))
				if (l(c, "service_id") == service) return l(p, "service_id");
		return 0;
	}

	private boolean serves(long offered, long asked) {
		// Asked 0 means any; otherwise an exact match or the offered child's parent. Example:
		// child 12 under parent 3 serves asks for 3 or 12 but not 13.
		return asked == 0 || offered == asked || parent(offered) == asked;
	}

	/**
	 * Only child services have names here; parents and unknown ids give "".
	 */
	private String serviceName(long service) {
		for (JsonObject p : each(t("services")))
			for (JsonObject c : each(p.getAsJsonArray("children")))
				if (l(c, "service_id") == service) return s(c, "service_name");
		return "";
	}

	private JsonObject getServices(long store) {
		// Store 0 gets the stored tree itself; otherwise copies keep only the store's children,
		// and parents left with none are dropped.
		if (store == 0) return ok(t("services"));
		List<Long> offered = each(need("stores", store, "门店不存在").getAsJsonArray("services"), JsonElement::getAsLong);
		JsonArray out = new JsonArray();
		for (JsonObject p : each(t("services"))) {
			JsonObject q = p.deepCopy();
			remove(q.getAsJsonArray("children"), c -> !offered.contains(l(c, "service_id")));
			if (q.getAsJsonArray("children").size() > 0) out.add(q);
		}
		return ok(out);
	}

	private static JsonObject storeOut(JsonObject st, double lat, double lng) {
		JsonObject o = st.deepCopy();
		// Rounded to whole metres; lat and lng both 0 mean no position, and distance is 0.
		o.addProperty("distance", lat == 0 && lng == 0 ? 0 : Math.round(distance(lat, lng, d(st, "lat"), d(st, "lng"))));
		return o;
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		// Haversine on a sphere of radius 6371000 m: one degree of latitude comes to about 111195
		// m.
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** Args: car, service, page, limit, city code, lat, lng, -, name, store type, order (1 by grade), with packages, type when none. */
	private JsonObject getNearStores(List<String> a) {
		// If nothing matches the store type at 9, the search runs again with the type at 12 when
		// that is non-zero. Rows are graded best first when 10 is 1, else nearest first; total_num
		// counts before paging.
		List<JsonObject> found = nearStores(a, num(a, 9));
		if (found.isEmpty() && num(a, 12) != 0) found = nearStores(a, num(a, 12));
		found.sort(num(a, 10) == 1 ? Comparator.comparingDouble(o -> -d(o, "grade")) : Comparator.comparingDouble(o -> d(o, "distance")));
		List<JsonObject> list = page(found, num(a, 2), num(a, 3));
		// Products go only on the paged rows, which are copies from storeOut, and each must fit
		// the car at 0.
		if (num(a, 11) == 1) for (JsonObject st : list) st.add("products", products(l(st, "id"), str(a, 0)));
		return ok(obj("total_num", found.size(), "list", arr(list)));
	}

	private List<JsonObject> nearStores(List<String> a, long type) {
		return rows("stores").stream()
				.filter(st -> (str(a, 4).isEmpty() || s(st, "city").equals(str(a, 4))) && (type == 0 || l(st, "store_type") == type)
						&& s(st, "name").contains(str(a, 8))
						&& each(st.getAsJsonArray("services"), JsonElement::getAsLong).stream().anyMatch(sv -> serves(sv, num(a, 1))))
				.map(st -> storeOut(st, dbl(a, 5), dbl(a, 6))).collect(Collectors.toList());
	}

	private JsonArray products(long store, String car) {
		// The stored product rows, not copies.
		return arr(rows("products").stream().filter(p -> l(p, "store_id") == store && fits(p.getAsJsonArray("cars"), car))
				.collect(Collectors.toList()));
	}

	private JsonObject comments(long store, long product, long page, long limit) {
		// Newest first by id; product 0 keeps all of the store's comments.
		List<JsonObject> all = byIdDesc(rows("comments").stream()
				.filter(c -> l(c, "store_id") == store && (product == 0 || l(c, "product_id") == product)));
		return obj("total_num", all.size(), "list", arr(page(all, page, limit)));
	}

	private JsonObject getStore(long id, String car) {
		JsonObject st = storeOut(need("stores", id, "门店不存在"), 0, 0);
		// Only coupons of this very store, not store-wide ones (store_id 0); couponOut gets uid 0
		// here.
		st.add("coupons", arr(rows("coupons").stream().filter(c -> l(c, "store_id") == id).map(c -> couponOut(c, 0, 0, 0))
				.collect(Collectors.toList())));
		st.add("products", products(id, car));
		st.add("comments", comments(id, 0, 1, 1));
		return ok(st);
	}

	private boolean followed(long uid, long store) {
		return rows("follows").stream().anyMatch(f -> l(f, "uid") == uid && l(f, "store_id") == store);
	}

	/** The next 7 days' free slots: a slot is full at slot_capacity active bookings. */
	private JsonArray orderTime(JsonObject st) {
		// Seven days starting tomorrow; an order takes a slot while UNPAID or SERVING, a slot is
		// shown while fewer than slot_capacity orders hold it, and days with no free slot are left
		// out. With capacity 2 and two such orders at 10:00, that slot is hidden. DAY_OF_WEEK
		// minus 1 gives week_day 0 for Sunday up to 6 for Saturday.
		JsonArray days = new JsonArray();
		Calendar cal = Calendar.getInstance();
		for (int i = 0; i < 7; i++) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
			// Same format addOrder stores in order_date, so the string comparison finds them.
			String date = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
			JsonArray times = new JsonArray();
			for (String time : each(db.getAsJsonArray("order_times"), JsonElement::getAsString)) {
				long taken = rows("orders").stream().filter(o -> l(o, "store_id") == l(st, "id") && s(o, "order_date").equals(date)
						&& s(o, "order_time").equals(time) && (UNPAID.contains(l(o, "status")) || SERVING.contains(l(o, "status")))).count();
				if (taken < l(db, "slot_capacity")) times.add(obj("time", time));
			}
			if (times.size() > 0) days.add(obj("date", date, "week_day", cal.get(Calendar.DAY_OF_WEEK) - 1, "times", times));
		}
		return days;
	}

	private List<JsonObject> focus(String code) {
		return rows("focus").stream().filter(f -> s(f, "rec_code").equals(code)).collect(Collectors.toList());
	}

	// messages: newest first; direction 0 pages down from mid, 1 gives those above it

	private JsonObject getMyMessage(long uid, long mid, long limit, boolean newer) {
		// Older pages sort by falling mid; newer sorts by rising mid so limit takes those just
		// above mid, then reverses them. With mids 1 to 10, mid 5 and limit 2, older gives 4, 3
		// and newer gives 7, 6. Limit 0, also the value when it is absent, gives an empty list.
		user(uid);
		Stream<JsonObject> mine = rows("messages").stream().filter(m -> l(m, "uid") == uid);
		if (mid > 0) mine = mine.filter(m -> newer ? l(m, "mid") > mid : l(m, "mid") < mid);
		List<JsonObject> list = mine.sorted(Comparator.comparingLong(m -> newer ? l(m, "mid") : -l(m, "mid"))).limit(limit)
				.collect(Collectors.toList());
		if (newer) Collections.reverse(list);
		return ok(arr(list));
	}

	private void message(long uid, int openType, String title, String content, long target) {
		long id = nextId("messages");
		// New rows get mid equal to id, status 0 for unread, and json_content null.
		t("messages").add(obj("id", id, "mid", id, "uid", uid, "status", 0, "open_type", openType, "title", title,
				"content", content, "url", "", "target_id", target, "json_content", null, "create_time", now()));
		// The push result is not used: a user without a push session still finds the message in
		// the list.
		push(id);
	}

	/** Pushes the message to its user's push client; false when they are not signed in there. */
	boolean push(long mid) {
		// Sends through PushServer under the owner's xmpp_user; an unknown owner is refused by
		// user.
		JsonObject m = find("messages", mid);
		return PushServer.send(s(user(l(m, "uid")), "xmpp_user"), m);
	}

	String xmppPassword(String user) {
		// null for an unknown push user, the shape of answer PushServer.start's password lookup
		// expects.
		JsonObject u = find(t("users"), "xmpp_user", user);
		return u == null ? null : s(u, "xmpp_pwd");
	}

	// coupons: "holdings" are the coupons users received; a held coupon shows with the holding's id

	private JsonObject couponOut(JsonObject c, long uid, double lat, double lng) {
		// store_id 0 stands for every store; the stores are sorted nearest first and store_name
		// and distance come from the nearest.
		JsonObject o = c.deepCopy();
		long store = l(c, "store_id");
		List<JsonObject> stores = rows("stores").stream().filter(st -> store == 0 || l(st, "id") == store)
				.map(st -> storeOut(st, lat, lng)).sorted(Comparator.comparingDouble(st -> d(st, "distance"))).collect(Collectors.toList());
		o.add("stores", arr(stores));
		o.addProperty("store_name", store == 0 ? "全部门店" : s(stores.get(0), "name"));
		o.addProperty("distance", d(stores.get(0), "distance"));
		// How many of this coupon uid already holds.
		o.addProperty("user_receive_num", rows("holdings").stream().filter(h -> l(h, "uid") == uid && l(h, "coupon_id") == l(c, "id")).count());
		o.addProperty("current_time", now());
		return o;
	}

	private JsonObject holdingOut(JsonObject h) {
		// The coupon seen through one holding: its id and no are the holding's.
		JsonObject c = couponOut(need("coupons", l(h, "coupon_id"), "优惠券不存在"), l(h, "uid"), 0, 0);
		c.addProperty("id", l(h, "id"));
		c.addProperty("no", s(h, "no"));
		if (d(c, "original_price") <= 0) c.addProperty("original_price", d(c, "price")); // a held coupon's face value, which a booking deducts
		// end_time is compared as text with today's yyyy-MM-dd, so a coupon ending today is still
		// valid; an unused expired one shows status 2 while the stored status stays 0.
		boolean expired = s(c, "end_time").compareTo(now().substring(0, 10)) < 0;
		c.addProperty("status", l(h, "status") == 0 && expired ? 2 : l(h, "status"));
		return c;
	}

	private JsonObject receiveCoupon(JsonObject b) {
		long uid = l(user(l(b, "uid")), "id");
		JsonObject c = need("coupons", l(b, "coupon_id"), "优惠券不存在");
		long mine = rows("holdings").stream().filter(h -> l(h, "uid") == uid && l(h, "coupon_id") == l(c, "id")).count();
		// Times compare as text with now, so gain times must use the same yyyy-MM-dd HH:mm:ss
		// form. get_num counts receipts over all users against publish_num; get_num_limit 0 puts
		// no limit on one user.
		if (now().compareTo(s(c, "gain_start_time")) < 0) throw fail("活动尚未开始");
		if (now().compareTo(s(c, "gain_end_time")) > 0) throw fail("活动已结束");
		if (l(c, "get_num") >= l(c, "publish_num")) throw fail("优惠券已领完");
		if (l(c, "get_num_limit") > 0 && mine >= l(c, "get_num_limit")) throw fail("已达领取上限");
		c.addProperty("get_num", l(c, "get_num") + 1);
		t("holdings").add(obj("id", nextId("holdings"), "uid", uid, "coupon_id", l(c, "id"),
				"no", String.valueOf(100000000000L + (long) (random.nextDouble() * 899999999999L)), "status", 0));
		return ok(null, "领取成功");
	}

	/** kind 1: common coupons (publish_type 3), 2: store coupons, 0: all. */
	private JsonObject getMyCoupons(long page, long limit, long uid, long kind) {
		// Kind 1 keeps publish_type 3; any kind other than 0 or 1 keeps the rest. has_next_page is
		// 1 when page times limit is below the total: 25 held, page 2 with limit 10 gives 20 < 25,
		// so 1.
		user(uid);
		List<JsonObject> all = byIdDesc(rows("holdings").stream().filter(h -> l(h, "uid") == uid)).stream().map(this::holdingOut)
				.filter(c -> kind == 0 || (kind == 1) == (l(c, "publish_type") == 3)).collect(Collectors.toList());
		return ok(obj("total_num", all.size(), "has_next_page", page * limit < all.size() ? 1 : 0, "list", arr(page(all, page, limit))));
	}

	/** Args: product, uid, page, limit, car, store, date, time: the unused coupons of uid that this booking may use. */
	private JsonObject getValidCoupons(List<String> a) {
		// A holding is kept when unused and not expired (status 0 after holdingOut), for this
		// store or all, fitting the car, ending on or after the booking date, and with
		// service_power 0 or one the product's services field serves. An unknown product skips the
		// service check.
		JsonObject product = find("products", num(a, 0));
		List<JsonObject> all = byIdDesc(rows("holdings").stream().filter(h -> l(h, "uid") == num(a, 1))).stream().map(this::holdingOut)
				.filter(c -> l(c, "status") == 0 && (l(c, "store_id") == 0 || l(c, "store_id") == num(a, 5))
						&& fits(c.getAsJsonArray("cars"), str(a, 4)) && s(c, "end_time").compareTo(str(a, 6)) >= 0
						&& (product == null || l(c, "service_power") == 0 || serves(l(product, "services"), l(c, "service_power"))))
				.collect(Collectors.toList());
		return ok(obj("total_num", all.size(), "has_next_page", num(a, 2) * num(a, 3) < all.size() ? 1 : 0,
				"list", arr(page(all, num(a, 2), num(a, 3)))));
	}

	/** Args: page, limit, city code, lat, lng, service, mode (1 store coupons, 2 common ones, 0 all). */
	private JsonObject getActivitys(List<String> a) {
		// Mode 2 keeps publish_type 3 and mode 1 the rest. serves takes the coupon's service_power
		// as offered, so service 0 keeps all. A city keeps a coupon when any of its stores is
		// there; results run nearest first.
		long mode = num(a, 6);
		List<JsonObject> all = rows("coupons").stream()
				.filter(c -> l(c, "is_activity") == 1 && (mode == 0 || (mode == 2) == (l(c, "publish_type") == 3))
						&& serves(l(c, "service_power"), num(a, 5)))
				.map(c -> couponOut(c, 0, dbl(a, 3), dbl(a, 4)))
				.filter(c -> str(a, 2).isEmpty() || each(c.getAsJsonArray("stores")).stream().anyMatch(st -> s(st, "city").equals(str(a, 2))))
				.sorted(Comparator.comparingDouble(c -> d(c, "distance"))).collect(Collectors.toList());
		return ok(obj("total_num", all.size(), "list", arr(page(all, num(a, 0), num(a, 1)))));
	}

	// orders: 10/11 unpaid or failed, 21 paid, 40 to serve, 85 booked, 90 ended, 60 refund asked, 94 cancelled

	private JsonObject addOrder(JsonObject b) {
		// All checks come before the first change, so a refusal leaves coupons and coins as they
		// were. Product 0 is a plain service booking, and the slot must be one orderTime offers
		// now, within the next seven days and not full.
		JsonObject u = user(l(b, "user_id")), st = need("stores", l(b, "store_id"), "门店不存在");
		long pid = l(b, "product_id");
		JsonObject p = pid == 0 ? null : need("products", pid, "套餐不存在");
		if (p != null && l(p, "store_id") != l(st, "id")) throw fail("套餐不属于该门店");
		String date = s(b, "order_date"), time = s(b, "order_time");
		if (each(orderTime(st)).stream().noneMatch(day -> s(day, "date").equals(date)
				&& each(day.getAsJsonArray("times")).stream().anyMatch(x -> s(x, "time").equals(time)))) throw fail("该时段不可预约");
		double price = p == null ? 0 : d(p, "price"), cut = 0;
		JsonArray ids = b.has("coupons") ? b.getAsJsonArray("coupons") : new JsonArray();
		List<JsonObject> used = new ArrayList<>();
		for (JsonElement e : ids) {
			JsonObject h = find("holdings", e.getAsLong());
			if (h == null || l(h, "uid") != l(u, "id") || l(h, "status") != 0) throw fail("优惠券不可用");
			JsonObject c = need("coupons", l(h, "coupon_id"), "优惠券不存在");
			if (l(c, "store_id") != 0 && l(c, "store_id") != l(st, "id")) throw fail("优惠券不可用");
			// Each coupon cuts its face value, original_price or else price.
			cut += d(holdingOut(h), "original_price");
			used.add(h);
		}
		long coins = l(b, "coins"), payMode = l(b, "pay_mode");
		if (coins > d(u, "coins")) throw fail("一号币不足");
		// Example: price 100, one 20 coupon and 50 coins at rate 0.1 give 100 - 20 - 5 = 75; the
		// total never goes below 0.
		double actual = Math.max(0, round(price - cut - coins * d(db, "coin_rate")));
		used.forEach(h -> h.addProperty("status", 1));
		u.addProperty("coins", d(u, "coins") - coins);
		// No product gives 85; pay_mode other than 2 gives 40; pay_mode 2 waits at 10 while money
		// is due and goes to 21 when coupons and coins cover all.
		long status = pid == 0 ? 85 : payMode != 2 ? 40 : actual > 0 ? 10 : 21;
		long id = nextId("orders");
		// The time to the second followed by the id, so two orders in the same second still
		// differ.
		String no = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + id;
		t("orders").add(obj("id", id, "order_no", no, "uid", l(u, "id"), "store_id", l(st, "id"), "product_id", pid,
				"car_id", s(b, "car_id"), "car_name", s(b, "car_name"), "order_date", date, "order_time", time,
				"user_mobile", s(b, "tel"), "contacts", s(b, "contacts"), "service_mode", l(b, "service_mode"),
				"pick_up_add", s(b, "pick_up_add"), "remark", s(b, "remark"), "service", l(b, "service"), "payment_mode", payMode,
				"price", price, "actual_price", actual, "coins", coins, "coupon_ids", ids, "status", status, "is_comments", 0,
				"service_code", status == 10 ? "" : code6(), "verify_fail_reason", "", "create_time", now(), "finish_time", ""));
		// Open type 5 with the order id as target; the message is pushed at once.
		message(l(u, "id"), 5, "预约成功", s(st, "name") + " " + date + " " + time, id);
		return ok(obj("order_id", id, "order_no", no), "预约成功");
	}

	private JsonObject order(long uid, long id) {
		JsonObject o = find("orders", id);
		// Another user's order reads as not existing.
		if (o == null || l(o, "uid") != uid) throw fail("订单不存在");
		return o;
	}

	private JsonObject orderOut(JsonObject o) {
		// A copy with store and product added; a booking without a product takes order_name from
		// its service's name. coupons lists face values only.
		JsonObject r = o.deepCopy(), st = need("stores", l(o, "store_id"), "门店不存在"), p = find("products", l(o, "product_id"));
		r.add("store", storeOut(st, 0, 0));
		r.addProperty("store_name", s(st, "name"));
		if (p != null) {
			r.add("product", p.deepCopy());
			r.addProperty("product_name", s(p, "name"));
			r.addProperty("product_detail", s(p, "detail"));
		}
		r.addProperty("order_name", p != null ? s(p, "name") : serviceName(l(o, "service")));
		r.addProperty("rate", d(db, "coin_rate"));
		JsonArray coupons = new JsonArray();
		for (JsonElement e : o.getAsJsonArray("coupon_ids"))
			coupons.add(obj("price", d(holdingOut(find("holdings", e.getAsLong())), "original_price")));
		r.add("coupons", coupons);
		return r;
	}

	/** Tabs: 1 to serve, 2 to comment, 3 to pay, 4 refunds, 0 all. */
	private static boolean inTab(JsonObject o, long tab) {
		long st = l(o, "status");
		// Tab 2 is finished and not yet commented; any tab outside 1 to 4 keeps every order.
		return tab == 1 ? SERVING.contains(st) : tab == 2 ? st == 90 && l(o, "is_comments") == 0
				: tab == 3 ? UNPAID.contains(st) : tab == 4 ? REFUND.contains(st) : true;
	}

	private JsonObject getOrders(long page, long limit, long uid, long tab) {
		user(uid);
		List<JsonObject> mine = byIdDesc(rows("orders").stream().filter(o -> l(o, "uid") == uid));
		List<JsonObject> all = mine.stream().filter(o -> inTab(o, tab)).collect(Collectors.toList());
		JsonArray counts = new JsonArray();
		for (long i = 1; i <= 4; i++) {
			// A copy of i, since the lambda needs a variable that is effectively final.
			long n = i;
			// The counts cover all the user's orders, whatever tab was asked.
			counts.add(obj("status", n, "num", mine.stream().filter(o -> inTab(o, n)).count()));
		}
		return ok(obj("total_num", all.size(), "status_num", counts,
				"list", arr(page(all, page, limit).stream().map(this::orderOut).collect(Collectors.toList()))));
	}

	private JsonObject cancelOrder(JsonObject o) {
		long st = l(o, "status");
		// 21 is also in SERVING, so it must be checked first: a paid order only asks for a refund
		// (60) and keeps its coupons and coins spent.
		if (st == 21) {
			o.addProperty("status", 60);
			return ok(null, "已申请退款");
		}
		if (!UNPAID.contains(st) && !SERVING.contains(st)) throw fail("订单当前状态不能取消");
		// Cancelling gives the coupons back as unused and returns the coins.
		o.addProperty("status", 94);
		for (JsonElement e : o.getAsJsonArray("coupon_ids")) find("holdings", e.getAsLong()).addProperty("status", 0);
		JsonObject u = user(l(o, "uid"));
		u.addProperty("coins", d(u, "coins") + d(o, "coins"));
		return ok(null, "订单已取消");
	}

	private JsonObject addComment(JsonObject b) {
		JsonObject u = user(l(b, "user_id")), o = order(l(u, "id"), l(b, "order_id"));
		// Only the user's own finished, not yet commented order; it can be commented once.
		if (l(o, "status") != 90 || l(o, "is_comments") != 0) throw fail("该订单不能评价");
		t("comments").add(obj("id", nextId("comments"), "store_id", l(o, "store_id"), "product_id", l(o, "product_id"),
				"uid", l(u, "id"), "user_name", s(u, "nickname"), "create_time", now(), "content", s(b, "content"),
				"reply_content", "", "grade", d(b, "grade"), "images", b.has("images") ? b.get("images") : new JsonArray()));
		o.addProperty("is_comments", 1);
		JsonObject st = need("stores", l(o, "store_id"), "门店不存在");
		// The store's grade becomes the mean of all its comments, rounded to two places: grades 5
		// and 4 give 4.5.
		st.addProperty("grade", round(rows("comments").stream().filter(c -> l(c, "store_id") == l(st, "id"))
				.mapToDouble(c -> d(c, "grade")).average().orElse(0)));
		return ok(null, "评价成功");
	}

	// payments: a payment stays unpaid until its notify says status "1"

	private JsonObject prepay(long payType, String orderNo) {
		JsonObject pay = db.getAsJsonObject("pay");
		// pay_order_no is order_prefix followed by the order number.
		JsonObject r = obj("pay_type", payType, "pay_order_no", s(pay, "order_prefix") + orderNo, "partner_id", s(pay, "partner_id"),
				"seller_id", s(pay, "seller_id"), "notify_url", s(pay, "notify_url"), "sign_type", s(pay, "sign_type"),
				"order_prefix", s(pay, "order_prefix"), "timeout", l(pay, "timeout"), "wap_pay_url", "");
		// WeChat (pay_type 2) replaces partner_id with the WeChat one and gets a random prepay_id.
		if (payType == 2) {
			r.addProperty("app_id", s(pay, "wx_app_id"));
			r.addProperty("partner_id", s(pay, "wx_partner_id"));
			r.addProperty("prepay_id", "wx" + Long.toHexString(random.nextLong()));
			r.addProperty("app_pri_secret", s(pay, "wx_key"));
		} else {
			try {
				if (payKeys == null) {
					KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
					gen.initialize(1024);
					payKeys = gen.generateKeyPair();
				}
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
			// Both keys go out as Base64 of their standard encodings, PKCS#8 for the private and
			// X.509 for the public key.
			r.addProperty("app_pri_secret", Base64.getEncoder().encodeToString(payKeys.getPrivate().getEncoded()));
			r.addProperty("app_pub_secret", Base64.getEncoder().encodeToString(payKeys.getPublic().getEncoded()));
		}
		return r;
	}

	private JsonObject notify(JsonObject o, String status, long paid, Runnable onPaid) {
		// Only an unpaid order or bill takes a notify. A failure sets 11 before refusing and the
		// change is kept; 11 is still UNPAID, so a later notify can succeed.
		if (!UNPAID.contains(l(o, "status"))) throw fail("订单状态有误");
		if (!"1".equals(status)) {
			o.addProperty("status", 11);
			throw fail("支付失败");
		}
		o.addProperty("status", paid);
		onPaid.run();
		return ok(null, "支付成功");
	}

	private JsonObject billRule(JsonObject st) {
		JsonObject pb = st.getAsJsonObject("pay_bill");
		// Refused unless store_enable is 1; otherwise the stored rule object itself.
		if (l(pb, "store_enable") != 1) throw fail("该门店暂不支持买单");
		return pb;
	}

	/** A bill: the store's rule gives the price to pay, which must be the one the app shows. */
	private JsonObject payBill(JsonObject b) {
		JsonObject u = user(l(b, "uid")), st = need("stores", l(b, "store_id"), "门店不存在"), pb = billRule(st);
		double price = d(b, "price"), actual = price;
		// pay_mode 1 takes a share off, capped by max_sale_price when that is above 0: 200 at
		// discount 0.9 is a cut of 20, capped at 15, giving 185. pay_mode 2 takes a fixed
		// sale_price off from min_pay_price up: 120 with minimum 100 and 10 off gives 110.
		if (l(pb, "is_valid") == 1 && l(pb, "pay_mode") == 1) {
			double cut = price * (1 - d(pb, "sale_discount"));
			actual = price - round(d(pb, "max_sale_price") > 0 ? Math.min(cut, d(pb, "max_sale_price")) : cut);
		} else if (l(pb, "is_valid") == 1 && l(pb, "pay_mode") == 2 && price >= d(pb, "min_pay_price")) {
			actual = price - d(pb, "sale_price");
		}
		// The client's actual_price must match within half a cent; the bill then starts at 10 and
		// prepay uses its number.
		if (Math.abs(round(actual) - d(b, "actual_price")) > 0.005) throw fail("支付金额有误");
		long id = nextId("bills");
		String no = "B" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + id;
		t("bills").add(obj("id", id, "order_no", no, "uid", l(u, "id"), "store_id", l(st, "id"), "store_name", s(st, "name"),
				"create_time", now(), "price", price, "actual_price", round(actual), "sale_desc", s(pb, "sale_desc"), "status", 10,
				"is_refund_able", 0, "pay_type", l(b, "pay_type")));
		JsonObject r = prepay(l(b, "pay_type"), no);
		r.addProperty("order_id", id);
		return ok(r);
	}

	private JsonObject bill(long uid, long id) {
		JsonObject bill = find("bills", id);
		if (bill == null || l(bill, "uid") != uid) throw fail("订单不存在");
		return bill;
	}

	// helpers

	static JsonObject reply(int code, String msg, JsonElement data) {
		return obj("code", code, "msg", msg, "data", data);
	}

	private static JsonObject ok(JsonElement data) {
		return reply(0, "成功", data);
	}

	private static JsonObject ok(JsonElement data, String msg) {
		return reply(0, msg, data);
	}

	private static Fail fail(String msg) {
		return new Fail(1, msg);
	}

	/**
	 * Takes alternating keys and values: null becomes JsonNull, a JsonElement goes in as it is, a
	 * Number as a number, and anything else as its toString text, so true becomes the string
	 * "true".
	 */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
					: v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(v.toString()));
		}
		return o;
	}

	private static JsonArray arr(List<? extends JsonElement> list) {
		JsonArray a = new JsonArray();
		list.forEach(a::add);
		return a;
	}

	/**
	 * null for a table not in the seed.
	 */
	private JsonArray t(String table) {
		return db.getAsJsonArray(table);
	}

	private List<JsonObject> rows(String table) {
		return each(t(table));
	}

	/**
	 * A null array gives an empty list. The list is new, so sorting or cutting it leaves the JSON
	 * array alone, but its elements are the stored objects.
	 */
	private static List<JsonObject> each(JsonArray a) {
		return each(a, JsonElement::getAsJsonObject);
	}

	private static <T> List<T> each(JsonArray a, java.util.function.Function<JsonElement, T> f) {
		List<T> list = new ArrayList<>();
		if (a != null) for (JsonElement e : a) list.add(f.apply(e));
		return list;
	}

	/**
	 * Removes every match, not only the first; true when any went.
	 */
	private static boolean remove(JsonArray a, Predicate<JsonObject> p) {
		boolean any = false;
		for (Iterator<JsonElement> it = a.iterator(); it.hasNext();) {
			if (p.test(it.next().getAsJsonObject())) {
				it.remove();
				any = true;
			}
		}
		return any;
	}

	/**
	 * The first match. Values compare as text, so 3 matches a stored 3 or "3" but not 3.0, and an
	 * absent or null field never matches.
	 */
	private static JsonObject find(JsonArray a, String key, Object value) {
		for (JsonElement e : a) {
			JsonObject o = e.getAsJsonObject();
			if (o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsString().equals(String.valueOf(value))) return o;
		}
		return null;
	}

	private JsonObject need(String table, long id, String msg) {
		JsonObject o = find(table, id);
		if (o == null) throw fail(msg);
		return o;
	}

	private long nextId(String table) {
		// The highest id plus one, 1 for an empty table: ids 1, 2 and 5 give 6, and deleting row 6
		// makes 6 the next id again.
		return rows(table).stream().mapToLong(o -> l(o, "id")).max().orElse(0) + 1;
	}

	private static List<JsonObject> byIdDesc(Stream<JsonObject> rows) {
		return rows.sorted(Comparator.comparingLong(o -> -l(o, "id"))).collect(Collectors.toList());
	}

	/** Page (from 1) of limit rows; limit 0 is all. */
	private static List<JsonObject> page(List<JsonObject> all, long page, long limit) {
		if (limit <= 0) return all;
		// A page below 1 counts as 1 and a page past the end is empty: 25 rows, page 3 and limit
		// 10 give rows 20 to 24. The result is a view of all.
		int from = (int) Math.min(Math.max(page - 1, 0) * limit, all.size());
		return all.subList(from, (int) Math.min(from + limit, all.size()));
	}

	static String s(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		// A null object or a missing or null field gives ""; arrays and objects give their JSON
		// text.
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static long l(JsonObject o, String k) {
		// Truncates toward zero, so "12.9" gives 12; text that is not a number throws
		// NumberFormatException, not Fail.
		return (long) d(o, k);
	}

	static double d(JsonObject o, String k) {
		return s(o, k).isEmpty() ? 0 : Double.parseDouble(s(o, k));
	}

	private static String str(List<String> a, int i) {
		return i < a.size() ? a.get(i) : "";
	}

	private static long num(List<String> a, int i) {
		return (long) dbl(a, i);
	}

	private static double dbl(List<String> a, int i) {
		return str(a, i).isEmpty() ? 0 : Double.parseDouble(str(a, i));
	}

	private static double round(double v) {
		// To two decimal places: 3.14159 gives 3.14.
		return Math.round(v * 100) / 100.0;
	}

	private String code6() {
		// Zero-padded: 42 gives "000042"; used for SMS codes and service codes.
		return String.format("%06d", random.nextInt(1000000));
	}

	private static String now() {
		// Local time in a fixed-width form, which the text comparisons of dates and times
		// elsewhere rely on.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
