/*
 * Plans a driving route from the user's position to a store and hands the planned route to the
 * navigation screen. Four coordinates and a display name come from the intent, and a missing
 * coordinate makes the screen toast and close. onCreate starts route calculation. onResume and
 * onPause attach and detach the result observer and add or remove the map view. When planning
 * succeeds, the observer stores the route model, and goNavigation copies its start and end nodes
 * into a bundle for BNavigatorActivity. Until then, the navigation button only asks the user to
 * wait.
 */
package com.lanmero.yhzx.me;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baidu.navisdk.BaiduNaviManager;
import com.baidu.navisdk.comapi.mapcontrol.BNMapController;
import com.baidu.navisdk.comapi.routeplan.BNRoutePlaner;
import com.baidu.navisdk.comapi.routeplan.IRouteResultObserver;
import com.baidu.navisdk.model.NaviDataEngine;
import com.baidu.navisdk.model.RoutePlanModel;
import com.baidu.navisdk.model.datastruct.RoutePlanNode;
import com.baidu.navisdk.ui.widget.RoutePlanObserver;
import com.baidu.navisdk.util.common.PreferenceHelper;
import com.baidu.navisdk.util.common.ScreenUtil;
import com.baidu.nplatform.comapi.map.MapGLSurfaceView;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.utils.ToastUtils;

import java.util.ArrayList;

@ContentView(R.layout.activity_store_route)
public class StoreRouteActivity extends BaseActivity {
	/**
	 * Stays null until onRoutePlanSuccess; goNavigation treats null as a route that is not ready
	 * yet.
	 */
	private RoutePlanModel mRoutePlanModel = null;
	private MapGLSurfaceView mMapView = null;

	private float mMyLng;
	private float mMyLat;
	private float mStoreLng;
	private float mStoreLat;
	private String mOrderName;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		ViewUtils.inject(this);
		setTitleText(R.string.route);
		showBackButton();
		// -1 is the default returned when an extra is absent, and the check below treats it as
		// missing.
		mMyLng = getIntent().getFloatExtra("key_my_lng", -1);
		mMyLat = getIntent().getFloatExtra("key_my_lat", -1);
		mStoreLng = getIntent().getFloatExtra("key_lng", -1);
		mStoreLat = getIntent().getFloatExtra("key_lat", -1);
		mOrderName = getIntent().getStringExtra("key_order_name");

		if ((mMyLng == -1) || (mMyLat == -1) || (mStoreLng == -1)
				|| (mStoreLat == -1)) {
			ToastUtils.show(this, R.string.no_location_to_draw_route);
			finish();
			// Returning stops route planning from starting on a finishing activity.
			return;
		}
		initDrawRoute();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pause detaches the observer and removes the map view. onResume attaches the observer
		// again, creates a fresh map view and adds it, so each resume/pause pair adds and removes
		// exactly one view.
		BNRoutePlaner.getInstance().setRouteResultObserver(null);
		((ViewGroup) findViewById(R.id.layout_map)).removeAllViews();

