/*
 * Hosts five order-list pages in a ViewPager whose page order matches the child order of the tab
 * layout. Tab clicks move the pager, and page changes move the tab highlight. The pages call the
 * public count setters to show or hide a number on each tab. When opened with the notifier-read
 * extra set, the activity also posts a mark-as-read request for the given message. Analytics
 * session calls are paired across onResume and onPause.
 */
package com.lanmero.yhzx.me;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.yhzx.BaseFragmentActivity;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.me.adapter.FragmentAdapter;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.widget.UnderlinePageIndicator;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_my_order_list)
public class MyOrderListActivity extends BaseFragmentActivity {

	@ViewInject(R.id.layout_tabs)
	private LinearLayout mTabGroupLayout;
	
	@ViewInject(R.id.tv_paying)
	private TextView mTvPayingNum;
	
	@ViewInject(R.id.tv_forservice_num)
	private TextView mTvForserviceNum;

	@ViewInject(R.id.tv_return_money)
	private TextView mTvReturnNum;
	
	@ViewInject(R.id.tv_toevaluate_num)
	private TextView mTvToevaluateNum;
	
	@ViewInject(R.id.pager)
	private ViewPager mPager;

	@ViewInject(R.id.indicator)
	private UnderlinePageIndicator mIndicator;
	
	private FragmentAdapter mAdapter;
	
	private List<Fragment> mFragments;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The annotated view fields are used by every step below, so injection has to come before
		// initTabs and the pager setup.
		ViewUtils.inject(this);
		showBackButton();
		setTitleText(R.string.my_appointments);
		initTabs();
		
		// List index equals page index, and a clicked tab's child index is used directly as the
		// page index, so this order must match the tab children in the layout.
		mFragments = new ArrayList<Fragment>();
		mFragments.add(new MyOrderAllListFragment());
		mFragments.add(new MyOrderForPaymentListFragment());
		mFragments.add(new MyOrderForserviceListFragment());
		mFragments.add(new MyOrderToevaluateListFragment());
		mFragments.add(new MyOrderRefundListFragment());
		
		// If the extra is absent nothing is sent; if the flag is set but no id is given, id 0 is
		// posted.
		final boolean isNotifierRead = getIntent().getBooleanExtra("key_notifier_read", false);
		if (isNotifierRead) {
			int messageId = getIntent().getIntExtra("key_message_id", 0);
			readMyMessage(messageId);
		}
		
		mAdapter = new FragmentAdapter(getSupportFragmentManager(), mFragments);
		mPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mPager);
		// Keeps the tab highlight in step with swipes; initTabs handles the other direction.
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				setSelectTab(arg0);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		// Highlights the first tab to match the pager's starting page.
		setSelectTab(0);
	}
	
	/**
	 * Posts uid and mid in one request. The result is only logged, so a failed request leaves no
	 * trace in the UI.
	 */
	private void readMyMessage(int id) {
		int uid = PreferenceUtils.getInt("key_user_id");
		
		ParamUtils params = new ParamUtils();
		params.addBizParam("uid", uid);
		params.addBizParam("mid", id);
		
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("readMyMessage"), params.getRequestParams(), new RequestCallBack<String>() {

			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onCancelled() {
				
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.e("readMyMessage", "success");
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				Log.e("readMyMessage", msg, error);
			}
		});
	}
	
	/**
	 * A count above zero shows the badge with its number, for example 3 shows "3". Zero or a
	 * negative count hides the badge entirely. The three setters below follow the same rule for
	 * their own badge.
	 */
	public void setForserviceNum(int num) {
		if (num > 0) {
			mTvForserviceNum.setVisibility(View.VISIBLE);
			mTvForserviceNum.setText(num+"");
		} else {
			mTvForserviceNum.setVisibility(View.GONE);
		}
	}

	public void setPayingNum(int num) {
		if (num > 0) {
			mTvPayingNum.setVisibility(View.VISIBLE);
			mTvPayingNum.setText(num+"");
		} else {
			mTvPayingNum.setVisibility(View.GONE);
		}
	}

	public void setReturnNum(int num) {
		if (num > 0) {
			mTvReturnNum.setVisibility(View.VISIBLE);
			mTvReturnNum.setText(num+"");
		} else {
			mTvReturnNum.setVisibility(View.GONE);
		}
	}

	public void setToevaluateNum(int num) {
		if (num > 0) {
			mTvToevaluateNum.setVisibility(View.VISIBLE);
			mTvToevaluateNum.setText(num+"");
		} else {
			mTvToevaluateNum.setVisibility(View.GONE);
		}
	}

	/**
	 * Each child's index is looked up at click time with indexOfChild, so no loop variable is
	 * captured.
	 */
	private void initTabs() {
		int childrenCount = mTabGroupLayout.getChildCount();
		for (int i = 0; i < childrenCount; i++) {
			mTabGroupLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int index = mTabGroupLayout.indexOfChild(v);
					setSelectTab(index);
					
					// This also fires onPageSelected, which selects the same tab again with no
					// further effect.
					mPager.setCurrentItem(index, true);
				}
			});
		}
	}

	/**
	 * Selects exactly one child. An index outside the range, for example -1, leaves every tab
	 * unselected.
	 */
	private void setSelectTab(int selectIndex) {
		int childrenCount = mTabGroupLayout.getChildCount();
		for (int i = 0; i < childrenCount; i++) {
			if (i == selectIndex) {
				mTabGroupLayout.getChildAt(i).setSelected(true);
			} else {
				mTabGroupLayout.getChildAt(i).setSelected(false);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Must be paired with the MobclickAgent.onPause call in onPause so that the analytics
		// session time is measured.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPostResume() {
		// The pages resume here, each reloading if the orders changed elsewhere; the flag is
		// cleared only after all of them have read it.
		super.onPostResume();
		AppLoader.getInstance().setUpdateStatus(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
