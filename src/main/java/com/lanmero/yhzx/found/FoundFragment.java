/*
 * Shows a paged, pull-to-refresh list of recommended items fetched over HTTP, and opens a detail
 * screen for a tapped item. onViewCreated shows the loading state, requests page 1 and binds an
 * adapter to mFoundList; later responses fill that list in place. Every fetch goes through
 * loadDealsList, whose isLoading flag allows one request at a time. Its callbacks switch between
 * the loading, list, empty and failure views and stop the list's refresh and load-more indicators.
 * Reload, refresh and load-more differ only in the page they ask for, and onItemClick chooses the
 * target screen from the item's rec_type.
 */
package com.lanmero.yhzx.found;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.yhzx.CustomWebViewActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.FocusInfo;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.preferential.DealsDetailActivity;
import com.lanmero.yhzx.preferential.GrabDealsActivity;
import com.lanmero.yhzx.store.CouponsDetailActivity;
import com.lanmero.yhzx.store.StoreDetailActivity;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.CustomDialog;
import com.lanmero.yhzx.widget.LoadingView;
import com.lanmero.yhzx.widget.XListView;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FoundFragment extends Fragment implements XListView.IXListViewListener,
		AdapterView.OnItemClickListener {

	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;

	@ViewInject(R.id.layout_loading)
	private LinearLayout mLayoutLoading;
	
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;

	@ViewInject(R.id.tv_title)
	private TextView mTitleView;

	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;

	@ViewInject(R.id.found_list)
	private XListView mListView;

	private FoundListAdapter mAdapter;
	/**
	 * Set before a request is sent and cleared in every callback except onStart; while it is true,
	 * further loadDealsList calls are dropped, not queued.
	 */
	private boolean isLoading = false;

	/**
	 * This same list object is handed to the adapter, and responses clear or append to it before
	 * the adapter is notified.
	 */
	private List<FocusInfo> mFoundList = new ArrayList<FocusInfo>();
	/**
	 * Last page that loaded successfully; onLoadMore asks for the one after it.
	 */
	private int mCurrentPage = 1;
	/**
	 * Page name passed to the page-tracking calls in onResume and onPause.
	 */
	private String mPageName = "FoundFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_found_list, container,
				false);
		// Fills the @ViewInject fields from the inflated view and binds the @OnClick reload
		// handler, so the fields are usable from onViewCreated on.
		ViewUtils.inject(this, view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Logger.getLogger().d("onViewCreated");
		mTitleView.setText(R.string.found);
		showLoading();
		loadDealsList(1, "app_discover");
		mAdapter = new FoundListAdapter(getActivity(), mFoundList);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
	}

	private void loadDealsList(final int page, String rec_code) {
		// A refresh started while a load-more is still running is ignored, and its indicator is
		// stopped by the running request's callback.
		if (!isLoading) {
			HttpUtils http = new HttpUtils();
			// The 10 passed here is the same count onSuccess compares against to decide whether
			// another page may exist.
			String url = UrlUtils.getUrl("getRecommends", 10, rec_code, page);
			isLoading = true;
			http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(),
					new RequestCallBack<String>() {

						@Override
						public void onStart() {
						}

						@Override
						public void onCancelled() {
							// Only a first-page problem replaces the list with the failure layout;
							// a cancelled load-more keeps the items already shown.
							if(page == 1){
								showLoadFailLayout();
							}
							mListView.stopRefresh();
							mListView.stopLoadMore();
							isLoading = false;
						}

						@Override
						public void onSuccess(
								ResponseInfo<String> responseInfo) {
							Logger.getLogger().d("getRecommends really data:" + responseInfo.result);
							if (Parser.isSuccess(responseInfo)) {
								if (page == 1) {
									showListView();
								}
								List<FocusInfo> foundList = Parser
										.toListEntity(responseInfo,
												FocusInfo.class);
								// Moves only on success, so a failed load-more retries the same
								// page; after page 2 loads, the next onLoadMore requests page 3.
								mCurrentPage = page;
								if (page == 1) {
									// Page 1 means a refresh, so old items are dropped before the
									// new ones are appended.
									mFoundList.clear();
								}
								if (null != foundList && foundList.size() > 0) {
									mFoundList.addAll(foundList);
								}
								// A page with fewer than 10 items, or none, is taken as the last
								// and load-more is turned off. For example, 7 items on page 2 end
								// paging, while exactly 10 keep it on. The empty text appears only
								// when nothing at all has loaded.
								if (null == foundList || foundList.size() < 10) {
									mListView.setPullLoadEnable(false);
									if (mFoundList.size() == 0) {
										mEmptyView.setVisibility(View.VISIBLE);
									}
								} else {
									mEmptyView.setVisibility(View.GONE);
									mListView.setPullLoadEnable(true);
								}
								setupListView();
							} else {
								if(page == 1){
									showLoadFailLayout();
								}
								// The failed response is parsed again as a plain entity so its
								// message can be shown to the user.
								RespEntity<String> resp = Parser.toRespEntity(
										responseInfo, String.class);
								ToastUtils.show(getActivity(), resp.getMsg());
								mListView.stopRefresh();
								mListView.stopLoadMore();
							}
							// Cleared in both branches so the next refresh or load-more can run.
							isLoading = false;
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// A first-page network failure shows the failure layout with its
							// reload control. A failed load-more keeps the list and offers the
							// network settings dialog instead.
							if(page == 1){
								showLoadFailLayout();
							}else{
								showNetworkErrorDialog();
							}
							mListView.stopRefresh();
							mListView.stopLoadMore();
							isLoading = false;
							Log.e("getRecommends", msg, error);
						}
					});
		}
	}

	/**
	 * Full-screen loading state, used by the first load and by reload; pull-to-refresh keeps the
	 * list visible instead.
	 */
	private void showLoading() {
		mListView.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.VISIBLE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}

	@SuppressLint("SimpleDateFormat")
	protected void setupListView() {
		mAdapter.notifyDataSetChanged();
		mListView.setRefreshTime(new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss").format(new Date()));
		mLoadingView.setVisibility(View.GONE);
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	private void showListView() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		// Resets the empty-state text only; onSuccess decides whether it becomes visible.
		mEmptyView.setText(R.string.empty_data);
		mListView.setVisibility(View.VISIBLE);
	}

	private void showLoadFailLayout() {
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The positive button opens the system Wi-Fi settings screen, and cancel just closes the
	 * dialog.
	 */
	protected void showNetworkErrorDialog() {
		CustomDialog dialog = new CustomDialog.Builder(
				getActivity())
				.setTitle(R.string.network_error_title)
				.setMessage(R.string.network_error_msg)
				.setPositiveButton(R.string.setting_network,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent wifiSetting = new Intent(
										"android.settings.WIFI_SETTINGS");
								startActivity(wifiSetting);
							}
						})
				.setNegativeButton(R.string.cancel, null)
				.create();
		dialog.show();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
	}

	@OnClick(R.id.layout_reload)
	public void reload(View v) {
		showLoading();
		loadDealsList(1, "app_discover");
	}

	@Override
	public void onRefresh() {
		loadDealsList(1, "app_discover");
	}

	@Override
	public void onLoadMore() {
		// Requests the page after the last one that loaded successfully.
		loadDealsList(mCurrentPage + 1, "app_discover");
	}
	
	private void refresh() {
		showLoading();
		loadDealsList(1, "app_discover");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions are offset by one from mFoundList, so position 1 reads element 0.
		FocusInfo focusInfo = mFoundList.get(position - 1);
		int rec_type = focusInfo.getRec_type();
		// Values other than 1 to 5 do nothing.
		switch (rec_type) {
		case 1: // store
			Intent store = new Intent(getActivity(), StoreDetailActivity.class);
			store.putExtra("key_store_id", focusInfo.getTarget_id());
			startActivity(store);
			break;
		case 2: // coupon or deal
			String json_content = focusInfo.getJson_content();
			// json_content is a JSON string held inside the item. An is_activity of 1 opens the
			// deals screen with the item's title, and any other value opens the coupon screen.
			Type type = new TypeToken<FocusInfo.JsonContent>(){}.getType();
			Gson gson = new Gson();
			FocusInfo.JsonContent jsonContent = gson.fromJson(json_content, type);
			int is_activity = jsonContent.getIs_activity();
			if(is_activity == 1){
				Intent intent = new Intent(getActivity(), DealsDetailActivity.class);
				intent.putExtra("key_coupon_id", focusInfo.getTarget_id());
				intent.putExtra("key_coupon_name",
						focusInfo.getTitle());
				startActivity(intent);
			}else{
				Intent coupons = new Intent(getActivity(), CouponsDetailActivity.class);
				coupons.putExtra("key_coupon_id", focusInfo.getTarget_id());
				startActivity(coupons);
			}
			break;
		case 3: // web link
			Intent link = new Intent(getActivity(), CustomWebViewActivity.class);
			link.putExtra("key_url", focusInfo.getUrl());
			link.putExtra("key_title", focusInfo.getTitle());
			// The web screen gets false for a plain link and true in the news case, which passes
			// the news id, image, title and summary instead of a URL.
			link.putExtra("from_activity", false);
			startActivity(link);
			break;
		case 4: // grab deals
			Intent grabDeals = new Intent(getActivity(), GrabDealsActivity.class);
			startActivity(grabDeals);
			break;
		case 5: // news
			String newsJson = focusInfo.getJson_content();
			Type jsonContentType = new TypeToken<FocusInfo.JsonContent>(){}.getType();
			Gson jsonContentGSON = new Gson();
			// The same embedded JSON is parsed here to get the news fields.
			FocusInfo.JsonContent jsonContentObj = jsonContentGSON.fromJson(newsJson, jsonContentType);
			Intent intent1 = new Intent(getActivity(), CustomWebViewActivity.class);
			intent1.putExtra("target_id", jsonContentObj.getNews_id());
			intent1.putExtra("store_icon", jsonContentObj.getImage());
			intent1.putExtra("store_title", jsonContentObj.getTitle());
			intent1.putExtra("store_summary", jsonContentObj.getSummary());
			intent1.putExtra("from_activity", true);
			startActivity(intent1);
			break;
		default:
			break;
		}
	}
}
