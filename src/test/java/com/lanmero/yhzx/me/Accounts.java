package com.lanmero.yhzx.me;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.me.user.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** What the Me-tab tests share: the server stand-in's state, signing in, waiting. */
public final class Accounts {

	/** The seed users' mobiles and passwords, by id. */
	private static final String[][] USERS = { null, { "13800000001", "123456" }, { "13800000002", "654321" },
			{ "13800000003", "111111" } };

	private Accounts() {
	}

	/** The data of a GET call to the server stand-in, e.g. "getMyCars/1". */
	public static JsonElement data(String call) throws Exception {
		URL url = new URL("http://127.0.0.1:" + StubServer.PORT + "/" + call + "?u=yhzx-android");
		try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(in).getAsJsonObject().get("data");
		}
	}

	/** Logs in on the login screen; gives the toast it ends with ("登录成功" or the server's refusal). */
	public static String login(String mobile, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_mobilePhone)).setText(mobile);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		ShadowToast.reset();
		login.findViewById(R.id.btn_login).performClick();
		AppHost.await(() -> ShadowToast.getTextOfLatestToast() != null);
		// a user with no car is sent on to complete the profile
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Signs seed user uid in through the login screen. */
	public static void signIn(int uid) throws Exception {
		login(USERS[uid][0], USERS[uid][1]);
	}


	/** Runs body while the app's server answers every call with an error (StubServer.failing). */
	public static void serverDown(Callable<Void> body) throws Exception {
		StubServer.failing(true);
		try {
			body.call();
		} finally {
			StubServer.failing(false);
		}
	}
}
