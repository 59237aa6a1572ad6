package com.lanmero.yhzx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.launch.LaunchActivity;
import com.lanmero.yhzx.navigation.NavigationActivity;
import com.lanmero.yhzx.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * The app's host for the README's start command (not one of the tests: surefire runs it only by
 * name): starts the server stand-in, then LaunchActivity under Robolectric, runs the main looper,
 * follows each activity a screen starts and prints each screen reached with the texts it shows.
 * The first-run guide waits for the user; the host taps its start button.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception {
		StubServer.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class);
		while (intent != null) {
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			intent = next(8000);
			System.out.println("== " + screen.getSimpleName());
			for (String text : texts(activity.getWindow().getDecorView())) System.out.println("   " + text);
			if (intent == null && activity instanceof NavigationActivity) {
				activity.findViewById(R.id.start).performClick();
				intent = next(0);
			}
		}
	}

	/**
	 * Runs the main looper, letting the app's threads and the server answer, until a screen starts
	 * another activity or ms of looper time pass; gives that activity's intent, or null.
	 */
	public static Intent next(long ms) throws InterruptedException {
		for (long waited = 0; ; waited += 50) {
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started != null || waited > ms) return started;
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** The user uid signed in as the app keeps one: the stored id and AppLoader's user. */
	public static void signIn(int uid) {
		PreferenceUtils.put("key_user_id", uid);
		User user = new User();
		user.setUid(uid);
		AppLoader.getInstance().setUser(user);
	}

	/** Runs the main looper, letting the app's threads and the server answer, until condition holds (10 s at most). */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** The texts the view shows, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (!view.isShown()) return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	/**
	 * Ends a screen's countdown thread (a verify-code or follow-prompt timer), which would otherwise post
	 * its ticks into the tests after this one: its handler goes and its count ends.
	 */
	public static void stopCountdown(Object screen) throws Exception {
		Field handler = screen.getClass().getDeclaredField("mCountDownHandler");
		handler.setAccessible(true);
		handler.set(screen, null);
		Field count = screen.getClass().getDeclaredField("currentRestTime");
		count.setAccessible(true);
		count.setInt(screen, 0);
	}
}
