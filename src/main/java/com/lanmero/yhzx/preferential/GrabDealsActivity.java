/*
 * Lists discount coupon deals near the user, with pull-to-refresh, paging and two filter
 * dropdowns. On start and on each refresh or retry, a location is taken from GPS, either right
 * away or through a callback. setDealsList then turns it into coordinates and a city id from the
 * local database, and loadDealsList fetches page one. The filter menus come from the service list,
 * which is read from AppLoader or fetched by getStoreType and then built by initValue; picking a
 * filter changes mService or mode and reloads page one. mDealsList is the same list object the
 * adapter reads, and mRequestSeq and isLoading decide which request's callbacks may change it.
 */
package com.lanmero.yhzx.preferential;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.lanmero.api.DbUtils;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.db.sqlite.Selector;
import com.lanmero.api.exception.DbException;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.db.DbHelper;
import com.lanmero.yhzx.db.model.City;
import com.lanmero.yhzx.gps.GPS;
import com.lanmero.yhzx.gps.MyLocation;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.CashCoupon;
import com.lanmero.yhzx.http.resp.GrabDeals;
import com.lanmero.yhzx.http.resp.Services;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.LoadingView;
import com.lanmero.yhzx.widget.XListView;
import com.lanmero.yhzx.widget.menu.ExpandTabView;
import com.lanmero.yhzx.widget.menu.StoreConsts;
import com.lanmero.yhzx.widget.menu.ViewLeft;
import com.lanmero.yhzx.widget.menu.ViewMiddle;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 优惠抢购
 */

