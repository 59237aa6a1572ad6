/*
 * Shows the user comments for the store and product ids from the intent in a paged,
 * pull-to-refresh list of twenty per page, loaded through the getComments request. onCreate binds
 * mList to the adapter and loads page 1. Refresh and the reload button also reload page 1, while
 * load-more asks for mCurrentPage + 1. isLoading is set before each request and cleared in the
 * cancel, success and failure callbacks, so no second request is sent while one is in flight. The
 * show methods switch among the loading, list and failure views, and the empty view appears when a
 * successful load leaves no comments.
 */
package com.lanmero.yhzx.store;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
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
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.Comments;
import com.lanmero.yhzx.http.resp.CommentsList;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.LoadingView;
import com.lanmero.yhzx.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentsListActivity extends BaseActivity implements
		XListView.IXListViewListener {

	private boolean mHasMore = false;
	/**
	 * Stays true from just before a request is sent until its cancel, success or failure callback;
	 * while it is true, loadCommentsList sends nothing.
	 */
	private boolean isLoading = false;
	/**
	 * The last page that loaded successfully; load-more requests the page after it.
	 */
	private int mCurrentPage = 1;
	private List<CommentsList> mList = new ArrayList<CommentsList>();
	private CommentsListAdapter mAdapter;
	private int mStoreId;
	private int mProductId;

	@ViewInject(R.id.layout_loading)
	private LinearLayout mLayoutLoading;

	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;

	/*
	 * 加载失败页面
	 */
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;

	@ViewInject(R.id.comments_list)
	private XListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments_list);
		ViewUtils.inject(this);
		showBackButton();
		setTitleText(R.string.user_evaluation);

		Intent intent = getIntent();
		mStoreId = intent.getIntExtra("key_store_id", 0);
		mProductId = intent.getIntExtra("key_product_id", 0);

		// The callbacks fill mList in place and then tell the adapter through
		// notifyDataSetChanged.
		mAdapter = new CommentsListAdapter(mList, this);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		
		// The first load shows the full loading screen here, because the request's onStart does
		// nothing.
		showLoading();
		loadCommentsList(mStoreId,mProductId, 1, 20);
	}

	private void loadCommentsList(int store_id, int product_id, final int page,
			int limit) {
		// A call made while another request is in flight is ignored.
		if (!isLoading) {

			HttpUtils http = new HttpUtils();
			String url = UrlUtils.getUrl("getComments", store_id, product_id,
					page, limit);
			isLoading = true;

			http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(),
					new RequestCallBack<String>() {

						@Override
						public void onStart() {
						}

						@Override
						public void onCancelled() {
							// A cancelled first page shows the failure view; in every case both
							// list gestures are ended and the guard is released.
							if (page == 1) {
								showLoadFailLayout();
							}
							mListView.stopRefresh();
							mListView.stopLoadMore();
							isLoading = false;
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							Logger.getLogger().d("getComments really data:"+responseInfo.result);
							if (Parser.isSuccess(responseInfo)) {
								if (page == 1) {
									showListView();
								}
								Comments body = Parser.toDataEntity(responseInfo,
										Comments.class);
								// mCurrentPage advances only on success, so a failed load-more
								// asks for the same page when tried again.
								mCurrentPage = page;
								if (page == 1) {
									mList.clear();
								}
								// A null body or an empty page adds nothing; because page 1 has
								// already cleared the list, the empty view then appears.
								if(body!=null && body.getList().size()>0){
									mList.addAll(body.getList());
								}

								if (mList.size() == 0) {
									mEmptyView.setVisibility(View.VISIBLE);
								} else {
									mEmptyView.setVisibility(View.GONE);
								}
								// More pages exist while the list holds fewer comments than
								// total_num. With a total of 45, for example, pages of 20 and 20
								// leave 40, so loading stays enabled; a third page of 5 brings the
								// list to 45, and loading is turned off. A null body also turns it
								// off.
								if (body != null && mList.size() < body.getTotal_num()) {
									mHasMore = true;
								} else {
									mHasMore = false;
								}
								setupListView();
							} else if(page == 1){
								showLoadFailLayout();
							}else{
								RespEntity<String> entity = Parser
										.toRespEntity(responseInfo, String.class);
								ToastUtils.show(CommentsListActivity.this,
										entity.getMsg());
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
								mListView.stopRefresh();
								mListView.stopLoadMore();
							}
							isLoading = false;
							// The error is logged for every failure after the guard is released.
							Log.e("getComments", msg, error);
						}
					});

		}
	}

	/**
	 * Redraws the rows, enables pull-up loading only while mHasMore is true, stamps the refresh
	 * time, and ends both list gestures.
	 */
	@SuppressLint("SimpleDateFormat")
	protected void setupListView() {
		mAdapter.notifyDataSetChanged();

		if (mHasMore) {
			mListView.setPullLoadEnable(true);
		} else {
			mListView.setPullLoadEnable(false);
		}

		mListView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date()));
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}
	
	private void showLoading() {
		mListView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		
		mLayoutLoading.setVisibility(View.VISIBLE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
		
		
	}
	
	/**
	 * 显示数据List界面(联网成功时)
	 */
	private void showListView() {
		mLoadFailLayout.setVisibility(View.GONE);
		
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * 显示加载失败试图
	 */
	private void showLoadFailLayout() {
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
		
	}
	
	@OnClick(R.id.layout_reload)
	public void reload(View v) {
		onRefresh();
	}

	@Override
	public void onRefresh() {
		// The full loading screen is shown on every refresh that can start a request, including
		// pull-to-refresh and the retry button.
		if (isLoading) {
			mListView.stopRefresh();
			return;
		}
		showLoading();
		loadCommentsList(mStoreId, mProductId, 1, 20);
	}

	@Override
	public void onLoadMore() {
		// Requests the page after the last successful one; if a request is still running, this
		// does nothing.
		loadCommentsList(mStoreId, mProductId, mCurrentPage + 1, 20);
	}

}
