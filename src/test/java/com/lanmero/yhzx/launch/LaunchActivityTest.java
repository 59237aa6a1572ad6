/*
 * Follows LaunchActivity's routing. A first run goes to the navigation guide and seeds the city
 * table. A run with key_is_first set goes to MainActivity, unless the splash is left with back. A
 * stored user with no cars goes to PerfectActivity. launch builds the activity and returns the
 * class name of the Intent that AppHost.next yields, so it throws if nothing was started.
 */
package com.lanmero.yhzx.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.lanmero.api.DbUtils;
import com.lanmero.api.db.sqlite.Selector;
import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.db.DbHelper;
import com.lanmero.yhzx.db.model.City;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.main.MainActivity;
import com.lanmero.yhzx.me.user.PerfectActivity;
import com.lanmero.yhzx.navigation.NavigationActivity;
import com.lanmero.yhzx.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	@Before
	public void server() {
		StubServer.reset();
	}

	private static String launch() throws Exception {
		Robolectric.buildActivity(LaunchActivity.class).setup();
		return AppHost.next(10000).getComponent().getClassName();
	}

	@Test
	public void aFirstRunSeedsThePlacesAndItsGuideLeadsToTheHomeTab() throws Exception {
		assertEquals(NavigationActivity.class.getName(), launch());
		// Opens the app database with the app's own config to check that the first run stored the
		// cities.
		DbUtils db = DbUtils.create(DbHelper.getDaoConfig(RuntimeEnvironment.getApplication()));
		assertNotNull(db.findFirst(Selector.from(City.class).where("name", "=", "北京")));

		Activity guide = Robolectric.buildActivity(NavigationActivity.class).setup().get();
		// The guide's start button sets key_is_first and opens MainActivity.
		guide.findViewById(R.id.start).performClick();
		Intent main = AppHost.next(0);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(PreferenceUtils.getBoolean("key_is_first"));

		// Building MainActivity from the guide's own Intent checks the home that the guide leads
		// to.
		Activity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		AppHost.next(3000);
		// the services getIndex returned, then the grid's last cell
		String shown = AppHost.texts(home.findViewById(R.id.item_list)).toString();
		assertEquals("[小保养, 大保养, 发动机维修, 洗车, 更多]", shown);
	}

	@Test
	public void aLaterRunGoesStraightToMainUnlessTheSplashIsLeft() throws Exception {
		PreferenceUtils.put("key_is_first", true);
		assertEquals(MainActivity.class.getName(), launch());

		// Pressing back on the splash stops its later jump, so no screen is started.
		Robolectric.buildActivity(LaunchActivity.class).setup().get().onBackPressed();
		assertNull(AppHost.next(8000));
	}

	@Test
	public void aStoredUserWithNoCarsGoesToPerfect() throws Exception {
		PreferenceUtils.put("key_is_first", true);
		PreferenceUtils.put("key_user_id", 2);
		// The in-memory user must match the stored user id of 2 for launch to treat it as signed
		// in.
		User user = new User();
		user.setUid(2);
		AppLoader.getInstance().setUser(user);
		assertEquals(PerfectActivity.class.getName(), launch());
	}
}
