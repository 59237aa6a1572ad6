/*
 * Shows the car models under one series and returns the chosen model to the caller. onCreate reads
 * the brand and series from the intent, shows their names, and fetches the series' entries from
 * the getCarList endpoint, while the three show methods swap the loading, list and failure views.
 * The fetched entries are copied into the list behind SeriesListAdapter. A tap on a row puts the
 * brand, series and picked model into the result with IntentResult.CLOSE, then finishes.
 */
package com.lanmero.yhzx.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.lanmero.api.view.annotation.event.OnItemClick;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.IntentResult;
import com.lanmero.yhzx.db.model.Brand;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.resp.CarCatalog;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.widget.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 车款选择界面
 */
@ContentView(R.layout.activity_series)
public class CarModelActivity extends BaseActivity {
	@ViewInject(R.id.listView_series)
	private ListView mSeriesListView;
	@ViewInject(R.id.tv_brandName)
	private TextView mBrandNameView;
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;
	@ViewInject(R.id.layout_loading)
	private LinearLayout mLayoutLoading;
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;
	/**
	 * Starts as the adapter's backing list. After a successful load it points at the parsed list,
	 * while the adapter keeps a copy of the same entries in the same order, so a position means
	 * the same row in either list.
	 */
	private List<CarCatalog> mCarCatalogList = new ArrayList<CarCatalog>();

	private Brand mBrand;
	private CarCatalog mCarSeries;

	private SeriesListAdapter mAdapter;

	private final String mPageName = "CarModelActivity";

	private void showLoading() {
		mLayoutLoading.setVisibility(View.VISIBLE);
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadFailLayout.setVisibility(View.GONE);
		mSeriesListView.setVisibility(View.GONE);
	}

	private void showSeriesView() {
		mLayoutLoading.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mSeriesListView.setVisibility(View.VISIBLE);
	}

	/**
	 * The list's visibility is left alone, so after showLoading it stays hidden behind the failure
	 * layout.
	 */
	private void showLoadFailLayout() {
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		setTitleText(R.string.model_choose);
		showBackButton();
		// Both extras are required: their names are read on the next statement, so a missing one
		// ends in a NullPointerException.
		mBrand = (Brand) getIntent().getSerializableExtra("key_brand");
		mCarSeries = (CarCatalog) getIntent().getSerializableExtra("key_series");

		mBrandNameView.setText(mBrand.getName() + " " + mCarSeries.getName());

		// The series id, not a brand id, goes to loadSeries, so the same getCarList endpoint
		// returns the models under this series.
		loadSeries(mCarSeries.getId());
		setupListView();
	}

	private void setupListView() {
		mAdapter = new SeriesListAdapter(this, R.layout.item_series, mCarCatalogList);
		mSeriesListView.setEmptyView(mEmptyView);
		mSeriesListView.setAdapter(mAdapter);
	}

	@OnItemClick(R.id.listView_series)
	public void onSeriesItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The result holds the brand and series this page received plus the tapped model.
		// IntentResult.CLOSE makes CarSeriesActivity forward the result and close as well.
		CarCatalog carModel = mCarCatalogList.get(position);
		Intent data = new Intent();
		data.putExtra("key_brand", mBrand);
		data.putExtra("key_series", mCarSeries);
		data.putExtra("key_model", carModel);
		setResult(IntentResult.CLOSE, data);
		finish();
	}

	private void loadSeries(String brandId) {
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(5 * 1000);
		http.configSoTimeout(5 * 1000);
		http.configTimeout(5 * 1000);

		String url = UrlUtils.getUrl("getCarList", brandId);
		http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {
			@Override
			public void onStart() {
				showLoading();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// A response that is not a success shows the failure layout in place of the loading
				// layout.
				if (Parser.isSuccess(responseInfo)) {
					showSeriesView();
					// The activity's list now refers to the parsed list. setData clears the
					// adapter's own list and copies these entries into it, and
					// notifyDataSetChanged redraws the rows.
					mCarCatalogList = Parser.toListEntity(responseInfo, CarCatalog.class);
					mAdapter.setData(mCarCatalogList);
					mAdapter.notifyDataSetChanged();
				} else {
					showLoadFailLayout();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Only a transport failure raises the network error dialog. A server-side
				// non-success shows just the failure layout.
				showNetworkErrorDialog();
				showLoadFailLayout();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	class SeriesListAdapter extends ArrayAdapter<CarCatalog> {
		private int resource;
		private List<CarCatalog> mList;

		public SeriesListAdapter(Context context, int resource, List<CarCatalog> objects) {
			super(context, resource, objects);
			this.resource = resource;
			mList = objects;
		}

		/**
		 * The contents are replaced in place rather than the reference, so ArrayAdapter, which
		 * reads the same list, sees the new rows. The argument must not be null, since addAll
		 * rejects null.
		 */
		public void setData(List<CarCatalog> list) {
			if (mList != null) {
				mList.clear();
				mList.addAll(list);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CarCatalog series = mList.get(position);
			LinearLayout layout;
			if (convertView == null) {
				layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(resource, null);
			} else {
				layout = (LinearLayout) convertView;
			}
			TextView nameView = (TextView) layout.findViewById(R.id.tv_seriesName);
			nameView.setText(series.getName());
			return layout;
		}
	}
}
