/*
 * Shows a comment's pictures in a pager, one per page, starting at the index passed in.
 */
package com.lanmero.yhzx.store;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.umeng.analytics.MobclickAgent;

/**
 * A comment's pictures full-size, one per page, opened at the tapped one.
 */
public class CommentsPictureDetailActivity extends BaseActivity {

	/**
	 * The page name reported to the analytics page start and end calls.
	 */
	private final String mPageName = "CommentsPictureDetailActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments_picture_detail);
		showBackButton();
		setTitleText(R.string.picture);

		ViewPager pager = (ViewPager) findViewById(R.id.horizontalview);
		// The key_images extra is a list of URL strings.
		pager.setAdapter(new PictureDetailAdapter(this, getIntent().getStringArrayListExtra("key_images")));
		// key_index defaults to 0, the first picture.
		pager.setCurrentItem(getIntent().getIntExtra("key_index", 0));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start here pairs with page end in onPause.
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
