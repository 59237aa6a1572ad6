/*
 * Builds a pager of full-page guide images from PAGES and a row of dots, one per page. It keeps
 * the dot for the current page selected. The adapter makes and drops page views on demand, and
 * both the page-change listener and the first call in onCreate go through showPage.
 */
package com.lanmero.yhzx.navigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.main.MainActivity;
import com.lanmero.yhzx.utils.PreferenceUtils;

/**
 * The first-run guide LaunchActivity opens while key_is_first is unset: one page per guide image
 * and a dot per page; the start button sets key_is_first and goes on to MainActivity.
 */
@ContentView(R.layout.activity_navigation)
public class NavigationActivity extends Activity {

	/**
	 * Adding a drawable here adds both a page and its dot, since both loops read this array's
	 * length.
	 */
	private static final int[] PAGES = { R.drawable.nav_1, R.drawable.nav_2, R.drawable.nav_3 };

	@ViewInject(R.id.pager)
	private ViewPager mPager;

	@ViewInject(R.id.guide_dots)
	private LinearLayout mDots;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);

		for (int i = 0; i < PAGES.length; i++) {
			// Inflating with mDots as root attaches each dot, so child i stands for page i.
			getLayoutInflater().inflate(R.layout.layout_dot, mDots);
		}
		mPager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return PAGES.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself, so the key is compared by
				// identity.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = getLayoutInflater().inflate(R.layout.item_guide, container, false);
				((ImageView) page.findViewById(R.id.iguide_img)).setImageResource(PAGES[position]);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Fires only on a change, so the first page is marked by the direct call below.
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});
		showPage(0);
	}

	private void showPage(int position) {
		for (int i = 0; i < mDots.getChildCount(); i++) {
			mDots.getChildAt(i).setSelected(i == position);
		}
	}

	@OnClick(R.id.start)
	public void startClick(View v) {
		// Set first, then MainActivity starts and this screen finishes, so back does not return
		// here.
		PreferenceUtils.put("key_is_first", true);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
