/*
 * Presents the orders with status 1 as a paged, pull-to-refresh list and refreshes the host
 * activity's count for that status. After onViewCreated binds the adapter to mData,
 * loadListData(1) issues the GET. On success the callback clears or appends rows, copies the
 * status-1 count from status_num into setForserviceNum, and lets fillListView redraw and switch
 * load-more on or off. Refresh, resume and load-more all go through loadListData, whose isLoading
 * flag drops calls made while a request is running. Selecting a row starts MyOrderDetailActivity
 * with the order's id.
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

public class MyOrderForserviceListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

	/**
	 * Obtained in onCreate; its getUid() goes into every request URL, so it must exist before the
	 * view is created.
	 */
	private User mUser;
	/**
	 * Shared with the adapter from initListView onward; rows are cleared or appended in place and
	 * the adapter is then notified.
	 */
	private List<MyOrderInfo> mData;
	private MyOrderListAdapter mAdapter;
	/**
	 * Holds whether total_num exceeds the rows loaded so far; fillListView enables pull-to-load
	 * from it.
	 */
	private boolean mHasMore = false;
	private boolean isLoading = false;
	/**
	 * Changed only on a successful reply; after a failure, load-more requests the same next page
	 * again.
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
		// While a request is in flight, further calls return here. All callbacks reset isLoading.
		if (isLoading) {
			return;
		}
		isLoading = true;
		// Status 1 is both the filter sent here and the status whose count the loop below reads
		// into forserviceNum.
		final int status = 1;
		Logger.getLogger().d(UrlUtils.getUrl("getOrders", page, 10, mUser.getUid(), status));
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, UrlUtils.getUrl("getOrders", page, 10, mUser.getUid(),
				status), ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {
			@Override
			public void onStart() {
				// Pages after the first keep the list on screen instead of switching to the
				// loading layout.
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
					// Clearing only for page 1 makes refresh replace the list and load-more extend
					// it.
					if (page == 1) {
						mData.clear();
					}
					mData.addAll(orderList.getList());
					if (mData.size() == 0) {
						mEmptyView.setVisibility(View.VISIBLE);
					} else {
						mEmptyView.setVisibility(View.GONE);
					}
					// A detached fragment gets null here and skips the count update; a host that
					// is not MyOrderListActivity makes the cast fail.
					MyOrderListActivity activity = (MyOrderListActivity) getActivity();
					if (null != activity) {
						List<StatusNum> status_num = orderList.getStatus_num();
						int forserviceNum = 0;//待服务
						// The count resets to 0 when status 1 is absent from the reply; a repeated
						// status 1 keeps its last num.
						for (int i = 0; i < status_num.size(); i++) {
							StatusNum statusNum = status_num.get(i);
							if (statusNum.getStatus() == 1) {
								forserviceNum = statusNum.getNum();
							}
						}
						activity.setForserviceNum(forserviceNum);
					}

					// Example: total_num 10 with 10 rows loaded sets mHasMore false, so no further
					// page is offered.
					if (mData.size() < orderList.getTotal_num()) {
						mHasMore = true;
					} else {
						mHasMore = false;
					}
					fillListView();
				} else {
					// A reply that fails Parser.isSuccess keeps the current rows and page and
					// toasts the server's msg; a first-page failure also switches to the fail
					// layout.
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
				// With no rows yet on page 1 the fail layout takes over; later pages show a
				// network dialog and keep the rows already loaded.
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
		// The load-more footer is enabled only while mHasMore says orders remain.
		if (mHasMore) {
			mListView.setPullLoadEnable(true);
		} else {
			mListView.setPullLoadEnable(false);
		}
		mListView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		// Both stop calls close whichever gesture, refresh or load-more, started this load.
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
		// The update flag is only read here, so it triggers a page-1 reload on each resume until
		// it is cleared; a reload that overlaps the initial load is dropped.
		boolean isUpdate = AppLoader.getInstance().isUpdateStatus();
		if (isUpdate) {
			loadListData(1);
		}
	}
	
	@Override
	public void onLoadMore() {
		// Asks for the page after the last one that loaded successfully.
		loadListData(mCurrentPage + 1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Position 0 and positions past the data carry no order; the others shift down by one, so
		// position 5 opens mData.get(4).
		if (position <= 0 || position - 1 >= mData.size()) {
			return;
		}
		MyOrderInfo orderInfo = mData.get(position - 1);
		Intent intent = new Intent(getActivity(), MyOrderDetailActivity.class);
		intent.putExtra("key_order_id", orderInfo.getId());
		startActivityForResult(intent, 1);
	}
}
