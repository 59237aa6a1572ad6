/*
 * Lists the car series of one brand and returns the user's pick to the caller. onCreate reads the
 * brand from the intent and fetches its series from the getCarList endpoint, while showLoading,
 * showSeriesView and showLoadFailLayout switch the visible views. A tapped series without children
 * is returned at once. Otherwise CarModelActivity is started for a result, and its CLOSE reply is
 * handed back unchanged, so the caller gets brand, series and model from one chain of screens.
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

@ContentView(R.layout.activity_series)
public class CarSeriesActivity extends BaseActivity {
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
	private List<CarCatalog> mCarCatalogList = new ArrayList<CarCatalog>();

	private Brand mBrand;

	private SeriesListAdapter mAdapter;

	private final String mPageName = "CarSeriesActivity";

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

	private void showLoadFailLayout() {
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		setTitleText(R.string.series_choose);
		showBackButton();
		mBrand = (Brand) getIntent().getSerializableExtra("key_brand");
		mBrandNameView.setText(mBrand.getName());

		// Appending an empty string turns the brand id into the String that loadSeries passes to
		// UrlUtils.getUrl. The brand extra is required, as its name was already read above.
		loadSeries(mBrand.getId() + "");
		setupListView();
	}

	private void setupListView() {
		mAdapter = new SeriesListAdapter(this, R.layout.item_series, mCarCatalogList);
		mSeriesListView.setEmptyView(mEmptyView);
		mSeriesListView.setAdapter(mAdapter);
	}

	@OnItemClick(R.id.listView_series)
	public void onSeriesItemClick(AdapterView<?> parent, View view, int position, long id) {
		CarCatalog series = mCarCatalogList.get(position);
		// A has_children value of 0 means the series is the final choice. Any other value opens
		// the model page for it.
		if (series.getHas_children() == 0) {
			Intent data = new Intent();
			data.putExtra("key_brand", mBrand);
			data.putExtra("key_series", series);
			setResult(IntentResult.CLOSE, data);
			finish();
		} else {
			// The model page reads these same key_brand and key_series extras. Request code 32
			// lets onActivityResult recognise its reply.
			Intent intent = new Intent(this, CarModelActivity.class);
			intent.putExtra("key_brand", mBrand);
			intent.putExtra("key_series", series);
			startActivityForResult(intent, 32);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a CLOSE reply to request 32 is forwarded. The model page's intent, already holding
		// brand, series and model, becomes this page's result, so both screens close. Any other
		// reply leaves this list open.
		if (requestCode == 32 && resultCode == IntentResult.CLOSE) {
			setResult(IntentResult.CLOSE, data);
			finish();
		}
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
					// setData copies the parsed entries into the adapter's backing list.
					// mCarCatalogList now refers to the parsed list, which the click handler
					// indexes by the same positions.
					mCarCatalogList = Parser.toListEntity(responseInfo, CarCatalog.class);
					mAdapter.setData(mCarCatalogList);
					mAdapter.notifyDataSetChanged();
				} else {
					showLoadFailLayout();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Both failure paths leave the list hidden, because showLoadFailLayout does not
				// touch it. Only this path also raises the network error dialog.
				showNetworkErrorDialog();
				showLoadFailLayout();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics page timing is bracketed by onResume and onPause under mPageName.
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	/**
	 * Renders each CarCatalog as a row showing its name. mList is the list handed to ArrayAdapter,
	 * so setData's clear and addAll change the row count it reports.
	 */
	class SeriesListAdapter extends ArrayAdapter<CarCatalog> {
		private int resource;
		private List<CarCatalog> mList;

		public SeriesListAdapter(Context context, int resource, List<CarCatalog> objects) {
			super(context, resource, objects);
			this.resource = resource;
			mList = objects;
		}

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
				// A new row is inflated without a parent, and the item layout's root must be a
				// LinearLayout for the cast.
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
