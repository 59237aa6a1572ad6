/*
 * Opens a swipeable album: the image list from the "key_images" extra is handed to a ViewPager
 * adapter, and page views are reported to analytics while the screen is visible.
 */
package com.lanmero.yhzx.store;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.resp.Images;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class PictureDetailActivity extends BaseActivity {
	
	private final String mPageName = "PictureDetailActivity";
	private Context mContext;
	private ViewPager mPager;
	private ArrayList<Images> mImagePaths;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_detail);
		showBackButton();
		setTitleText(R.string.albums);
		
		mContext = this;

		// The list is read from the intent as is, and the adapter receives it unchanged.
		mImagePaths = (ArrayList<Images>) getIntent().getSerializableExtra("key_images");

		mPager = (ViewPager) findViewById(R.id.contentPager);
		PictureDetailAdapter adapter = new PictureDetailAdapter(mContext, mImagePaths);
		mPager.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}
}
