/*
 * Tests the three-step car picker (CarBrandActivity, then CarSeriesActivity, then
 * CarModelActivity) and the garage shortcut, against StubServer's seed catalog. Robolectric
 * records started activities instead of running them. So each test takes the intent a screen
 * started with getNextStartedActivityForResult, opens the next screen with that intent, and hands
 * that screen's result back with receiveResult. The result codes asserted on the way are how each
 * screen reports upward: 258 from model, series and garage, and 261 or 262 from brands. loaded
 * waits for a list's row count, and rows reads each row's text, prefixed by its sort letter where
 * one is shown.
 */
package com.lanmero.yhzx.me;

import static com.lanmero.yhzx.AppHost.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.db.model.Brand;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.http.resp.CarCatalog;
import com.lanmero.yhzx.widget.CustomDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CarPickerTest {

	@Before
	public void server() {
		StubServer.reset();
	}

	/**
	 * setup() creates, starts and resumes the screen, with the given intent as its start intent.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * key_is_need_series decides what picking a brand does. With true it goes on to the series
	 * screen; with false it returns the brand at once, as the first two tests show.
	 */
	private static Intent brandPicker(boolean needSeries) {
		return new Intent(RuntimeEnvironment.getApplication(), CarBrandActivity.class).putExtra("key_is_need_series", needSeries);
	}

	/**
	 * Waits for the exact row count, so a list still loading is never read.
	 */
	private static ListView loaded(Activity screen, int list, int rows) throws Exception {
		ListView view = (ListView) screen.findViewById(list);
		await(() -> view.getAdapter() != null && view.getAdapter().getCount() == rows);
		return view;
	}

	private static List<String> rows(ListView list, int field) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView sortKey = (TextView) row.findViewById(R.id.tv_sortKey);
			// A row gets the "letter:" prefix only when it has a tv_sortKey whose parent view is
			// visible. Lists without a tv_sortKey view, such as series, give bare names.
			String key = sortKey != null && ((View) sortKey.getParent()).getVisibility() == View.VISIBLE ? sortKey.getText() + ":" : "";
			texts.add(key + ((TextView) row.findViewById(field)).getText());
		}
		return texts;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void brandSeriesAndModelAreChosenInTurn() throws Exception {
		CarBrandActivity brands = open(CarBrandActivity.class, brandPicker(true));
		ListView list = loaded(brands, R.id.listView_brand, 3);
		assertEquals("[B:本田, D:大众, F:丰田]", rows(list, R.id.tv_brandName).toString());
		// the side bar shows the letter touched
		View bar = brands.findViewById(R.id.sideBar_alphabet);
		long now = SystemClock.uptimeMillis();
		// The test treats the bar as 26 equal bands. A touch at 5.5/26 of its height falls in band
		// index 5 (A=0, B=1, ... F=5), which is why F is expected in the letter popup.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 5.5f / 26, 0));
		assertEquals("F", text(brands, R.id.tv_toastDialog));
		assertEquals(View.VISIBLE, brands.findViewById(R.id.tv_toastDialog).getVisibility());

		// The click goes on row 1's layout_content, the D brand with id 101. It starts the series
		// screen with request code 32 and the brand as key_brand.
		list.getAdapter().getView(1, null, list).findViewById(R.id.layout_content).performClick();
		ShadowActivity.IntentForResult toSeries = shadowOf(brands).getNextStartedActivityForResult();
		assertEquals(32, toSeries.requestCode);
		assertEquals(101, ((Brand) toSeries.intent.getSerializableExtra("key_brand")).getId());

		// The series screen is opened with the very intent the brand screen started, as a device
		// would open it.
		CarSeriesActivity series = open(CarSeriesActivity.class, toSeries.intent);
		ListView seriesList = loaded(series, R.id.listView_series, 2);
		assertEquals("大众", text(series, R.id.tv_brandName));
		assertEquals("[朗逸, 帕萨特]", rows(seriesList, R.id.tv_seriesName).toString());
		seriesList.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult toModel = shadowOf(series).getNextStartedActivityForResult();
		assertEquals(CarModelActivity.class.getName(), toModel.intent.getComponent().getClassName());

		CarModelActivity models = open(CarModelActivity.class, toModel.intent);
		// The model screen reuses the listView_series id for its list.
		ListView modelList = loaded(models, R.id.listView_series, 2);
		assertEquals("大众 朗逸", text(models, R.id.tv_brandName));
		modelList.performItemClick(null, 1, 1);
		// Picking model row 1 finishes the model screen at once, with result 258 and that model,
		// 101001002, as key_model.
		assertTrue(models.isFinishing());
		assertEquals(258, shadowOf(models).getResultCode());
		Intent chosen = shadowOf(models).getResultIntent();
		assertEquals("101001002", ((CarCatalog) chosen.getSerializableExtra("key_model")).getId());

		// the choice goes back up: series 258, brand 261
		shadowOf(series).receiveResult(toModel.intent, 258, chosen);
		assertEquals(258, shadowOf(series).getResultCode());
		// The series screen's result intent goes to the brand screen unchanged. The final result
		// then carries both the series and the model names.
		shadowOf(brands).receiveResult(toSeries.intent, 258, shadowOf(series).getResultIntent());
		assertTrue(brands.isFinishing());
		assertEquals(261, shadowOf(brands).getResultCode());
		Intent result = shadowOf(brands).getResultIntent();
		assertEquals("朗逸", ((CarCatalog) result.getSerializableExtra("key_series")).getName());
		assertEquals("2015款 1.4T 自动", ((CarCatalog) result.getSerializableExtra("key_model")).getName());
	}

	@Test
	public void aBrandAloneOrASeriesWithNoModelsIsTheChoice() throws Exception {
		CarBrandActivity brands = open(CarBrandActivity.class, brandPicker(false));
		ListView list = loaded(brands, R.id.listView_brand, 3);
		// Without series, a brand click ends the brand screen right away with 261 and only the
		// brand.
		list.getAdapter().getView(0, null, list).findViewById(R.id.layout_content).performClick();
		assertEquals(261, shadowOf(brands).getResultCode());
		Brand honda = (Brand) shadowOf(brands).getResultIntent().getSerializableExtra("key_brand");
		assertEquals("本田", honda.getName());

		CarSeriesActivity series = open(CarSeriesActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CarSeriesActivity.class).putExtra("key_brand", honda));
		// Opened directly with the first brand, the series screen lists one series. Clicking it
		// returns 258 with that series instead of starting a model screen.
		ListView seriesList = loaded(series, R.id.listView_series, 1);
		seriesList.performItemClick(null, 0, 0);
		assertTrue(series.isFinishing());
		assertEquals(258, shadowOf(series).getResultCode());
		assertEquals("雅阁", ((CarCatalog) shadowOf(series).getResultIntent().getSerializableExtra("key_series")).getName());
	}

	@Test
	public void myGarageOffersTheSignedInUsersCars() throws Exception {
		Accounts.signIn(1);
		// key_is_need_car makes the brand screen show the signed-in user's first, default car in
		// car_layout, along with a way into the garage.
		CarBrandActivity brands = open(CarBrandActivity.class, brandPicker(true).putExtra("key_is_need_car", true));
		assertEquals(View.VISIBLE, brands.findViewById(R.id.car_layout).getVisibility());
		assertEquals("大众 朗逸 2015款 1.6L 自动", text(brands, R.id.car_info));
		brands.findViewById(R.id.choosebrand).performClick();
		ShadowActivity.IntentForResult toGarage = shadowOf(brands).getNextStartedActivityForResult();
		// The garage is request 48. Opened this way, the garage hides its add button.
		assertEquals(48, toGarage.requestCode);

		MyGarageActivity garage = open(MyGarageActivity.class, toGarage.intent);
		assertEquals(View.GONE, garage.findViewById(R.id.imgBtn_addCar).getVisibility());
		ListView cars = loaded(garage, R.id.listView_carInfo, 2);
		// Choosing car row 1 returns 258 with the car as key_car. Back on the brand screen that
		// becomes 262, a code kept apart from the catalog's 261.
		cars.performItemClick(null, 1, 1);
		assertEquals(258, shadowOf(garage).getResultCode());
		Intent chosen = shadowOf(garage).getResultIntent();
		assertEquals("卡罗拉", ((Car) chosen.getSerializableExtra("key_car")).getSeriesName());

		shadowOf(brands).receiveResult(toGarage.intent, 258, chosen);
		assertEquals(262, shadowOf(brands).getResultCode());
	}

	@Test
	public void aFailedRequestShowsTheFailView() throws Exception {
		Accounts.serverDown(() -> {
			CarBrandActivity brands = open(CarBrandActivity.class, brandPicker(true));
			// With every server call failing, the brand screen ends up showing its load-fail
			// layout and a CustomDialog.
			await(() -> brands.findViewById(R.id.layout_load_fail).getVisibility() == View.VISIBLE);
			assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
			return null;
		});
	}
}
