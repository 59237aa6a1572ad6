/*
 * Checks the profile-completion screen for each key_activity_type: 2 for a signed-in user with no
 * car, 0 after a registration, and 1, which leads on to MainActivity. open builds the screen with
 * the type and a key_name of LoginActivity; each test first signs a StubServer user in through
 * Accounts.signIn so there is a nickname and a car list to show. After completing, the saved
 * nickname and cars are read back both from the server through Accounts.data and from AppLoader.
 */
package com.lanmero.yhzx.me.user;

import static com.lanmero.yhzx.AppHost.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.db.model.Brand;
import com.lanmero.yhzx.http.resp.CarCatalog;
import com.lanmero.yhzx.main.MainActivity;
import com.lanmero.yhzx.me.Accounts;
import com.lanmero.yhzx.me.CarBrandActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PerfectActivityTest {

	@Before
	public void server() {
		StubServer.reset();
	}

	private static PerfectActivity open(int type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PerfectActivity.class)
				.putExtra("key_activity_type", type).putExtra("key_name", "LoginActivity");
		return Robolectric.buildActivity(PerfectActivity.class, intent).setup().get();
	}

	private static CarCatalog catalog(String id, String name) {
		// Builds a CarCatalog through Gson so only its id and name fields are set.
		return new Gson().fromJson("{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}", CarCatalog.class);
	}

	@Test
	public void aUserWithNoCarPicksOneAndANicknameThenItAnswers259() throws Exception {
		Accounts.signIn(2);
		PerfectActivity perfect = open(2);
		EditText nickname = (EditText) perfect.findViewById(R.id.tv_nickname);
		TextView car = (TextView) perfect.findViewById(R.id.tv_car);
		assertEquals("李四", nickname.getText().toString());
		assertEquals("", car.getText().toString());
		// User 2 arrives with the nickname 李四 but no car, and complete stays disabled.
		assertFalse(perfect.findViewById(R.id.complete).isEnabled());
		// the back key is swallowed
		assertTrue(perfect.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

		// A blank nickname is set before picking the car, so the later check shows a single space
		// counts as empty.
		nickname.setText(" ");
		car.performClick();
		ShadowActivity.IntentForResult brand = shadowOf(perfect).getNextStartedActivityForResult();
		assertEquals(CarBrandActivity.class.getName(), brand.intent.getComponent().getClassName());
		assertTrue(brand.intent.getBooleanExtra("key_is_need_series", false));
		// The brand picker is asked for series too and started with request code 16.
		assertEquals(16, brand.requestCode);
		Brand toyota = new Brand();
		toyota.setId(102);
		toyota.setName("丰田");
		// Answers with result code 261 and the brand, series and model; the label joins their
		// names with spaces, e.g. 丰田 + 卡罗拉 + 2016款 1.2T 自动.
		shadowOf(perfect).receiveResult(brand.intent, 261, new Intent().putExtra("key_brand", toyota)
				.putExtra("key_series", catalog("102001", "卡罗拉")).putExtra("key_model", catalog("102001001", "2016款 1.2T 自动")));
		assertEquals("丰田 卡罗拉 2016款 1.2T 自动", car.getText().toString());
		// a blank nickname is no nickname
		assertFalse(perfect.findViewById(R.id.complete).isEnabled());
		nickname.setText("小李");
		assertTrue(perfect.findViewById(R.id.complete).isEnabled());

		perfect.findViewById(R.id.complete).performClick();
		await(perfect::isFinishing);
		// Type 2 answers 259; the server then holds exactly one car for user 2 with model id
		// 102001001, and the new nickname is on the server and in AppLoader.
		assertEquals(259, shadowOf(perfect).getResultCode());
		JsonArray cars = Accounts.data("getMyCars/2").getAsJsonArray();
		assertEquals(1, cars.size());
		assertEquals("102001001", cars.get(0).getAsJsonObject().get("model_id").getAsString());
		assertEquals("小李", Accounts.data("getUserInfo/2").getAsJsonObject().get("nickname").getAsString());
		assertEquals("小李", AppLoader.getInstance().getUser_2().getNickname());
		assertEquals("卡罗拉", AppLoader.getInstance().getCars().get(0).getSeriesName());
	}

	@Test
	public void afterRegisteringItAnswers264AndFromTheStartItOpensMain() throws Exception {
		Accounts.signIn(1);
		// type 0 (after a registration): the first stored car is kept
		PerfectActivity perfect = open(0);
		// User 1's first car shows as 大众 朗逸 without picking, and its two cars on the server are
		// unchanged after completing.
		assertEquals("大众 朗逸", ((TextView) perfect.findViewById(R.id.tv_car)).getText().toString());
		((EditText) perfect.findViewById(R.id.tv_nickname)).setText("张小三");
		perfect.findViewById(R.id.complete).performClick();
		await(perfect::isFinishing);
		// Type 0 answers 264, against 259 for type 2.
		assertEquals(264, shadowOf(perfect).getResultCode());
		assertEquals("张小三", Accounts.data("getUserInfo/1").getAsJsonObject().get("nickname").getAsString());
		assertEquals(2, Accounts.data("getMyCars/1").getAsJsonArray().size());

		// type 1 (from the start screen): on to the main screen
		perfect = open(1);
		((EditText) perfect.findViewById(R.id.tv_nickname)).setText("张三");
		perfect.findViewById(R.id.complete).performClick();
		// Type 1 starts MainActivity and finishes the screen; the nickname 张三 ends up in
		// AppLoader.
		Intent main = AppHost.next(10000);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(perfect.isFinishing());
		assertEquals("张三", AppLoader.getInstance().getUser_2().getNickname());
	}
}
