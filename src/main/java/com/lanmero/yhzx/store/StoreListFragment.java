/*
 * Shows a paged list of stores near the device, plus a separate keyword-search list that goes
 * through the same request path. onViewCreated injects the views, wires two adapters and calls
 * init(). init() gets a location right away or through a GPS callback, looks up the city's area
 * code in the local database and calls loadNearStoreList. Picks in the three expand-tab menus set
 * mService, mStoreType or mOrder and reload page 1, and pull-to-refresh and load-more use the same
 * loader. The isSearch flag decides which list, adapter, page counter and has-more flag a response
 * updates, and mRequestSeq drops responses from requests that a newer one has replaced.
 */
package com.lanmero.yhzx.store;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.db.DbHelper;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.db.model.City;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.gps.GPS;
import com.lanmero.yhzx.gps.MyLocation;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.NearStoreList;
import com.lanmero.yhzx.http.resp.Services;
import com.lanmero.yhzx.http.resp.Stores;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.reserve.StoreListAdapter;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.utils.Tools;
import com.lanmero.yhzx.widget.CustomDialog;
import com.lanmero.yhzx.widget.LoadingView;
import com.lanmero.yhzx.widget.XListView;
import com.lanmero.yhzx.widget.menu.ExpandTabView;
import com.lanmero.yhzx.widget.menu.StoreConsts;
import com.lanmero.yhzx.widget.menu.ViewLeft;
import com.lanmero.yhzx.widget.menu.ViewMiddle;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the refresh, load-more and item-click listener for both XListViews, so each of these
 * callbacks branches on isSearch to pick the list it works on.
 */
