/*
 * Shows a paged, pull-to-refresh list of the user's orders filtered by status code 4, fetching 10
 * per page from getOrders. loadListData is the single path for the first load, refresh, load-more
 * and reload on resume; the isLoading flag drops overlapping calls. A successful response replaces
 * or extends mData, updates the host activity's return badge from status_num, and decides whether
 * load-more stays enabled. Tapping an item opens the detail screen for that order.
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

public class MyOrderRefundListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

	private List<MyOrderInfo> mData;

	private MyOrderListAdapter mAdapter;

	/**
	 * Read once in onCreate; every request dereferences it for the uid.
	 */
	private User mUser;

	private boolean mHasMore = false;
	
	/**
	 * Set before a request and cleared in every callback except onStart.
	 */
	private boolean isLoading = false;
	
	/**
	 * The last page that loaded successfully. It advances only on success, so a failed load-more
	 * asks for the same page again.
	 */
	private int mCurrentPage = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mUser = AppLoader.getInstance().getUser_2();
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
		// The same code filters the request and selects the status_num entry for the badge.
		final int status = 4;
		// A call made while a request is in flight is dropped, not queued. For example, a
		// pull-to-refresh during a load-more is ignored.
		if (isLoading) {
			return;
		}
		isLoading = true;
		
		Logger.getLogger().d(
				UrlUtils.getUrl("getOrders", page, 10, mUser.getUid(),
						status));

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET,
				UrlUtils.getUrl("getOrders", page, 10, mUser.getUid(),
						status), ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {

					@Override
					public void onStart() {
						// Only page 1 switches the whole fragment between loading, failure and
						// list states; later pages keep the current list visible.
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
							MyOrderList orderList = Parser.toDataEntity(responseInfo,
									MyOrderList.class);
							mCurrentPage = page;
							// Page 1 replaces the list, while later pages append to it.
							if (page == 1) {
								mData.clear();
							}
							mData.addAll(orderList.getList());
							if (mData.size() == 0) {
								mEmptyView.setVisibility(View.VISIBLE);
							} else {
								mEmptyView.setVisibility(View.GONE);
							}
							
							// getActivity() may return null if the fragment is detached before the
							// response arrives. If several entries match, the last one wins; if
							// none match, 0 is sent and the badge is hidden.
							MyOrderListActivity activity = (MyOrderListActivity) getActivity();
							if (activity != null) {
								List<StatusNum> statusNumList = orderList.getStatus_num();
								int returnNum = 0;
								for (int i = 0; i < statusNumList.size(); i++) {
									StatusNum statusNum = statusNumList.get(i);
									if (statusNum.getStatus() == status) {
										returnNum = statusNum.getNum();
									}
								}
								activity.setReturnNum(returnNum);
							}

							// With total_num 25, the sizes after pages 1, 2 and 3 are 10, 20 and
							// 25. Load-more stays enabled until 25 is no longer below 25.
							if (mData.size() < orderList.getTotal_num()) {
								mHasMore = true;
							} else {
								mHasMore = false;
							}
							fillListView();
						} else {
							if (page == 1) {
								showLoadFailLayout();
							}
							RespEntity<String> resp = Parser.toRespEntity(responseInfo,
									String.class);
							ToastUtils.show(getActivity(), resp.getMsg());
							mListView.stopRefresh();
							mListView.stopLoadMore();
						}
						isLoading = false;
					}

					@Override
					public void onFailure(HttpException error, String msg) {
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

		// Disabling pull-to-load stops onLoadMore from being triggered past the last page.
		if (mHasMore) {
			mListView.setPullLoadEnable(true);
		} else {
			mListView.setPullLoadEnable(false);
		}

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		mListView.setRefreshTime(formatter.format(curDate));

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
		// Reloads from page 1 when the app-wide update flag is set, so this page picks up orders
		// changed on another screen.
		if (AppLoader.getInstance().isUpdateStatus()) {
			loadListData(1);
		}
	}
	
	@Override
	public void onLoadMore() {
		loadListData(mCurrentPage + 1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is not a data row, and position p maps to mData[p-1], so position 1 opens the
		// first order. Positions past the data are ignored.
		if (position <= 0) {
			return;
		}
		if (position - 1 < mData.size()) {
			MyOrderInfo info = mData.get(position - 1);
			Intent intent = new Intent(getActivity(), MyOrderDetailActivity.class);
			intent.putExtra("key_order_id", info.getId());
			startActivityForResult(intent, 1);
		}
	}
}