public class GrabDealsActivity extends BaseActivity 
		implements XListView.IXListViewListener, AdapterView.OnItemClickListener{

	@ViewInject(R.id.layout_loading)
	private LinearLayout mLayoutLoading;
	
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;
	
	@ViewInject(R.id.deals_list)
	private XListView mListView;
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;
	@ViewInject(R.id.tv_title_right)
	private TextView mCity;
	
	@ViewInject(R.id.expandtabview)
	private ExpandTabView expandTabView;

	private ViewMiddle viewMiddle;
	private ViewLeft storeLeft;
	/**
	 * A null or empty value here makes onCreate and reload fetch the list from the server before
	 * the filter menus can be built.
	 */
	private List<Services> mServiceTypes;
	
	private GrabDealsAdapter mAdapter;
	
	/**
	 * The adapter holds this same instance, so callbacks clear and extend it in place and then
	 * call notifyDataSetChanged.
	 */
	private List<CashCoupon> mDealsList = new ArrayList<CashCoupon>();
	/**
	 * Set when fewer items are loaded than the server's total; setupListView uses it to turn
	 * pull-to-load-more on or off.
	 */
	private boolean mHasMore = false;
	private boolean isLoading = false;
	/**
	 * Each request takes the next value; its callbacks act only while their captured value is
	 * still the latest.
	 */
	private int mRequestSeq = 0;
	/**
	 * The last page that loaded successfully; onLoadMore asks for the one after it.
	 */
	private int mCurrentPage = 1;
	private double mLongitude;
	private double mLatitude;
	
	private long mService = 0;// 0:全部服务，数字：对应相应的服务
	private int mode = 0; // 0:全部类型

	private ArrayList<View> mViewArray = new ArrayList<View>();
	/**
	 * -1 means no city has matched yet and is sent as an empty city parameter; a later failed
	 * lookup keeps the last matched id.
	 */
	private int mAreaCode = -1;
	
	private final String mPageName = "GrabDealsActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grab_deals);
		ViewUtils.inject(this);
		
		super.showBackButton();
		super.setTitleText(R.string.grab_deals);
		// 初始化筛选
		mServiceTypes = AppLoader.getInstance().getServiceList();
		if(mServiceTypes == null
				|| mServiceTypes.size() == 0){
			// 重新加载服务列表
			getStoreType();
		}else{
			// 初始化筛选选项内容
			initValue();
		}
		
		mCity.setVisibility(View.VISIBLE);
		// The adapter is given mDealsList itself, not a copy of its rows.
		mAdapter = new GrabDealsAdapter(this, mDealsList);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
		
		// The list stays hidden behind the loading view until the first page comes back.
		showLoading();
		// A location returned right away is used at once; otherwise the deals load from the
		// callback of an asynchronous request.
		MyLocation myLocation = GPS.getInstance().syncRequestLocation();
		if (myLocation == null || myLocation.getBdLoc() == null) {
			GPS.getInstance().requestLocation(new GPS.MyLocationListener() {
				@Override
				public void onReceiveLocation(MyLocation location) {
					setDealsList(location.getBdLoc());
				}
			}, true);
		} else {
			setDealsList(myLocation.getBdLoc());
		}
	}

	// 获取服务类型
	private void getStoreType() {
		HttpUtils httpUtils = new HttpUtils();
		String url = UrlUtils.getUrl("getServices", 0);
		httpUtils.send(HttpRequest.HttpMethod.GET, url,
				ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> result) {
						Logger.getLogger().d(
								"getServices really data:"
										+ result.result);

						if (Parser.isSuccess(result)) {
							mServiceTypes = Parser.toListEntity(result,
									Services.class);
							AppLoader.getInstance().setServiceList(mServiceTypes);
							// 初始化选项内容
							initValue();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						showNetworkErrorDialog();
					}
				});
	}
	
	/**
	 * Stores the coordinates, shows the city, resolves its id and always reloads page one with the
	 * current filters.
	 */
	private void setDealsList(BDLocation bdLocation){
		mLongitude = bdLocation.getLongitude();
		mLatitude = bdLocation.getLatitude();
		
		String mLocationAddr = bdLocation.getCity();
		// Drops the trailing 市 so the name can match the database, e.g. "杭州市" becomes "杭州".
		if(!TextUtils.isEmpty(mLocationAddr) && mLocationAddr.endsWith("市")){
			mLocationAddr = mLocationAddr.substring(0, mLocationAddr.lastIndexOf("市"));
		}
		mCity.setText(mLocationAddr);

		// The lookup runs only for a non-empty name, and mAreaCode changes only when a row is
		// found.
		if(!TextUtils.isEmpty(mLocationAddr)){
			City city = findArea(mLocationAddr);
			if(city != null){
				mAreaCode = city.getId();
			}
		}
		
		loadDealsList(1, mAreaCode, mLatitude, mLongitude, mService, mode);
	}
	/**
	 * Opens the app database and returns the first City whose name matches exactly; returns null
	 * when there is no match or a DbException is thrown.
	 */
	private City findArea(String name){
		City city = null;
		try {
			DbUtils dbUtils = DbUtils.create(DbHelper.getDaoConfig(this));
			city = dbUtils.findFirst(Selector.from(City.class).where("name", "=", name));
			dbUtils.close();
		} catch (DbException e) {
			e.printStackTrace();
		}
		return city;
	}
	
	/**
	 * 初始化数据
	 */
	private void initValue() {
		//服务类型
			//服务
		viewMiddle = new ViewMiddle(this, mServiceTypes);
			//类型
		storeLeft = new ViewLeft(this, StoreConsts.mCouponsType, new long[] {0, 1, 2});

		mViewArray.add(viewMiddle);
		mViewArray.add(storeLeft);
		ArrayList<String> mTextArray = new ArrayList<String>();
		mTextArray.add("服务类型");
		mTextArray.add("全部类型");
		expandTabView.setValue(mTextArray, mViewArray, false);

		viewMiddle.setOnSelectListener(new ViewMiddle.OnSelectListener() {
			
			@Override
			public void getValue(int position1, int position2, String showString,long secondId) {
				// A second-level pick filters by the child service id; a parent pick uses the
				// parent id.
				mService = secondId;// 服务id
				onRefreshView(viewMiddle, showString);
			}
			@Override
			public void getParentValue(int position1, String showString,long firstID) {
				mService = firstID;// 服务id
				onRefreshView(viewMiddle, showString);
			}
		});
		storeLeft.setOnSelectListener(new ViewLeft.OnSelectListener() {
			
			@Override
			public void getValue(long showId, String showString) {
				mode = (int)showId;
				onRefreshView(storeLeft, showString);
			}
		});
	}

	/**
	 * 刷新界面数据
	 * 
	 * @param view
	 * @param showText
	 */
	private void onRefreshView(View view, String showText) {
		// Closes the open dropdown, writes the choice into the matching tab title, and reloads
		// page one; that load replaces any request still running.
		expandTabView.onPressBack();
		int position = getPositon(view);
		expandTabView.setTitle(showText, position);
		showLoading();
		loadDealsList(1, mAreaCode, mLatitude, mLongitude, mService, mode);
	}
	/**
	 * Matches by reference, not equals; returns -1 for a view that is not registered.
	 */
	private int getPositon(View tView) {
		for (int i = 0; i < mViewArray.size(); i++) {
			if (mViewArray.get(i) == tView) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * 选择省份
	 * @param v
	 */
	@OnClick(R.id.tv_title_right)
	public void selectProvince(View v){
		ToastUtils.show(this, R.string.support_area);
	}
	// 获取优惠抢购列表
	private void loadDealsList(final int page, int city, double lat, double lng, long service, int mode) {
		// A load-more made while a request is outstanding is dropped, not queued. A first-page
		// load supersedes any outstanding request, whose callbacks are then ignored. Every
		// callback of the latest request except onStart clears the flag.
		if (isLoading && page != 1)
			return;
		// A later page-one load raises mRequestSeq past this value, so every callback of this
		// request then returns early.
		final int seq = ++mRequestSeq;

		HttpUtils httpUtils = new HttpUtils();
		// Asks for 10 items per page; the other parameters are the city id, or an empty string
		// when it is -1, then latitude, longitude, service id and mode.
		String url = UrlUtils.getUrl("getActivitys", page,
				10, (-1 == city) ? "" : ""+city, lat, lng, service, mode);
		// Set before sending so a load-more arriving meanwhile is dropped by the guard above.
		isLoading = true;
		httpUtils.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onCancelled() {
						if (seq != mRequestSeq)
							return;
						// If page one fails, the fail layout replaces the whole list; a later page
						// only stops the footer, so rows already loaded stay.
						if(page == 1){
							showLoadFailLayout();
						} else {
							mListView.stopLoadMore();
						}
						isLoading = false;
					}

					@Override
					public void onSuccess(ResponseInfo<String> result) {
						if (seq != mRequestSeq)
							return;
						Logger.getLogger().d(
								"getActivitys really data:"
										+ result.result);

						if (Parser.isSuccess(result)) {

							// The list view is swapped in only for page one; load-more results go
							// into a list that is already showing.
							if (page == 1) {
								showListView();
							}

							GrabDeals response = Parser.toDataEntity(result,
									GrabDeals.class);

							// Page one replaces the rows, and later pages append.
							if (page == 1) {
								mDealsList.clear();
							} 
							
							// A null response or an empty page adds nothing, but the page number
							// below still moves forward.
							if (null != response && response.getList().size() > 0) {
								mDealsList.addAll(response.getList());
							}
							mCurrentPage = page;
							
							if (mDealsList.size() == 0) {
								mEmptyView.setVisibility(View.VISIBLE);
							} else {
								mEmptyView.setVisibility(View.GONE);
							}

							// E.g. a total of 25: after pages 1 and 2 hold 20 items, more remain;
							// page 3 brings 25 and load-more turns off.
							if (null != response && (mDealsList.size() < response.getTotal_num())) {
								mHasMore = true;
							} else {
								mHasMore = false;
							}
							setupListView();
						} else {
							// The server answered but reported an error: the same page-one and
							// later-page split as cancel, plus a toast of the server's message.
							if(page == 1){
								showLoadFailLayout();
							} else {
								mListView.stopLoadMore();
							}
							RespEntity<String> response = Parser.toRespEntity(result, String.class);
							ToastUtils.show(GrabDealsActivity.this, response.getMsg());
						}
						isLoading = false;
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (seq != mRequestSeq)
							return;
						// Network failure: page one shows the fail layout; a later page also shows
						// the network error dialog.
						if(page == 1){
							showLoadFailLayout();
						} else {
							mListView.stopLoadMore();
							showNetworkErrorDialog();
						}
						isLoading = false;
						Log.e("getActivitys", msg, error);
					}
				});
	}
	@SuppressLint("SimpleDateFormat")
	protected void setupListView() {
		mAdapter.notifyDataSetChanged();

		if (mHasMore) {
			mListView.setPullLoadEnable(true);
		} else {
			mListView.setPullLoadEnable(false);
		}

		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		mListView.setRefreshTime(format.format(new Date()));

		mListView.stopRefresh();
		mListView.stopLoadMore();
	}
	
	/**
	 * Hides the list, empty text and fail layout; onSuccess sets the empty text's visibility again
	 * once data arrives.
	 */
	private void showLoading() {
		mLayoutLoading.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}
	
	/**
	 * Leaves the empty text alone, because onSuccess sets it right after this from the list size.
	 */
	private void showListView() {
		mLayoutLoading.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
	}
	
	private void showLoadFailLayout() {
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}
	@OnClick(R.id.layout_reload)
	public void reload(View v){
		showLoading();
		if(mServiceTypes == null
				|| mServiceTypes.size() == 0){
			// 重新加载服务列表
			getStoreType();
		}
		MyLocation myLocation = GPS.getInstance().syncRequestLocation();
		if (myLocation == null || myLocation.getBdLoc() == null) {
			GPS.getInstance().requestLocation(new GPS.MyLocationListener() {
				@Override
				public void onReceiveLocation(MyLocation location) {
					setDealsList(location.getBdLoc());
				}
			}, true);
		} else {
			setDealsList(myLocation.getBdLoc());
		}
	}
	@Override
	public void onRefresh() {
		showLoading();
		MyLocation myLocation = GPS.getInstance().syncRequestLocation();
		if (myLocation == null || myLocation.getBdLoc() == null) {
			GPS.getInstance().requestLocation(new GPS.MyLocationListener() {
				@Override
				public void onReceiveLocation(MyLocation location) {
					setDealsList(location.getBdLoc());
				}
			}, true);
		} else {
			setDealsList(myLocation.getBdLoc());
		}
	}

	@Override
	public void onLoadMore() {
		// Dropped by loadDealsList while another request is still running.
		loadDealsList(mCurrentPage + 1, mAreaCode, mLatitude, mLongitude, mService, mode);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Position 0 is skipped and every other position is shifted down by one, e.g. position 3
		// opens mDealsList item 2; positions past the end are ignored.
		if(position > 0 && position - 1 < mDealsList.size()) {
			Intent intent = new Intent(GrabDealsActivity.this, DealsDetailActivity.class);
			intent.putExtra("key_coupon_id", mDealsList.get(position - 1).getId());
			intent.putExtra("key_coupon_name", mDealsList.get(position - 1).getName());
			startActivity(intent);
		}
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName); // 保证 onPageEnd 在 onPause 之前调用
		MobclickAgent.onPause(this); // 统计时长
	}
	
	

}
