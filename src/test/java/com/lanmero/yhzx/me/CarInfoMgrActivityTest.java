/*
 * Tests the car-management screen for seed user 1. Each test signs in through the login screen,
 * opens CarInfoMgrActivity and waits for its two-row list, then drives it by clicks. The results
 * are checked twice: once as drawn, through rows, which reads each row's name and whether its star
 * is the default icon, and once on the server, through serverCars, which reads one field from
 * every car that getMyCars/1 returns. Adding a car skips the real picker and feeds a made-up
 * picker result into the screen. A failing server is produced with Accounts.serverDown.
 */
package com.lanmero.yhzx.me;

import static com.lanmero.yhzx.AppHost.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.db.model.Brand;
import com.lanmero.yhzx.http.resp.CarCatalog;
import com.lanmero.yhzx.widget.CustomDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CarInfoMgrActivityTest {

	private CarInfoMgrActivity cars;
	private ListView list;

	@Before
	public void open() throws Exception {
		StubServer.reset();
		Accounts.signIn(1);
		cars = Robolectric.buildActivity(CarInfoMgrActivity.class).setup().get();
		list = (ListView) cars.findViewById(R.id.listView_carInfo);
		// Waiting for exactly two rows, not just for an adapter, keeps a test from starting on an
		// empty or half-loaded list. Two is user 1's car count in the seed data these tests assume
		// StubServer.reset brings back.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
	}

	/**
	 * The adapter builds row i afresh, with no view to recycle, so the row reflects the adapter's
	 * current data rather than what the ListView last drew.
	 */
	private View row(int i) {
		return list.getAdapter().getView(i, null, list);
	}

	/** name:default-mark of each row, e.g. "大众 朗逸 2015款 1.6L 自动:*". */
	private List<String> rows() {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(i);
			// The star's source resource id is what marks the default car. Only a row whose star
			// came from icon_default gets the ":*" suffix, so the default car reads "name:*" and
			// the others read just "name".
			int star = shadowOf(((ImageView) row.findViewById(R.id.icon_default)).getDrawable()).getCreatedFromResId();
			texts.add(((TextView) row.findViewById(R.id.tv_carName)).getText() + (star == R.drawable.icon_default ? ":*" : ""));
		}
		return texts;
	}

	/**
	 * Collects one field from each car in the server's list for user 1, as strings and in server
	 * order. For example, is_default comes out as "0" or "1" per car.
	 */
	private static List<String> serverCars(String field) throws Exception {
		List<String> values = new ArrayList<String>();
		for (JsonElement car : Accounts.data("getMyCars/1").getAsJsonArray()) {
			values.add(car.getAsJsonObject().get(field).getAsString());
		}
		return values;
	}

	/**
	 * Builds the result intent the brand picker would return: a Brand, plus series and model
	 * CarCatalog objects that Gson reads from small JSON texts. For example, seriesId 102002 gives
	 * {"id":"102002",...}. The model name is fixed, which is why the added row ends in that model
	 * name.
	 */
	private static Intent picked(int brandId, String brandName, String seriesId, String seriesName, String modelId) {
		Brand brand = new Brand();
		brand.setId(brandId);
		brand.setName(brandName);
		Gson gson = new Gson();
		return new Intent().putExtra("key_brand", brand)
				.putExtra("key_series", gson.fromJson("{\"id\":\"" + seriesId + "\",\"name\":\"" + seriesName + "\"}", CarCatalog.class))
				.putExtra("key_model", gson.fromJson("{\"id\":\"" + modelId + "\",\"name\":\"2016款\"}", CarCatalog.class));
	}

	/**
	 * Reads a text view from whichever dialog was shown last, so the caller must have opened that
	 * dialog just before.
	 */
	private static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void theListAndAddingACarButNotTwice() throws Exception {
		assertEquals("[大众 朗逸 2015款 1.6L 自动:*, 丰田 卡罗拉 2016款 1.2T 自动]", rows().toString());

		// The add button starts CarBrandActivity for a result, with request code 16, and asks for
		// series as well. The test then answers that request with result code 261 instead of
		// running the picker.
		cars.findViewById(R.id.imgBtn_addCar).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(cars).getNextStartedActivityForResult();
		assertEquals(CarBrandActivity.class.getName(), pick.intent.getComponent().getClassName());
		assertTrue(pick.intent.getBooleanExtra("key_is_need_series", false));
		assertEquals(16, pick.requestCode);
		shadowOf(cars).receiveResult(pick.intent, 261, picked(102, "丰田", "102002", "凯美瑞", "102002001"));
		await(() -> list.getAdapter().getCount() == 3);
		assertEquals("丰田 凯美瑞 2016款", rows().get(2));
		// The server's list also grows to 3, which shows the add went through the server and not
		// only into the adapter.
		assertEquals(3, serverCars("model_id").size());

		// This model id, 101001001, is already seed car 1's. The screen answers with the
		// already-added toast, which is checked without waiting, and the server count stays at 3.
		shadowOf(cars).receiveResult(pick.intent, 261, picked(101, "大众", "101001", "朗逸", "101001001"));
		assertEquals("该车型已经添加过了", ShadowToast.getTextOfLatestToast());
		assertEquals(3, serverCars("model_id").size());
	}

	@Test
	public void aTapOnTheStarMakesACarTheDefault() throws Exception {
		row(1).findViewById(R.id.icon_default).performClick();
		await(() -> rows().get(1).endsWith(":*"));
		assertEquals("[大众 朗逸 2015款 1.6L 自动, 丰田 卡罗拉 2016款 1.2T 自动:*]", rows().toString());
		// The rows and the server's [0, 1] both move together, so exactly one car stays default
		// after the tap.
		assertEquals("[0, 1]", serverCars("is_default").toString());

		// a failed request changes nothing
		Accounts.serverDown(() -> {
			row(0).findViewById(R.id.icon_default).performClick();
			// The CustomDialog is what the failed request leaves up. Waiting for it means the
			// request has ended before the checks that follow serverDown run.
			await(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
			return null;
		});
		assertEquals("[0, 1]", serverCars("is_default").toString());
		assertTrue(rows().get(1).endsWith(":*"));
	}

	@Test
	public void inEditModeTheDefaultCarStaysAndAnotherIsDeleted() throws Exception {
		TextView manage = (TextView) cars.findViewById(R.id.tv_title_right);
		assertEquals("管理", manage.getText().toString());
		// The manage label switches the screen into edit mode. In edit mode the label changes, the
		// delete controls and the per-row checkboxes show, and the add button hides.
		manage.performClick();
		assertEquals("完成", manage.getText().toString());
		assertEquals(View.VISIBLE, cars.findViewById(R.id.layout_control).getVisibility());
		assertEquals(View.GONE, cars.findViewById(R.id.imgBtn_addCar).getVisibility());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.chk_carSelector).getVisibility());

		// Row 0 is the default car. Selecting it alone and pressing delete gives the cannot-delete
		// dialog instead of a confirmation.
		list.performItemClick(null, 0, 0);
		cars.findViewById(R.id.btn_delete).performClick();
		assertEquals("无法删除", dialogText(R.id.tv_dialogTitle));
		assertEquals("默认车辆不能删除，请先把其他车辆设为默认", dialogText(R.id.tv_dialogMsg));
		ShadowDialog.getLatestDialog().dismiss();

		// After these two clicks the confirmation counts one car, so row 0 ends unselected and
		// only row 1 is deleted.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		cars.findViewById(R.id.btn_delete).performClick();
		assertEquals("确定删除选中的1辆车吗？", dialogText(R.id.tv_dialogMsg));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		await(() -> list.getAdapter().getCount() == 1);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// The one model id left on the server is the default car's.
		assertEquals("[101001001]", serverCars("model_id").toString());

		// Pressing the label again leaves edit mode and restores the add button.
		manage.performClick();
		assertEquals("管理", manage.getText().toString());
		assertEquals(View.GONE, cars.findViewById(R.id.layout_control).getVisibility());
		assertEquals(View.VISIBLE, cars.findViewById(R.id.imgBtn_addCar).getVisibility());
	}
}
