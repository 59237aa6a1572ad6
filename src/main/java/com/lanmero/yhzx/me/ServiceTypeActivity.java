/*
 * Shows every service category as a list whose rows are built by ServiceTypeAdapter. The list
 * comes from the app-wide cache in AppLoader. If that cache is null or empty, it is fetched from
 * the "getServices" endpoint, written back to the cache and then shown. initValue hides the
 * loading and failure views and shows the list; showLoadFailLayout does the reverse when the
 * server reports failure or the request fails.
 */
package com.lanmero.yhzx.me;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.resp.Services;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_servicetype)
public class ServiceTypeActivity extends BaseActivity {

	@ViewInject(R.id.servicelist)
	protected ListView mListView;
	@ViewInject(R.id.layout_loading)
	private LinearLayout mLayoutLoading;
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;
	@ViewInject(R.id.tv_empty)
	protected TextView mEmptyView;
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;
	
	/**
	 * Replaced in onCreate by the cached list, which may be null; the empty ArrayList only covers
	 * the time before that.
	 */
	private List<Services> mServiceTypes = new ArrayList<Services>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		setTitleText("全部服务");
		showBackButton();
		mServiceTypes = AppLoader.getInstance().getServiceList();
		// Treats both null and an empty list as a cache miss; for example, an empty cached list
		// still triggers a network fetch.
		if (mServiceTypes == null || mServiceTypes.size() == 0) {
			getStoreType();
		} else {
			initValue();
		}
	}
	
	private void getStoreType() {
		HttpUtils httpUtils = new HttpUtils();
		String url = UrlUtils.getUrl("getServices", 0);
		httpUtils.send(HttpRequest.HttpMethod.GET, url,
				ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Logger.getLogger().d("getServices really data:"+responseInfo.result);
						// Parser.isSuccess decides whether the body is a valid result; anything
						// else gets the failure layout instead of an empty list.
						if(Parser.isSuccess(responseInfo)){
							mServiceTypes = Parser.toListEntity(responseInfo, Services.class);
							// Filling the cache means the next opening of this screen skips the
							// network request.
							AppLoader.getInstance().setServiceList(mServiceTypes);
							initValue();
						} else {
							showLoadFailLayout();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						showLoadFailLayout();
						// On a network error the dialog appears on top of the failure layout,
						// which stays visible after it is closed.
						showNetworkErrorDialog();
					}
				});
	}

	private void initValue() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		// The adapter holds the same list object that the cache holds.
		ServiceTypeAdapter stAdapter = new ServiceTypeAdapter(this,
				mServiceTypes);
		mListView.setAdapter(stAdapter);
	}

	private void showLoadFailLayout() {
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}
}
