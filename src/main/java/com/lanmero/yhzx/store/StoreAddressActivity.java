/*
 * Shows one store on a map. The store name and coordinates are read from the starting intent, and
 * the map is centred on them at zoom 14. A marker is placed at the point, and the first zoom
 * control found among the map view's children is hidden. Pause, resume and destroy are forwarded
 * to the map view together with analytics page tracking.
 */
package com.lanmero.yhzx.store;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.umeng.analytics.MobclickAgent;

// 门店地址
public class StoreAddressActivity extends BaseActivity {
	private final String mPageName = "StoreAddressActivity";

	@ViewInject(R.id.address)
	private TextView mAddress;

	// 百度地图
	private MapView mMapView;
	private BaiduMap mBaiduMap;

	// 自定义标识
	private BitmapDescriptor bdA = BitmapDescriptorFactory
			.fromResource(R.drawable.icon_marka);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_address);
		ViewUtils.inject(this);

		// 门店地址
		Intent intent = getIntent();
		String storeName = intent.getStringExtra("key_store_name");
		// Missing extras default to 0, which puts both the map centre and the marker at 0,0.
		float lat = intent.getFloatExtra("key_lat", 0);
		float lng = intent.getFloatExtra("key_lng", 0);

		// 设置地址
		mAddress.setText(storeName);

		// 地图
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();

		// 构造地理位置坐标点
		LatLng ll = new LatLng(lat, lng);
		// The centre is animated first, then the zoom is set, and the marker is added at the same
		// point.
		MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(ll);

		// 更新地图状态
		mBaiduMap.animateMapStatus(update);
		// 显示当前位置(用于区分地理位置)
		mBaiduMap.setMyLocationEnabled(true);
		// 设置地图缩放指定到
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(14f);
		mBaiduMap.setMapStatus(msu);
		// 覆盖物
		initOverlay(lat, lng);

		// remove BaiduMapSDK zoom controllers
		int childCount = mMapView.getChildCount();
		View zoom = null;
		// Stops at the first ZoomControls child and hides it.
		for (int i = 0; i < childCount; i++) {
			View child = mMapView.getChildAt(i);
			if (child instanceof ZoomControls) {
				zoom = child;
				break;
			}
		}
		zoom.setVisibility(View.GONE);
		mMapView.removeViewAt(1);
	}

	/**
	 * 点击了 返回
	 */
	@OnClick(R.id.back)
	public void back(View view) {
		finish();
	}

	/**
	 * 添加覆盖物
	 */
	public void initOverlay(float lat, float lng) {
		// 定义Maker坐标点
		LatLng latlng = new LatLng(lat, lng);

		// --------添加覆盖物-------
		// 构建MarkerOption,用于在地图上添加Marker
		OverlayOptions op = new MarkerOptions().position(latlng).icon(bdA)
				.zIndex(7).draggable(false);
		// 在地图上添加Marker
		mBaiduMap.addOverlay(op);
	}

	@Override
	protected void onPause() {
		// Analytics and the map view are paused before the activity's own onPause.
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
		mMapView.onPause();

		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
		mMapView.onResume();

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The location layer is turned off and the map destroyed before the marker bitmap is
		// recycled; bdA belongs to this instance, so it is released once, here.
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;

		bdA.recycle();
		super.onDestroy();
	}
}