public class StoreListFragment extends Fragment implements XListView.IXListViewListener,
		AdapterView.OnItemClickListener {

	@ViewInject(R.id.store_list)
	private XListView mListView;
	@ViewInject(R.id.layout_loading)
	private LinearLayout mLayoutLoading;
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;

	/**
	 * Backs mAdapter and is changed in place with clear and addAll before notifyDataSetChanged;
	 * page 1 replaces its contents and later pages append.
	 */
	private List<Stores> mStoreList = new ArrayList<Stores>();
	/**
	 * Backs mSearchAdapter and follows the same in-place rules for search results.
	 */
	private List<Stores> mSearchList = new ArrayList<Stores>();

	/**
	 * An empty string sends no area filter; it is set from the city lookup in loaddata or from
	 * onActivityResult.
	 */
	private String mAreaCode = "";
	/**
	 * Set from the value that the store-type menu reports when an entry is picked.
	 */
	private int mStoreType = 0;
	/**
	 * mLatitude and mLongitude stay 0 until a fix arrives, and init() uses that to choose between
	 * refresh() and a location request.
	 */
	private double mLatitude;
	private double mLongitude;
	/**
	 * Sort order, set from the value that the third menu reports.
	 */
	private int mOrder;
	/**
	 * True while fewer stores are loaded than the server's total_num; setupListView turns it into
	 * pull-to-load on or off.
	 */
	private boolean mHasMore = false;
	private boolean mSearchMore = false;

	private boolean isLoading = false;
	/**
	 * Bumped by each request; every callback compares its captured value and returns early if a
	 * newer request has started since.
	 */
	private int mRequestSeq = 0;

	private StoreListAdapter mAdapter;
	private StoreListAdapter mSearchAdapter;
	/**
	 * Service id picked in the middle menu; 0 until the user picks one.
	 */
	private long mService = 0;

	/**
	 * Last page loaded for the nearby list, updated only on success, so after a failed load-more
	 * the next attempt asks for the same page again.
	 */
	private int mCurrentPage = 1;
	/**
	 * Last page loaded for the search list, with the same rules as mCurrentPage.
	 */
	private int mSearchPage = 1;

	/**
	 * Car whose model, series or brand id is sent with each request; chosen in setupListView or
	 * loadCarModel, default car first, otherwise the first car.
	 */
	private Car mCar;
	private User mUser;

	private ViewMiddle mViewMiddle;
	private ViewLeft mStoreLeft;
	private ViewLeft mInteLeft;
	@ViewInject(R.id.expandtabview)
	private ExpandTabView mExpandTabView;
	/**
	 * Order matters: getPositon uses the index as the tab position, and it must match the order of
	 * the titles given to setValue.
	 */
	private ArrayList<View> mViewArray = new ArrayList<View>();

	/**
	 * Shared with AppLoader, which caches it across screens once it has been fetched.
	 */
	private List<Services> mServiceTypes = new ArrayList<Services>();
	private List<Car> mCars;

	private final String mPageName = "StoreListFragment";

	// search
	private String mSearchText;
	@ViewInject(R.id.search_layout)
	private FrameLayout mSearchLayout;
	@ViewInject(R.id.search_store_list)
	private XListView mSearchListView;
	@ViewInject(R.id.edit_search_text)
	private EditText mSearchEditText;
	/**
	 * True while the search list is shown; set in searchAction and cleared when the box is emptied
	 * or the search text is blank.
	 */
	private boolean isSearch;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View contentView = inflater.inflate(R.layout.fragment_store_list,
				container, false);
		// Must run before any injected field is used; it also binds the @OnClick methods search
		// and reload.
		ViewUtils.inject(this, contentView);
		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		AppLoader apploader = AppLoader.getInstance();
		mUser = apploader.getUser_2();

		mAdapter = new StoreListAdapter(getActivity(), mStoreList);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);

		mSearchAdapter = new StoreListAdapter(getActivity(), mSearchList);
		mSearchListView.setAdapter(mSearchAdapter);
		mSearchListView.setXListViewListener(this);
		mSearchListView.setOnItemClickListener(this);

		// On a fresh instance the coordinates are still 0, so init() takes the location path
		// rather than refresh().
		init();

		// The service list comes from the global cache; when it is empty the menus are built only
		// after getStoreType's response arrives.
		mServiceTypes = (List<Services>) AppLoader.getInstance()
				.getServiceList();
		if (mServiceTypes == null || mServiceTypes.size() == 0) {
			getStoreType();
		} else {
			initValue();
		}

		// search
		Tools.setInputShow(true, getActivity(), mSearchEditText);
		mSearchEditText.setFocusable(true);
		mSearchEditText.setFocusableInTouchMode(true);
		mSearchEditText.requestFocus();
		mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Handles both the keyboard's search action and a hardware search key; event is
				// null when the action comes from the keyboard.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)) {
					hideInputMethod();
					searchAction();
					handled = true;
				}
				return handled;
			}
		});
		mSearchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Emptying the box leaves search mode and brings back the main list and tabs;
				// mSearchText is kept, so searching the same text again later hits the
				// already-searched check in searchAction.
				if (mSearchEditText.getText().length() == 0) {
					hideInputMethod();

					isSearch = false;
					mEmptyView.setVisibility(View.GONE);
					mSearchLayout.setVisibility(View.GONE);
					mSearchListView.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
					mExpandTabView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@OnClick(R.id.search_image)
	public void search(View v) {
		hideInputMethod();
		searchAction();
	}

	/**
	 * Fetches the service types; onFailure does nothing, so the menus stay unbuilt until reload()
	 * calls this again.
	 */
	private void getStoreType() {
		HttpUtils hu = new HttpUtils();

		String url = UrlUtils.getUrl("getServices", 0);
		hu.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Logger.getLogger().d(
								"getServices really data:" + responseInfo.result);
						// Only a successful response is stored globally and leads to initValue; a
						// failed parse leaves the cache empty.
						if (Parser.isSuccess(responseInfo)) {
							mServiceTypes = Parser.toListEntity(responseInfo,
									Services.class);
							// 保存到全局中
							AppLoader.getInstance().setServiceList(
									mServiceTypes);
							initValue();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});

	}

	/**
	 * Builds the three filter menus; the activity check covers a response that arrives after the
	 * fragment has lost its activity.
	 */
	private void initValue() {
		if (this == null) {
			return;
		}
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		mViewMiddle = new ViewMiddle(getActivity(), mServiceTypes);
		// The long array lists the value reported for each entry of the store-type menu, and the
		// picked value becomes mStoreType.
		mStoreLeft = new ViewLeft(getActivity(), StoreConsts.store_type,
				new long[] { 0L, 5L, 2L, 1L, 4L, 3L });
		mInteLeft = new ViewLeft(getActivity(), StoreConsts.mIntel_selector,
				new long[] { 0L, 1L });

		// This add order fixes each menu's tab index: 0 for service, 1 for store type, 2 for the
		// third menu.
		mViewArray.add(mViewMiddle);
		mViewArray.add(mStoreLeft);
		mViewArray.add(mInteLeft);
		ArrayList<String> mTextArray = new ArrayList<String>();
		mTextArray.add("\u670d\u52a1\u7c7b\u578b");
		mTextArray.add("\u5546\u5bb6\u7c7b\u578b");
		mTextArray.add("\u667a\u80fd\u9009\u62e9");
		mExpandTabView.setValue(mTextArray, mViewArray, true);
		mViewMiddle.setOnSelectListener(new ViewMiddle.OnSelectListener() {

			@Override
			public void getValue(int parentIndex, int childindex,
					String showString, long id) {

				// A pick at either child or parent level sets the service id and reloads page 1
				// through onRefreshView.
				mService = id;

				onRefreshView(mViewMiddle, showString);
			}

			@Override
			public void getParentValue(int position, String string, long id) {
				mService = id;
				String showString = string;
				onRefreshView(mViewMiddle, showString);
			}
		});

		mStoreLeft.setOnSelectListener(new ViewLeft.OnSelectListener() {

			@Override
			public void getValue(long value, String showText) {
				// The long value is narrowed to int; the listed values 0 to 5 fit without loss.
				mStoreType = (int) value;
				onRefreshView(mStoreLeft, showText);
			}
		});

		mInteLeft.setOnSelectListener(new ViewLeft.OnSelectListener() {

			@Override
			public void getValue(long position, String showtext) {
				mOrder = (int) position;

				onRefreshView(mInteLeft, showtext);
			}
		});
	}

	/**
	 * Treats both Double.MIN_VALUE and 0 as "no fix" and asks GPS again; the callback then loads
	 * with whatever coordinates it gets.
	 */
	private void initLoad(BDLocation mBdLoc) {
		mLongitude = mBdLoc.getLongitude();
		mLatitude = mBdLoc.getLatitude();
		if (mLongitude != Double.MIN_VALUE && mLatitude != Double.MIN_VALUE
				&& mLongitude != 0 && mLatitude != 0) {
			loaddata(mBdLoc);
		} else {
			GPS.getInstance().requestLocation(new GPS.MyLocationListener() {

				@Override
				public void onReceiveLocation(MyLocation location) {
					mLongitude = location.getBdLoc().getLongitude();
					mLatitude = location.getBdLoc().getLatitude();
					loaddata(location.getBdLoc());
				}
			}, true);
		}
	}

	private void loaddata(BDLocation bdLoc) {
		// Since the name ends with the suffix, lastIndexOf finds that final character and
		// substring drops only it, so a 4-character name becomes its first 3 characters before the
		// City name lookup.
		String city = bdLoc.getCity();
		if (!TextUtils.isEmpty(city) && city.endsWith("\u5e02")) {
			city = city.substring(0, city.lastIndexOf("\u5e02"));
		}
		// An empty city leaves mAreaCode as it was; a city with no database match clears it, which
		// sends no area filter.
		if (!TextUtils.isEmpty(city)) {
			City areacity = findArea(city);
			if (areacity != null) {
				int areaCode = areacity.getId();
				mAreaCode = areaCode + "";
			} else {
				mAreaCode = "";
			}
		}
		// Both branches ask for page 1; only search mode adds the search text as a name filter.
		if (!isSearch) {
			loadNearStoreList(mService, 1, mAreaCode, mLatitude, mLongitude,
					mStoreType, "", mOrder);
		} else {
			loadNearStoreList(mService, 1, mAreaCode, mLatitude, mLongitude,
					mStoreType, mSearchText, mOrder);
		}
	}

	/**
	 * Opens the database for each call and returns the first City whose name column equals the
	 * given name; on DbException it logs and returns null, which loaddata treats as no match.
	 */
	private City findArea(String city) {
		City areacity = null;
		try {
			DbUtils db = DbUtils.create(DbHelper.getDaoConfig(getActivity()));

			areacity = db.findFirst(Selector.from(City.class).where("name", "=",
					city));
			db.close();
		} catch (DbException e) {
			e.printStackTrace();
		}
		return areacity;
	}

	/**
	 * 更新ExpandTabView显示的内容
	 * */
	private void onRefreshView(View view, String showText) {
		// Closes the open menu, sets the tab title and reloads page 1; the tabs are hidden during
		// search, so the name filter here is always empty.
		mExpandTabView.onPressBack();
		showLoading();
		// Yields -1 when the view is not one of the three menus in mViewArray.
		int position = getPositon(view);
		mExpandTabView.setTitle(showText, position);
		loadNearStoreList(mService, 1, mAreaCode, mLatitude, mLongitude,
				mStoreType, "", mOrder);
	}

	private int getPositon(View tView) {
		for (int i = 0; i < mViewArray.size(); i++) {
			if (mViewArray.get(i) == tView) {
				return i;
			}
		}
		return -1;
	}

	private void loadNearStoreList(long mService2, final int page,
			String area_code, double latitude, double longitude,
			int store_type, String store_name, int order) {
		// A later-page call made while a load is in flight is dropped, not queued. A first-page
		// call replaces it, and the older response is ignored. onCancelled, onSuccess and
		// onFailure each clear the flag, so any new callback
		// path must clear it too or no list will load again.
		if (isLoading && page != 1) {
			return;
		}
		// The car id prefers the model id, then the series id, then the brand id, and is empty
		// when there is no car or all three are empty.
		HttpUtils hu = new HttpUtils();
		String car_id = "";
		if (mCar != null) {
			if (!TextUtils.isEmpty(mCar.getModelId())) {
				car_id = mCar.getModelId();
			} else if (!TextUtils.isEmpty(mCar.getSeriesId())) {
				car_id = mCar.getSeriesId();
			} else if (!TextUtils.isEmpty(mCar.getBrandId())) {
				car_id = mCar.getBrandId();
			}
		}
		// Turns a null area code into an empty string so it can go into the URL.
		if (TextUtils.isEmpty(area_code)) {
			area_code = "";
		}

		// Asks for 10 stores per page.
		String url = UrlUtils.getUrl("getNearStores", car_id, mService2,
				page, 10, area_code, latitude, longitude, 0,
				store_name, store_type, order, 0, 0);
		Logger.getLogger().d("getNearStores url:" + url);
		isLoading = true;
		// Captured for the callbacks below; a later call bumps mRequestSeq, so this request's
		// callbacks then return early.
		final int seq = ++mRequestSeq;
		hu.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onCancelled() {
						if (seq != mRequestSeq) {
							return;
						}
						if (page == 1) {
							showLoadFailLayout();
						}
						mListView.stopLoadMore();
						mSearchListView.stopLoadMore();
						isLoading = false;
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (seq != mRequestSeq) {
							return;
						}
						Logger.getLogger().d(
								"getNearStores really data:"
										+ responseInfo.result);
						if (Parser.isSuccess(responseInfo)) {
							// isSearch is read when the response arrives, so the result goes to
							// whichever mode is active at that moment.
							if (!isSearch) {
								if (page == 1) {
									showListView();
								}
								NearStoreList list = Parser.toDataEntity(
										responseInfo, NearStoreList.class);
								// Recorded only here, on success, so onLoadMore asks for the page
								// after the last one that actually loaded.
								mCurrentPage = page;
								if (page == 1) {
									mStoreList.clear();
								}
								if (list != null && list.getList().size() > 0) {
									mStoreList.addAll(list.getList());
								}
								if (mStoreList.size() == 0) {
									mEmptyView.setVisibility(View.VISIBLE);
								} else {
									mEmptyView.setVisibility(View.GONE);
								}
								// For example, with total_num 25, pages 1 and 2 give 20 < 25 so
								// more is allowed, while page 3 brings 25 and turns it off; a null
								// parse also turns it off.
								if (list != null && mStoreList.size() < list.getTotal_num()) {
									mHasMore = true;
								} else {
									mHasMore = false;
								}
								setupListView();
							} else {
								if (page == 1) {
									showListView();
								}

								NearStoreList list = Parser.toDataEntity(
										responseInfo, NearStoreList.class);
								mSearchPage = page;
								if (page == 1) {
									mSearchList.clear();
								}
								if (list != null && list.getList().size() > 0) {
									mSearchList.addAll(list.getList());
								}
								if (mSearchList.size() == 0) {
									mEmptyView.setVisibility(View.VISIBLE);
								} else {
									mEmptyView.setVisibility(View.GONE);
								}
								if (list != null && mSearchList.size() < list.getTotal_num()) {
									mSearchMore = true;
								} else {
									mSearchMore = false;
								}
								setupListView();
							}
						} else {
							// A rejected first page shows the failure layout; a rejected later
							// page keeps the list, shows the server message and stops the footer
							// spinners.
							if (page == 1) {
								showLoadFailLayout();
							} else {
								RespEntity<String> resp = Parser
										.toRespEntity(responseInfo,
												String.class);
								ToastUtils.show(getActivity(), resp.getMsg());
								mListView.stopLoadMore();
								mSearchListView.stopLoadMore();
							}
						}
						// Cleared on every non-stale success path, including a rejected response,
						// so later pages can load again.
						isLoading = false;
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (seq != mRequestSeq) {
							return;
						}
						// A first-page failure replaces the list with the reload layout, while a
						// later-page failure keeps the list and offers network settings.
						if (page == 1) {
							showLoadFailLayout();
						} else {
							showNetworkErrorDialog();
						}
						mListView.stopLoadMore();
						mSearchListView.stopLoadMore();
						isLoading = false;
						Log.e("getNearStores", msg, error);
					}
				});

	}

	/**
	 * The positive button dismisses the dialog and opens the Wi-Fi settings screen; the cancel
	 * button gets no listener.
	 */
	protected void showNetworkErrorDialog() {
		CustomDialog dialog = new CustomDialog.Builder(getActivity())
				.setTitle(R.string.network_error_title)
				.setMessage(R.string.network_error_msg)
				.setPositiveButton(R.string.setting_network,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent(
										android.provider.Settings.ACTION_WIFI_SETTINGS);
								startActivity(intent);
							}
						}).setNegativeButton(R.string.cancel, null).create();
		dialog.show();
	}

	@SuppressLint("SimpleDateFormat")
	protected void setupListView() {
		if (!isSearch) {
			mAdapter.notifyDataSetChanged();
			if (mHasMore) {
				mListView.setPullLoadEnable(true);
			} else {
				mListView.setPullLoadEnable(false);
			}
			AppLoader appConfig = AppLoader.getInstance();
			mUser=appConfig.getUser_2();
			if (mUser != null) {
				boolean hasdefault = false;
				List<Car> cars  = appConfig.getCars();
				if (cars != null && cars.size() > 0) {
					for (int i = 0; i < cars.size(); i++) {
						Car carItem = cars.get(i);
						// The first car marked default wins; if none is marked, the first car in
						// the list is used.
						if (carItem.getIsDefault() == 1) {
							mCar = carItem;
							hasdefault = true;
							break;
						}
					}
					if (!hasdefault && cars.size() > 0) {
						mCar = cars.get(0);
					}
				}
				if (mCar != null) {
					String carString = getStringTxt(R.string.current_cars);
					// The header shows brand and series, with the model added only when it has a
					// name.
					if (TextUtils.isEmpty(mCar.getModelName())) {
						mListView.setHeaderTv(carString);
						mListView.setRefreshTime(mCar.getBrandName() + " "
								+ mCar.getSeriesName());
					} else {
						mListView.setHeaderTv(carString);
						mListView.setRefreshTime(mCar.getBrandName() + " "
								+ mCar.getSeriesName() + " "
								+ mCar.getModelName());
					}
				} else {
					mListView.setHeaderTv("");
					mListView.setRefreshTime("");
				}
			}else{
				mListView.setHeaderTv("");
				mListView.setRefreshTime("");
			}
			// Stops both spinners so the list header and footer go back to idle.
			mListView.stopRefresh();
			mListView.stopLoadMore();
		} else {
			// Mirrors the branch above, but for the search list, its adapter and mSearchMore.
			mSearchAdapter.notifyDataSetChanged();
			if (mSearchMore) {
				mSearchListView.setPullLoadEnable(true);
			} else {
				mSearchListView.setPullLoadEnable(false);
			}
			AppLoader appConfig = AppLoader.getInstance();
			mUser=appConfig.getUser_2();
			if (mUser != null) {
				boolean hasdefault = false;
				List<Car> cars = appConfig.getCars();
				if (cars != null && cars.size() > 0) {
					for (int i = 0; i < cars.size(); i++) {
						Car carItem = cars.get(i);
						if (carItem.getIsDefault() == 1) {
							mCar = carItem;
							hasdefault = true;
							break;
						}
					}
					if (!hasdefault && cars.size() > 0) {
						mCar = cars.get(0);
					}
				}
				if (mCar != null) {
					if (TextUtils.isEmpty(mCar.getModelName())) {
						mSearchListView.setHeaderTv(getStringTxt(R.string.current_cars));
						mSearchListView.setRefreshTime(mCar.getBrandName() + " "
								+ mCar.getSeriesName());
					} else {
						mSearchListView.setHeaderTv(getStringTxt(R.string.current_cars));
						mSearchListView.setRefreshTime(mCar.getBrandName() + " "
								+ mCar.getSeriesName() + " "
								+ mCar.getModelName());
					}
				} else {
					mSearchListView.setHeaderTv("");
					mSearchListView.setRefreshTime("");
				}
			}else{
				mSearchListView.setHeaderTv("");
				mSearchListView.setRefreshTime("");
			}
			mSearchListView.stopRefresh();
			mSearchListView.stopLoadMore();

		}
	}

	/**
	 * Hides both lists, the empty text and the failure layout, and shows the spinner.
	 */
	private void showLoading() {
		mListView.setVisibility(View.GONE);
		mSearchListView.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.VISIBLE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}

	private void showListView() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		// Only sets the empty text; onSuccess decides whether the empty view is shown.
		mEmptyView.setText(R.string.no_near_stores);

		// Shows whichever list matches the current mode and hides the other.
		if (!isSearch) {
			mListView.setVisibility(View.VISIBLE);
			mSearchListView.setVisibility(View.GONE);
		} else {
			mListView.setVisibility(View.GONE);
			mSearchListView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Leaves only the failure layout visible; its reload control calls reload().
	 */
	private void showLoadFailLayout() {
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mSearchListView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Fetches the service types again if they never loaded, then gets a location as onRefresh
	 * does.
	 */
	@OnClick(R.id.layout_reload)
	public void reload(View v) {
		showLoading();
		if (mServiceTypes == null || mServiceTypes.size() == 0) {
			getStoreType();
		}
		// Uses a location if one is returned right away; otherwise it waits for the GPS callback.
		MyLocation location = GPS.getInstance().syncRequestLocation();
		if (location != null && location.getBdLoc() != null) {
			initLoad(location.getBdLoc());
		} else {
			GPS.getInstance().requestLocation(new GPS.MyLocationListener() {

				@Override
				public void onReceiveLocation(MyLocation location) {
					initLoad(location.getBdLoc());
				}
			}, true);
		}
	}

	/**
	 * Pull-to-refresh from either list goes through location again, so the area code is worked out
	 * anew before page 1 loads.
	 */
	@Override
	public void onRefresh() {
		showLoading();
		MyLocation location = GPS.getInstance().syncRequestLocation();
		if (location != null && location.getBdLoc() != null) {
			initLoad(location.getBdLoc());
		} else {
			GPS.getInstance().requestLocation(new GPS.MyLocationListener() {

				@Override
				public void onReceiveLocation(MyLocation location) {
					initLoad(location.getBdLoc());
				}
			}, true);
		}
	}

	/**
	 * Asks for the page after the last one loaded in the active mode; loadNearStoreList drops it
	 * if a load is already in flight.
	 */
	@Override
	public void onLoadMore() {
		if (!isSearch) {
			loadNearStoreList(mService, mCurrentPage + 1,
					mAreaCode, mLatitude, mLongitude, mStoreType, "",
					mOrder);
		} else {
			loadNearStoreList(mService, mSearchPage + 1,
					mAreaCode, mLatitude, mLongitude, mStoreType,
					mSearchText, mOrder);
		}

	}

	/**
	 * With known coordinates it reloads page 1 straight away; otherwise it shows the spinner and
	 * gets a location first.
	 */
	public void init() {
		if (mLatitude != 0 && mLongitude != 0) {
			refresh();
		} else {
			showLoading();
			MyLocation location = GPS.getInstance().syncRequestLocation();
			if (location != null && location.getBdLoc() != null) {
				initLoad(location.getBdLoc());
			} else {
				GPS.getInstance().requestLocation(new GPS.MyLocationListener() {

					@Override
					public void onReceiveLocation(MyLocation location) {
						initLoad(location.getBdLoc());
					}
				}, true);
			}
		}
	}

	/**
	 * Reloads page 1 with the stored coordinates and area code, without asking for a new location.
	 */
	private void refresh() {
		showLoading();
		if (!isSearch) {
			loadNearStoreList(mService, 1, mAreaCode,
					mLatitude, mLongitude, mStoreType, "", mOrder);
		} else {
			loadNearStoreList(mService, 1, mAreaCode,
					mLatitude, mLongitude, mStoreType, mSearchText,
					mOrder);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (!isSearch) {
			// Position 0 is skipped and the others shift by one, so position 3 opens the store at
			// index 2; the size check ignores the footer row.
			if (position > 0) {
				position -= 1;
				if (position < mStoreList.size()) {
					Intent intent = new Intent(getActivity(),
							StoreDetailActivity.class);
					intent.putExtra("key_store_id",
							mStoreList.get(position).getId());
					// Passes the current car, which may be null, along with the store id.
					intent.putExtra("key_car", mCar);
					startActivity(intent);
				}
			}
		} else {
			{
				if (position > 0) {
					position -= 1;
					if (position < mSearchList.size()) {
						Intent intent = new Intent(getActivity(),
								StoreDetailActivity.class);
						intent.putExtra("key_store_id",
								mSearchList.get(position).getId());
						intent.putExtra("key_car", mCar);
						startActivity(intent);
					}
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics page tracking starts here and ends in onPause.
		MobclickAgent.onPageStart(mPageName);
	}

	/**
	 * Needs an attached activity, since getActivity() is dereferenced directly.
	 */
	private String getStringTxt(int resourceid) {
		return getActivity().getResources().getString(resourceid);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Picks the car the same way setupListView does, but only updates the main list's header and
	 * also keeps the full car list in mCars.
	 */
	private void loadCarModel() {
		AppLoader appConfig = AppLoader.getInstance();
		mUser = appConfig.getUser_2();
		if (mUser != null) {
			mCars = appConfig.getCars();
			if (mCars != null) {
				boolean hasdefault = false;
				for (int i = 0; i < mCars.size(); i++) {
					Car carItem = mCars.get(i);
					if (carItem.getIsDefault() == 1) {
						mCar = carItem;
						hasdefault = true;
						break;
					}
				}
				if (!hasdefault && mCars.size() > 0) {
					mCar = mCars.get(0);
				}
				if (mCar != null) {
					if (TextUtils.isEmpty(mCar.getModelName())) {
						mListView.setHeaderTv(getStringTxt(R.string.current_cars));
						mListView.setRefreshTime(mCar.getBrandName() + " "
								+ mCar.getSeriesName());
					} else {
						mListView.setHeaderTv(getStringTxt(R.string.current_cars));
						mListView.setRefreshTime(mCar.getBrandName() + " "
								+ mCar.getSeriesName() + " " + mCar.getModelName());
					}
				} else {
					mListView.setHeaderTv("");
					mListView.setRefreshTime("");
				}
			} else {
				mListView.setHeaderTv("");
				mListView.setRefreshTime("");
			}
		} else {
			mListView.setHeaderTv("");
			mListView.setRefreshTime("");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// StoreFragment passes on the city SelectCityActivity chose: the list follows its area code.
		if (requestCode == 261 && resultCode == android.app.Activity.RESULT_OK) {
			// A missing extra gives 0, so the area code becomes "0" rather than empty.
			mAreaCode = data.getIntExtra("key_city", 0) + "";
			refresh();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// When the fragment is shown again the car may have changed, so the header is updated;
			// the list itself is not reloaded.
			loadCarModel();
		}
	}

	/**
	 * 隐藏输入法
	 * */
	protected void hideInputMethod() {
		// Hides the keyboard only when a view has focus and the input method is active.
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getActivity().getCurrentFocus() != null
				&& imm.isActive()) {
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private void searchAction() {

		// Enters search mode before checking the text, and blank text reverts every view change
		// and the flag.
		isSearch = true;
		mSearchLayout.setVisibility(View.VISIBLE);
		mSearchListView.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		mExpandTabView.setVisibility(View.GONE);

		String mSearchTextTemp = mSearchEditText.getText().toString().trim();
		if (TextUtils.isEmpty(mSearchTextTemp)) {
			ToastUtils.show(getActivity(), R.string.search_text_not_empty);
			mSearchLayout.setVisibility(View.GONE);
			mSearchListView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mExpandTabView.setVisibility(View.VISIBLE);
			isSearch = false;
			return;
		}
		// Repeating the current search only shows a notice and keeps the results already on
		// screen.
		if (!TextUtils.isEmpty(mSearchText)
				&& mSearchText.equals(mSearchTextTemp)) {
			ToastUtils.show(getActivity(), R.string.search_text_is_exists);
			return;
		}
		mSearchText = mSearchTextTemp;
		// A new search always starts at page 1 and replaces mSearchList once the response arrives.
		showLoading();
		loadNearStoreList(mService, 1, mAreaCode, mLatitude, mLongitude,
				mStoreType, mSearchText, mOrder);

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
	}

	/**
	 * 处理菜单返回
	 * */
	public boolean onPressback() {
		// Lets the host activity pass back presses to the menu; returns false if the tab view has
		// not been injected yet.
		if (mExpandTabView != null) {
			return mExpandTabView.onPressBack();
		} else {
			return false;
		}
	}

}
