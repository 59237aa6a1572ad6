/*
 * Shows the signed-in user's cash coupons as a paged, pull-to-refresh list and opens a coupon's
 * detail screen when a row is tapped. onCreate may first report a notification message as read,
 * then binds the adapter to the shared mData list and requests page 1. loadListData is the single
 * path for onRefresh (page 1), onLoadMore (mCurrentPage + 1) and reload. The isLoading flag drops
 * any request made while another is in flight, and only page-1 requests switch between the
 * loading, load-failed and list panels. mHasMore compares the loaded count with the server total
 * and decides whether pull-to-load-more stays enabled.
 */
package com.lanmero.yhzx.me;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.CashCoupon;
import com.lanmero.yhzx.http.resp.MyCashCouponList;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.me.adapter.MyCashCouponListAdapter;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.LoadingView;
import com.lanmero.yhzx.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 我的代金券列表
 */
public class MyVouchersListActivity extends BaseActivity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {

	/**
	 * These injected views stay null until ViewUtils.inject(this) runs in onCreate after
	 * setContentView, so no method below may run before that.
	 */
	@ViewInject(R.id.listView)
	protected XListView mListView;
	@ViewInject(R.id.tv_empty)
	protected TextView mEmptyView;
	@ViewInject(R.id.layout_loading)
	private LinearLayout mLayoutLoading;
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;

	private MyCashCouponListAdapter mAdapter;
	/**
	 * The adapter is built over this list, and loadListData only clears and appends to it rather
	 * than replacing it, then calls notifyDataSetChanged.
	 */
	private List<CashCoupon> mData = new ArrayList<CashCoupon>();
	/**
	 * Recomputed after every successful page; true while fewer coupons are held than the server's
	 * total_num.
	 */
	private boolean mHasMore = false;
	/**
	 * Set when a request starts and cleared in every callback path; while true, loadListData
	 * ignores new calls.
	 */
	private boolean isLoading = false;
	/**
	 * Last page that loaded successfully; it changes only on success, so a failed load-more
	 * retries the same page number next time.
	 */
	private int mCurrentPage = 1;

	private User mUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_vouchers_list);
		ViewUtils.inject(this);

		super.showBackButton();
		super.setTitleText(R.string.my_cash_coupon);

		mUser = AppLoader.getInstance().getUser_2();

		// Present when the screen is opened from a notification; the message id falls back to 0
		// when the extra is missing.
		boolean isNotifierRead = getIntent().getBooleanExtra("key_notifier_read", false);
		if (isNotifierRead) {
			int messageId = getIntent().getIntExtra("key_message_id", 0);
			readMyMessage(messageId);
		}

		initListView();
		loadListData(1);
	}

	/**
	 * Fire-and-forget POST marking a message as read. The uid comes from preferences, not from
	 * mUser, and the outcome is only logged, with no effect on the screen.
	 */
	private void readMyMessage(int messageId) {
		int uid = PreferenceUtils.getInt("key_user_id");
		ParamUtils params = new ParamUtils();
		params.addBizParam("uid", uid);
		params.addBizParam("mid", messageId);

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

	private void initListView() {
		mAdapter = new MyCashCouponListAdapter(this, R.layout.item_my_cash_coupon, mData);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
	}

	/**
	 * Example with total_num 25: page 1 holds 10 coupons and mHasMore is true; page 2 holds 20,
	 * still true; page 3 holds 25, so load-more is disabled.
	 */
	private void loadListData(final int page) {
		if (!isLoading) {
			isLoading = true;
			// Requests 10 coupons per page for the current user; mUser must be non-null here, or
			// this throws before isLoading can be reset.
			String url = UrlUtils.getUrl("getMyCoupons", page, 10, mUser.getUid(), -1, 0);
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {
				@Override
				public void onStart() {
					// Load-more requests keep the list on screen and rely on the list footer
					// instead of the full-screen loading panel.
					if (page == 1) {
						showLoading();
					}
				}

				@Override
				public void onCancelled() {
					if (page == 1) {
						showLoadFailLayout();
					}
					// Without this reset, every later refresh or load-more would be ignored.
					isLoading = false;
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (Parser.isSuccess(responseInfo)) {
						Logger.getLogger().d(responseInfo.result);

						if (page == 1) {
							showListView();
						}

						MyCashCouponList couponList = Parser.toDataEntity(responseInfo, MyCashCouponList.class);
						// The page number advances only once its data has arrived.
						mCurrentPage = page;
						// Page 1 replaces the list (first load or pull-to-refresh); later pages
						// append.
						if (page == 1)
							mData.clear();
						mData.addAll(couponList.getList());

						if (mData.size() == 0) {
							mEmptyView.setVisibility(View.VISIBLE);
						} else {
							mEmptyView.setVisibility(View.GONE);
						}

						if (mData.size() < couponList.getTotal_num()) {
							mHasMore = true;
						} else {
							mHasMore = false;
						}
						fillListView();
					} else {
						if (page == 1) {
							showLoadFailLayout();
						} else {
							mListView.stopLoadMore();
						}
						RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
						ToastUtils.show(MyVouchersListActivity.this, resp.getMsg());
					}
					isLoading = false;
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					if (page == 1) {
						showLoadFailLayout();
					} else {
						mListView.stopLoadMore();
						// Network failure shows the base activity's error dialog for load-more
						// only; page 1 shows the failure panel instead.
						showNetworkErrorDialog();
					}
					Log.e("getMyCoupons", msg, error);
					isLoading = false;
				}
			});
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void fillListView() {
		mAdapter.notifyDataSetChanged();
		if (mHasMore) {
			mListView.setPullLoadEnable(true);
		} else {
			mListView.setPullLoadEnable(false);
		}
		mListView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	@OnClick(R.id.layout_reload)
	public void reload(View v) {
		showLoading();
		onRefresh();
	}

	protected void showLoading() {
		mListView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.VISIBLE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}

	protected void showListView() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
	}

	protected void showLoadFailLayout() {
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onRefresh() {
		loadListData(1);
	}

	@Override
	public void onLoadMore() {
		loadListData(mCurrentPage + 1);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// 1.头部有一个headview 2.脚部有一个footer
		if (position > 0 && position - 1 < mData.size()) {
			// Example: position 1 maps to mData[0]; the footer's position, mData.size() + 1, fails
			// the bounds check and is ignored.
			CashCoupon coupon = mData.get(position - 1);

			Intent intent = new Intent(MyVouchersListActivity.this,MyCashCouponDetailActivity.class);
			intent.putExtra("key_coupon_id", coupon.getId());
			startActivity(intent);
		}
	}
}
