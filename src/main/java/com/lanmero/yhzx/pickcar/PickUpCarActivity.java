/*
 * Screen for chauffeur driving and repairs that only inflates its layout, shows the back button
 * and title, and reports page visits and time spent to Umeng analytics.
 */
package com.lanmero.yhzx.pickcar;

import android.os.Bundle;

import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 代驾与维修
 */

public class PickUpCarActivity extends BaseActivity{
	
	/**
	 * The same key goes to onPageStart in onResume and to onPageEnd in onPause, so the two calls
	 * pair up.
	 */
	private final String mPageName = "PickUpCarActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_pick_up_car);
		
		super.showBackButton();
		super.setTitleText(getString(R.string.chauffeur_drive_maintenance));
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName); // 保证 onPageEnd 在 onPause 之前调用
		MobclickAgent.onPause(this); // 统计时长
	}
}
