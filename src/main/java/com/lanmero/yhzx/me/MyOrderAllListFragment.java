/*
 * Shows the current user's orders, requested with status 0, as a paged pull-to-refresh list, and
 * pushes four per-status counts to the host activity. onViewCreated builds the adapter over mData
 * and calls loadListData(1), which sends a GET. Its callback either replaces (page 1) or extends
 * mData, updates the badge counts on MyOrderListActivity, and calls fillListView to redraw and
 * toggle pull-to-load. onRefresh and onResume restart at page 1 and onLoadMore asks for
 * mCurrentPage + 1, while isLoading lets only one request run at a time. Tapping a row opens
 * MyOrderDetailActivity for that order's id.
 */
package com.lanmero.yhzx.me;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.lanmero.api.HttpUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.BaseListFragment;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.MyOrderInfo;
import com.lanmero.yhzx.http.resp.MyOrderList;
import com.lanmero.yhzx.http.resp.StatusNum;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.me.adapter.MyOrderListAdapter;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyOrderAllListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

	/**
	 * Set once in onCreate; loadListData calls getUid() on it, so a null user here fails on the
	 * first load.
	 */
	private User mUser;
	/**
	 * This is the same list handed to the adapter in initListView; each change to it reaches the
	 * screen through notifyDataSetChanged in fillListView.
	 */
	private List<MyOrderInfo> mData;
	private MyOrderListAdapter mAdapter;
	/**
	 * True while fewer rows are loaded than the total_num of the last successful reply;
	 * fillListView turns it into setPullLoadEnable.
	 */
	private boolean mHasMore = false;
	private boolean isLoading = false;
	/**
	 * Last page that loaded successfully; a failed or rejected reply leaves it unchanged, so the
	 * next load-more asks for the same page again.
	 */
	private int mCurrentPage = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mUser = AppLoader.getInstance().getUser_2();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mEmptyView.setText(R.string.no_order_list);
		initListView();
		loadListData(1);
	}

	private void initListView() {
		mData = new ArrayList<MyOrderInfo>();
		mAdapter = new MyOrderListAdapter(getActivity(), R.layout.item_my_order, mData);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
	}

	private void loadListData(final int page) {
		// A call made while a request is running is dropped, not queued. Every callback path
		// resets isLoading.
		if (isLoading) {
			return;
		}
		isLoading = true;
		// Status 0 is the filter sent with the request, while the count loop below reads statuses
		// 1 to 4 from the reply.
		final int status = 0;
		Logger.getLogger().d(UrlUtils.getUrl("getOrders", page, 10, mUser.getUid(), status));
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, UrlUtils.getUrl("getOrders", page, 10, mUser.getUid(),
				status), ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {
			@Override
			public void onStart() {
				// Only the first page swaps in the full loading layout; a load-more keeps the
				// current rows on screen.
				if (page == 1) {
					showLoading();
				}
			}

			@Override
			public void onCancelled() {
				if (page == 1) {
					showLoadFailLayout();
				}
				isLoading = false;

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (Parser.isSuccess(responseInfo)) {
					Logger.getLogger().d(responseInfo.result);
					if (page == 1) {
						showListView();
					}
					MyOrderList orderList = Parser.toDataEntity(responseInfo, MyOrderList.class);
					mCurrentPage = page;
					// Page 1 replaces the rows so a refresh does not duplicate them; later pages
					// append.
					if (page == 1) {
						mData.clear();
					}
					mData.addAll(orderList.getList());
					if (mData.size() == 0) {
						mEmptyView.setVisibility(View.VISIBLE);
					} else {
						mEmptyView.setVisibility(View.GONE);
					}
					// getActivity() is null once the fragment is detached, and the counts are
					// skipped then; the cast throws ClassCastException if the host is any other
					// activity.
					MyOrderListActivity activity = (MyOrderListActivity) getActivity();
					if (null != activity) {
						List<StatusNum> status_num = orderList.getStatus_num();
						int forserviceNum = 0;//待服务
						int toevaluateNum = 0;//待评价
						int payingNum = 0; //待支付
						int returnNum = 0; //退换货
						// A status missing from status_num leaves its count at 0, and that 0 is
						// still pushed to the activity; if a status repeats, the last entry wins.
						for (int i = 0; i < status_num.size(); i++) {
							StatusNum statusNum = status_num.get(i);
							if (statusNum.getStatus() == 1) {
								forserviceNum = statusNum.getNum();
							}
							if (statusNum.getStatus() == 2) {
								toevaluateNum = statusNum.getNum();
							}
							if (statusNum.getStatus() == 3) {
								payingNum = statusNum.getNum();
							}
							if (statusNum.getStatus() == 4) {
								returnNum = statusNum.getNum();
							}
						}
						activity.setForserviceNum(forserviceNum);
						activity.setToevaluateNum(toevaluateNum);
						activity.setPayingNum(payingNum);
						activity.setReturnNum(returnNum);
					}

					// Example: with total_num 23 and 20 rows loaded, mHasMore is true; once all 23
					// are in, it becomes false.
					if (mData.size() < orderList.getTotal_num()) {
						mHasMore = true;
					} else {
						mHasMore = false;
					}
					fillListView();
				} else {
					// A rejected reply leaves mData and mCurrentPage as they were and toasts the
					// server's message; only page 1 falls back to the fail layout.
					if (page == 1) {
						showLoadFailLayout();
					}
					RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
					ToastUtils.show(getActivity(), resp.getMsg());
					mListView.stopRefresh();
					mListView.stopLoadMore();
				}

				isLoading = false;
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// On page 1 there are no rows to keep, so the fail layout replaces the list; later
				// pages keep their rows and show a dialog instead.
				if (page == 1) {
					showLoadFailLayout();
				} else {
					showNetworkErrorDialog();
				}
				Log.e("getOrders", msg, error);
				mListView.stopRefresh();
				mListView.stopLoadMore();
				isLoading = false;
			}
		});
	}

	@SuppressLint("SimpleDateFormat")
	private void fillListView() {
		mAdapter.notifyDataSetChanged();
		// Pull-to-load is offered only while rows remain to fetch.
		if (mHasMore) {
			mListView.setPullLoadEnable(true);
		} else {
			mListView.setPullLoadEnable(false);
		}
		mListView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		loadListData(1);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is read but not cleared here, so each resume while it is set reloads page 1. On
		// first display this call is dropped by the isLoading guard if onViewCreated's load is
		// still running.
		boolean isUpdate = AppLoader.getInstance().isUpdateStatus();
		if (isUpdate) {
			loadListData(1);
		}
	}
	
	@Override
	public void onLoadMore() {
		loadListData(mCurrentPage + 1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Position 0 is not a data row, so row i of mData sits at position i + 1 (position 3 opens
		// mData.get(2)); positions past the data are ignored.
		if (position <= 0 || position - 1 >= mData.size()) {
			return;
		}
		MyOrderInfo orderInfo = mData.get(position - 1);
		Intent intent = new Intent(getActivity(), MyOrderDetailActivity.class);
		intent.putExtra("key_order_id", orderInfo.getId());
		startActivityForResult(intent, 1);
	}
}
