package com.lanmero.yhzx.me;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmero.api.DbUtils;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.db.DbHelper;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.utils.PreferenceUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** What the Me-tab tests share: the server stand-in's state, a signed-in user, waiting. */
public final class Accounts {

	private Accounts() {
	}

	/** The data of a GET call to the server stand-in, e.g. "getMyCars/1". */
	public static JsonElement data(String call) throws Exception {
		URL url = new URL("http://127.0.0.1:" + StubServer.PORT + "/" + call + "?u=yhzx-android");
		try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(in).getAsJsonObject().get("data");
		}
	}

	/** Signs user uid in as a login leaves it: the User and Car tables, key_user_id and AppLoader. */
	public static User signIn(int uid) throws Exception {
		JsonObject info = data("getUserInfo/" + uid).getAsJsonObject();
		User user = new User();
		user.setUid(uid);
		user.setMobile(info.get("mt").getAsString());
		user.setNickname(info.get("nickname").getAsString());
		user.setPortrait(info.get("portrait").getAsString());
		user.setSummary(info.get("memo").getAsString());
		List<Car> cars = new ArrayList<Car>();
		for (JsonElement e : data("getMyCars/" + uid).getAsJsonArray()) {
			JsonObject c = e.getAsJsonObject();
			Car car = new Car();
			car.setUid(uid);
			car.setBrandId(c.get("brand_id").getAsString());
			car.setBrandName(c.get("brand_name").getAsString());
			car.setSeriesId(c.get("series_id").getAsString());
			car.setSeriesName(c.get("series_name").getAsString());
			car.setModelId(c.get("model_id").getAsString());
			car.setModelName(c.get("model_name").getAsString());
			car.setIsDefault(c.get("is_default").getAsInt());
			car.setIcon(c.get("icon").getAsString());
			cars.add(car);
		}
		DbUtils db = DbUtils.create(DbHelper.getDaoConfig(RuntimeEnvironment.getApplication()));
		if (db.tableIsExist(User.class)) db.dropTable(User.class);
		if (db.tableIsExist(Car.class)) db.dropTable(Car.class);
		db.save(user);
		if (!cars.isEmpty()) db.saveAll(cars);
		AppLoader.getInstance().setCars(cars.isEmpty() ? null : db.findAll(Car.class));
		db.close();
		PreferenceUtils.put("key_user_id", uid);
		AppLoader.getInstance().setUser(user);
		return user;
	}

	/** Runs the main looper, letting the app's threads and the server answer, until condition holds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs body while the app's server cannot be reached (a closed loopback port). */
	public static void serverDown(Callable<Void> body) throws Exception {
		UrlUtils.getUrl("x");
		Field field = UrlUtils.class.getDeclaredField("meta");
		field.setAccessible(true);
		Bundle meta = (Bundle) field.get(null);
		String url = meta.getString("server_url");
		meta.putString("server_url", "http://127.0.0.1:9");
		try {
			body.call();
		} finally {
			meta.putString("server_url", url);
		}
	}
}