		// The map controller's pause and resume mirror the activity's own, paired with onResume
		// below.
		BNMapController.getInstance().onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		BNRoutePlaner.getInstance().setRouteResultObserver(mRouteResultObserver);
		initMapView();
		((ViewGroup) findViewById(R.id.layout_map)).addView(mMapView);
		// Resumes the map controller only after the new map view has been added to the layout.
		BNMapController.getInstance().onResume();
	}

	/**
	 * Success stores the route model that goNavigation needs; failure is reported to the user.
	 */
	private IRouteResultObserver mRouteResultObserver = new IRouteResultObserver() {

		@Override
		public void onRoutePlanYawingSuccess() {
		}

		@Override
		public void onRoutePlanYawingFail() {
		}

		@Override
		public void onRoutePlanSuccess() {
			BNMapController.getInstance().setLayerMode(5);
			mRoutePlanModel = (RoutePlanModel) NaviDataEngine.getInstance()
					.getModel("RoutePlanModel");
		}

		@Override
		public void onRoutePlanStart() {
		}

		@Override
		public void onRoutePlanFail() {
			Toast.makeText(StoreRouteActivity.this, "线路图绘制失败", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onRoutePlanCanceled() {
		}
	};

	private void initDrawRoute() {
		// Degrees are scaled by 1E5 and truncated to int; for example, 30.5 becomes 3050000.
		int sX = (int) (mMyLng * 1E5);
		int sY = (int) (mMyLat * 1E5);
		int eX = (int) (mStoreLng * 1E5);
		int eY = (int) (mStoreLat * 1E5);
		// Y (latitude) is passed before X (longitude), for both the start node and the end node.
		RoutePlanNode startNode = new RoutePlanNode(sY, sX,
				4, "我", "我");
		RoutePlanNode endNode = new RoutePlanNode(eY, eX,
				4, mOrderName, mOrderName);

		ArrayList<RoutePlanNode> nodeList = new ArrayList<RoutePlanNode>(2);
		nodeList.add(startNode);
		nodeList.add(endNode);
		BNRoutePlaner.getInstance().setObserver(
				new RoutePlanObserver(this, null));

		BNRoutePlaner.getInstance().setCalcMode(2);

		// Registered before the calculation request, so the success or failure callback has a
		// receiver.
		BNRoutePlaner.getInstance().setRouteResultObserver(mRouteResultObserver);

		// A false return means the request was not accepted, and the observer will not report a
		// result in that case.
		boolean ret = BNRoutePlaner.getInstance().setPointsToCalcRoute(nodeList,
				1);
		if (!ret) {
			Toast.makeText(this, "线路图绘制失败", Toast.LENGTH_SHORT).show();
		}
	}

	private void initMapView() {
		// Before Ice Cream Sandwich, the old native map view is destroyed before another is
		// created on each resume.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			BaiduNaviManager.getInstance().destroyNMapView();
		}
		mMapView = BaiduNaviManager.getInstance().createNMapView(this);
		BNMapController.getInstance().setLevel(14);
		BNMapController.getInstance().setLayerMode(0);
		updateCompassPosition();
		// Centers on the user's position using the same 1E5 scaling as the route nodes.
		BNMapController.getInstance().locateWithAnimation(
				(int) (mMyLng * 1E5),
				(int) (mMyLat * 1E5));
	}

	private void updateCompassPosition() {
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		// Places the compass 30dp in from the right edge and 126dp down, converted to pixels for
		// this screen.
		BNMapController.getInstance().resetCompassPosition(
				screenWidth - ScreenUtil.dip2px(this, 30),
				ScreenUtil.dip2px(this, 126), -1);
	}

	@OnClick(R.id.img_goNavigation)
	public void goNavigation(View view) {
		PreferenceHelper.getInstance(getApplicationContext()).putBoolean(
				"track_locate_guide", false);

		if (mRoutePlanModel == null) {
			ToastUtils.show(this, R.string.please_wait_cal_route);
		} else {
			RoutePlanNode startNode = mRoutePlanModel.getStartNode();
			RoutePlanNode endNode = mRoutePlanModel.getEndNode();
			// Both nodes are required; if either is missing the click does nothing.
			if (startNode != null && endNode != null) {
				// Reads the mode back from the planner, so navigation uses the mode the route was
				// calculated with.
				int calcMode = BNRoutePlaner.getInstance().getCalcMode();

				Bundle bundle = new Bundle();
				bundle.putInt("routeguide_view_mode", 0);
				bundle.putInt("calroute_done", 0);
				bundle.putInt("start_x",
						startNode.getLongitudeE6());
				bundle.putInt("start_y",
						startNode.getLatitudeE6());
				bundle.putInt("end_x",
						endNode.getLongitudeE6());
				bundle.putInt("end_y",
						endNode.getLatitudeE6());
				bundle.putString("start_name",
						mRoutePlanModel.getStartName(this, false));
				bundle.putInt("locate_mode", 1);
				bundle.putString("end_name",
						mRoutePlanModel.getEndName(this, false));
				bundle.putInt("calcroute_mode", calcMode);

				Intent intent = new Intent(this, BNavigatorActivity.class);
				intent.putExtras(bundle);

				startActivity(intent);
			}
		}
	}
}
