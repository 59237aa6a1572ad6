/*
 * Tests of starting push and showing pushed messages for user 1, whose id each test stores after
 * resetting StubServer. startPush starts NotificationService only when XMPP credentials are in
 * client_preferences. The test builds that service from the Intent the app asked for, has the
 * server push message 1, and reads the posted notification. It then fires the notification's tap
 * and checks, through the server's message list, that opening the message marked it read.
 */
package com.lanmero.yhzx.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.CommonWebViewActivity;
import com.lanmero.yhzx.NoSwipeBaseActivity;
import com.lanmero.yhzx.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/** A screen on LoginActivity's base, whose startPush runs once login has stored the XMPP user. */
	public static class Screen extends NoSwipeBaseActivity {
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void signIn() {
		StubServer.reset();
		PreferenceUtils.put("key_user_id", 1);
	}

	@Test
	public void aPushedMessageShowsAndItsTapOpensItsScreenWhichMarksItRead() throws Exception {
		app.getSharedPreferences("client_preferences", Context.MODE_PRIVATE).edit()
				.putString("XMPP_USERNAME", "u1").putString("XMPP_PASSWORD", "x1pw").commit();
		// startPush is called after the credentials are committed, so it finds them.
		Robolectric.buildActivity(Screen.class).setup().get().startPush();
		// the host starts the service the app asked for
		ServiceController<NotificationService> service = Robolectric
				.buildService(NotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// The service is destroyed in finally, so a failed assertion does not leave it running
		// into later tests.
		try {
			// StubServer.push is retried by the wait until it returns true.
			AppHost.await(() -> StubServer.push(1));
			NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			AppHost.await(() -> !shadowOf(manager).getAllNotifications().isEmpty());
			Notification notification = shadowOf(manager).getAllNotifications().get(0);
			assertEquals("欢迎使用", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals("欢迎注册，祝您用车愉快。", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

			// Sending the PendingIntent only queues the start; idling the main looper runs it, so
			// that getNextStartedActivity can see it.
			notification.contentIntent.send();
			shadowOf(Looper.getMainLooper()).idle();
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(CommonWebViewActivity.class.getName(), opened.getComponent().getClassName());
			// Setting up the opened web screen is the step that marks the message read; its status
			// is then polled until it reads 1.
			Robolectric.buildActivity(CommonWebViewActivity.class, opened).setup();
			AppHost.await(() -> messageStatus(1) == 1);
		} finally {
			service.destroy();
		}
	}

	@Test
	public void withNoXmppUserStoredNothingStarts() {
		Robolectric.buildActivity(Screen.class).setup().get().startPush();
		// With no credentials committed, startPush starts no service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** The message's status as the server stand-in lists it for user 1. */
	private static int messageStatus(long id) throws Exception {
		// Fetches user 1's message list from StubServer on PORT; the array under data holds
		// objects that each have an id and a status.
		URL url = new URL("http://127.0.0.1:" + StubServer.PORT + "/getMyMessage/1/0/20/0?u=yhzx-android");
		try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
			for (JsonElement m : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("data")) {
				if (m.getAsJsonObject().get("id").getAsLong() == id) return m.getAsJsonObject().get("status").getAsInt();
			}
		}
		// -1 means the message id was not in the list.
		return -1;
	}

}
