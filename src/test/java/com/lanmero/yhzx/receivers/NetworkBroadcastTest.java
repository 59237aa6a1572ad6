/*
 * Checks when the connectivity receiver toasts a lost network. Each case sets the shadow network
 * states and the running-task list, sends CONNECTIVITY_ACTION, idles the main looper and reads the
 * newest toast. A toast appears with wifi and mobile both down and the app's package as the second
 * running task behind a launcher. It does not appear once mobile is back up, or once the app is
 * not among the tasks.
 */
package com.lanmero.yhzx.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NetworkBroadcastTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void network(int type, NetworkInfo.State state) {
		// Every state other than CONNECTED is given the DISCONNECTED detailed state.
		NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED;
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(type, ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
	}

	private void tasks(String top, String next) {
		// Tasks are listed top first, and each one's component is its package followed by .Main.
		ActivityManager.RunningTaskInfo a = new ActivityManager.RunningTaskInfo(), b = new ActivityManager.RunningTaskInfo();
		a.topActivity = new ComponentName(top, top + ".Main");
		b.topActivity = new ComponentName(next, next + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(a, b));
	}

	private String toastAfterTheBroadcast() {
		// Resetting first means a null result shows that this broadcast raised no toast.
		ShadowToast.reset();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void losingEveryNetworkWhileTheAppIsInFrontIsToasted() {
		tasks("com.other.launcher", "com.lanmero.yhzx");
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
		network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
		assertEquals("网络未连接，请检查网络设置", toastAfterTheBroadcast());

		// mobile data still up: nothing to say
		network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
		assertNull(toastAfterTheBroadcast());

		// another app in front
		network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
		tasks("com.other.launcher", "com.other.mail");
		assertNull(toastAfterTheBroadcast());
	}
}
