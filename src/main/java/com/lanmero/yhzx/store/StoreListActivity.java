/*
 * Shows a paged list of stores near the device for the service passed in the intent, kept as two
 * store types (5 and 2), each with its own cached rows, page counter, has-more flag and sort order
 * (0 nearest, 1 best reputation). onCreate picks the user's car and gets a location, either
 * synchronously or through a callback. setLocation and getData then map the city to an area code
 * from the local database, and init requests the first page through loadNearStoreList. Each
 * response is filed under the type of its first row, copied into mStoreList (the list the adapter
 * shows), and setupListView refreshes pull-to-load and the car header. A request sequence number
 * drops responses replaced by a newer first-page request, and the type tabs and sort control stay
 * disabled while a request is pending.
 */
package com.lanmero.yhzx.store;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.BaseActivity;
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
import com.lanmero.yhzx.http.resp.Stores;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.CustomDialog;
import com.lanmero.yhzx.widget.LoadingView;
import com.lanmero.yhzx.widget.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_store_list)
public class StoreListActivity extends BaseActivity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
	/**
	 * Coordinates sent with every request; setLocation treats zero or Double.MIN_VALUE in either
	 * one as no usable fix.
	 */
	private double mLongitude;
	private double mLatitude;
	private User mUser;
	/**
	 * The logged-in user's car flagged default, else their first car, else null; its ids choose
	 * the brand filter and its names fill the list header.
	 */
	private Car mCar;
	/**
	 * Service id from the "key_service" extra, 0 when absent; sent with every request and
	 * forwarded to the detail screen.
	 */
	private long mService;

	@ViewInject(R.id.store_list)
	private XListView mListView;
	/**
	 * The adapter is built over mStoreList, so refilling that list and notifying the adapter is
	 * how the shown rows change.
	 */
	private StoreListAdapter mAdapter;

	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;
	@ViewInject(R.id.layout_loading)
	private LinearLayout mLayoutLoading;
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;

	/**
	 * Id of the City row whose name matches the located city, or empty when none matches; kept
	 * unchanged when the located city name is empty.
	 */
	private String mAreaCode = "";

	/**
	 * The mZ fields hold state for store type 5 and the mK fields for type 2; each page counter is
	 * the last page that returned rows.
	 */
	private int mZCurrentPage = 1;
	private List<Stores> mZStoreList = new ArrayList<Stores>();
	private boolean mZHasMore = false;
	/**
	 * True from sending a request until one of its callbacks runs; while set, next-page requests
	 * are dropped.
	 */
	private boolean isLoading = false;
	/**
	 * Incremented for each sent request; callbacks compare their captured value with it, so only
	 * the newest request's callbacks change state.
	 */
	private int mRequestSeq = 0;

	private int mKCurrentPage = 1;
	private List<Stores> mKStoreList = new ArrayList<Stores>();
	private boolean mKHasMore = false;

	private final String mPageName = "StoreListActivity";
	/**
	 * Rows on screen, rebuilt from mZStoreList or mKStoreList according to mStoreType after each
	 * response or tab switch.
	 */
	private List<Stores> mStoreList = new ArrayList<Stores>();

	private int mZOrder = 0; // 0 表示离我最近，1表示口碑最好
	private int mKOrder = 0;
	/**
	 * 5 or 2; selects which cache, order and has-more flag apply, and is overwritten by the store
	 * type of the first row of any non-empty response.
	 */
	private int mStoreType = 0;
	/**
	 * Sent as the last request value. It is 2 until a first page whose first row has type 2
	 * switches the tabs to quick, or until either tab is tapped; both set it to 0.
	 */
	private int no_st_data_to = 0;
	// 标识第一次请求新型数据，做跳转处理

	@ViewInject(R.id.tv_major)
	private TextView mTvMajor;
	@ViewInject(R.id.tv_quick)
	private TextView mTvQuick;
	@ViewInject(R.id.codition)
	private TextView mCondition;
	/**
	 * Non-null while a sort popup exists; every path that dismisses the popup also sets it back to
	 * null.
	 */
	private PopupWindow mPopupWindow;
	private TextView mNearty;
	private TextView mPraise;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		showBackButton();
		// Both start values are set before any request, so the first request asks for type 5 with
		// the value 2.
		no_st_data_to = 2;
		mStoreType = 5;
		Intent intent = getIntent();
		mService = intent.getLongExtra("key_service", 0l);
		String name = intent.getStringExtra("key_name");
		if (!TextUtils.isEmpty(name)) {
			setTitleText(name);
		} else {
			setTitleText(R.string.store);
		}
		AppLoader appLoader = AppLoader.getInstance();
		// With no user, no car is chosen and the brand filter stays empty.
		mUser = appLoader.getUser_2();

		if (mUser != null) {
			List<Car> cars = appLoader.getCars();
			if (cars != null && cars.size() > 0) {
				for (int i = 0; i < cars.size(); i++) {
					Car car = cars.get(i);
					if (car.getIsDefault() == 1) {
						mCar = car;
						break;
					}
				}
				// No car is flagged default, so the first car is used.
				if (mCar == null && cars.size() > 0) {
					mCar = cars.get(0);
				}
			}
		}

		mAdapter = new StoreListAdapter(this, mStoreList, mCar);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);

		// The loading layout covers the screen until the first response or failure, which can come
		// after an asynchronous location fix.
		showLoading();

		// A cached fix is tried first; when it is missing, a callback supplies the fix later and
		// continues through setLocation.
		MyLocation location = GPS.getInstance().syncRequestLocation();
		if (location == null || location.getBdLoc() == null) {
			GPS.getInstance().requestLocation(new GPS.MyLocationListener() {

				@Override
				public void onReceiveLocation(MyLocation myLocation) {
					setLocation(myLocation.getBdLoc());
				}
			}, true);
		} else {
			setLocation(location.getBdLoc());
		}
		// Re-enabled by the first request's success, failure or cancel callback.
		setClikcEnable(false);
	}

	private void setLocation(BDLocation location) {
		mLongitude = location.getLongitude();
		mLatitude = location.getLatitude();
		// A zero or Double.MIN_VALUE coordinate triggers one more fix request; its callback stores
		// the new coordinates and calls getData without repeating this check.
		if (mLongitude == Double.MIN_VALUE || mLatitude == Double.MIN_VALUE || mLongitude == 0 || mLatitude == 0) {
			GPS.getInstance().requestLocation(new GPS.MyLocationListener() {

				@Override
				public void onReceiveLocation(MyLocation location) {
					mLongitude = location.getBdLoc().getLongitude();
					mLatitude = location.getBdLoc().getLatitude();
					getData(location.getBdLoc());
				}
			}, true);
			return;
		}
		getData(location);
	}

	private void getData(BDLocation location) {
		String city = location.getCity();
		// A city name ending in the character 市 loses that final character, so it can match the
		// names in the City table.
		if (!TextUtils.isEmpty(city) && city.endsWith("市")) {
			city = city.substring(0, city.lastIndexOf("市"));
		}
		// With an empty city name, mAreaCode keeps its earlier value and the request is still
		// sent.
		if (!TextUtils.isEmpty(city)) {
			City obj = findArea(city);
			if (obj != null) {
				int id = obj.getId();
				mAreaCode = id + "";
			} else {
				mAreaCode = "";
			}
		}
		init();
	}

	private City findArea(String city) {
		City obj = null;
		try {
			// A database handle is opened for each lookup and closed after it; on DbException the
			// method returns null, which empties the area code.
			DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
			obj = (City) db.findFirst(Selector.from(City.class).where("name", "=", city));
			db.close();
		} catch (DbException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Requests page 1 of the current store type with that type's sort order; neither argument
	 * changes the request.
	 */
	private void onRefreshview(View view, String skin) {
		String brandid = getBrandid();
		int order_zx_fw = mStoreType == 5 ? mZOrder : mKOrder;
		loadNearStoreList(brandid, mService, 1, mAreaCode, mLatitude, mLongitude, order_zx_fw, mStoreType, no_st_data_to);
	}

	/**
	 * Returns the most specific id the car has: model, else series, else brand, else empty; also
	 * empty when there is no car.
	 */
	private String getBrandid() {
		String brandid = "";
		if (mCar != null) {
			brandid = mCar.getModelId();
			if (!TextUtils.isEmpty(brandid)) {
				return brandid;
			} else {
				brandid = mCar.getSeriesId();
				if (!TextUtils.isEmpty(brandid)) {
					return brandid;
				} else {
					brandid = mCar.getBrandId();
					if (!TextUtils.isEmpty(brandid)) {
						return brandid;
					}
				}
			}
		}
		return "";
	}

	/**
	 * The two type tabs and the sort control are always toggled together, so none can start a
	 * switch while a request is pending.
	 */
	private void setClikcEnable(boolean flag) {
		mTvQuick.setEnabled(flag);
		mTvMajor.setEnabled(flag);
		mCondition.setEnabled(flag);
	}

	private void loadNearStoreList(String brandid, Long serviceid, final int current_page, String area_code, double latitude,
			double longitude, int order_zx_fw, int store_type, int no_st_data_go) {
		setClikcEnable(false);
		// A later-page call made while a load is in flight is dropped. A first-page call replaces
		// it, and the older response is ignored. isLoading is cleared in onSuccess, onFailure and
		// onCancelled.
		if (isLoading && current_page != 1) {
			return;
		}
		HttpUtils httpUtils = new HttpUtils();
		String brandId = brandid;
		String areaCode = area_code;
		// A null area code is sent as an empty string.
		areaCode = TextUtils.isEmpty(areaCode) ? "" : areaCode;

		// The values are passed by position, so their order must match what UrlUtils.getUrl
		// expects for getNearStores.
		String url = UrlUtils.getUrl("getNearStores", brandId, serviceid, current_page, 10, areaCode, latitude,
				longitude, 0, "", store_type, order_zx_fw, 1, no_st_data_go);
		isLoading = true;
		// Captured in the callbacks; a newer first-page request raises mRequestSeq and makes this
		// request's callbacks return early.
		final int seq = ++mRequestSeq;
		httpUtils.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {

			@Override
			public void onStart() {
				// Only a first page replaces the screen with the loading layout; later pages rely
				// on the list's load-more footer.
				if (current_page == 1) {
					showLoading();
				}
			}

			@Override
			public void onCancelled() {
				// A superseded request leaves isLoading and the enabled state to the newer one.
				if (seq != mRequestSeq) {
					return;
				}
				if (current_page == 1) {
					showLoadFailLayout();
				}
				isLoading = false;
				setClikcEnable(true);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (seq != mRequestSeq) {
					return;
				}
				setClikcEnable(true);
				if (Parser.isSuccess(responseInfo)) {
					NearStoreList o = Parser.toDataEntity(responseInfo, NearStoreList.class);
					if (o != null && o.getList().size() > 0) {
						// The cache to fill is decided by the type of the returned rows, not by
						// the type that was requested; this is what lets a type-5 request fall
						// through to the quick tab.
						mStoreType = ((Stores) o.getList().get(0)).getStore_type();
						// Only while the flag is still 2: the highlight moves to the quick tab and
						// the flag is cleared, so this switch happens once.
						if (no_st_data_to == 2 && current_page == 1 && mStoreType == 2) {
							mTvMajor.setTextColor(getResources().getColor(R.color.blue));
							mTvMajor.setBackgroundResource(R.drawable.button_blue_left_radius_release_shape);
							mTvQuick.setTextColor(getResources().getColor(R.color.default_color));
							mTvQuick.setBackgroundResource(R.drawable.button_blue_right_radius_press_shape);
							no_st_data_to = 0;
						}
						if (mStoreType == 5) {
							// The page counter advances only when rows arrive, so an empty later
							// page does not skip a page on the next load-more.
							mZCurrentPage = current_page;
							if (current_page == 1) {
								mZStoreList.clear();
							}
							mZStoreList.addAll(o.getList());
						} else {
							mKCurrentPage = current_page;
							if (current_page == 1) {
								mKStoreList.clear();
							}
							mKStoreList.addAll(o.getList());
						}
					} else if (current_page == 1) {
						if (mStoreType == 5) {
							mZStoreList.clear();
						} else {
							mKStoreList.clear();
						}
					}
					if (current_page == 1) {
						showListView();
					}
					// Shown rows are rebuilt from the type's whole cache, which already holds
					// earlier pages.
					mStoreList.clear();
					if (mStoreType == 5) {
						mStoreList.addAll(mZStoreList);
					} else {
						mStoreList.addAll(mKStoreList);
					}
					if (mStoreList.size() == 0) {
						mEmptyView.setVisibility(View.VISIBLE);
					} else {
						mEmptyView.setVisibility(View.GONE);
					}
					// Has-more compares rows held against total_num; with total_num 25, 20 held
					// rows keep pull-to-load on and 25 turn it off. A null result turns it off.
					if (o != null && mStoreList.size() < o.getTotal_num()) {
						if (mStoreType == 5) {
							mZHasMore = true;
						} else {
							mKHasMore = true;
						}
					} else {
						if (mStoreType == 5) {
							mZHasMore = false;
						} else {
							mKHasMore = false;
						}
					}
					setupListView();
				} else {
					// A failed first page shows the retry layout; a failed later page keeps the
					// rows and shows the server's message.
					if (current_page == 1) {
						showLoadFailLayout();
					} else {
						RespEntity<String> respEntity = Parser.toRespEntity(responseInfo, String.class);
						ToastUtils.show(StoreListActivity.this, respEntity.getMsg());
					}
					mListView.stopRefresh();
					mListView.stopLoadMore();
				}
				// Cleared on both success and server-error paths so the next load-more can run.
				isLoading = false;
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (seq != mRequestSeq) {
					return;
				}
				setClikcEnable(true);
				if (current_page == 1) {
					showLoadFailLayout();
				} else {
					// A failed later page keeps the list on screen and offers network settings
					// instead of the retry layout.
					showNetworkErrorDialog();
				}
				isLoading = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				Log.e("getNearStores", msg, error);
			}
		});
	}

	@Override
	protected void showNetworkErrorDialog() {
		// The positive button closes the dialog and opens Wi-Fi settings; the negative button is
		// given no listener.
		CustomDialog mDialog = new CustomDialog.Builder(this).setTitle(R.string.network_error_title)
				.setMessage(R.string.network_error_msg).setPositiveButton(R.string.setting_network, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 直接进入手机中的wifi网络设置界面
						Intent wifiSettingsIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
						startActivity(wifiSettingsIntent);
					}
				}).setNegativeButton(R.string.cancel, null).create();
		mDialog.show();
	}

	@SuppressLint("SimpleDateFormat")
	protected void setupListView() {
		// Pull-to-load follows the has-more flag of the type now shown.
		mAdapter.notifyDataSetChanged();

		if (mStoreType == 5) {
			if (mZHasMore) {
				mListView.setPullLoadEnable(true);
			} else {
				mListView.setPullLoadEnable(false);
			}

		} else {
			if (mKHasMore) {
				mListView.setPullLoadEnable(true);
			} else {
				mListView.setPullLoadEnable(false);
			}
		}

		// The car is re-read on each response: a default-flagged car always replaces mCar, and the
		// first car is used only when mCar is still null.
		if (mUser != null) {
			AppLoader appLoader = AppLoader.getInstance();
			List<Car> cars = appLoader.getCars();
			if (cars != null && cars.size() > 0) {
				for (int i = 0; i < cars.size(); i++) {
					Car car = cars.get(i);
					if (car.getIsDefault() == 1) {
						mCar = car;
						break;
					}
				}
				if (mCar == null && cars.size() > 0) {
					mCar = cars.get(0);
				}
			}
			if (mCar == null) {
				mListView.setHeaderTv("");
				mListView.setRefreshTime("");
			} else if (TextUtils.isEmpty(mCar.getModelName())) {
				mListView.setHeaderTv(getString(R.string.current_cars));
				mListView.setRefreshTime(mCar.getBrandName() + " " + mCar.getSeriesName());
			} else {
				mListView.setHeaderTv(getString(R.string.current_cars));
				mListView.setRefreshTime(mCar.getBrandName() + " " + mCar.getSeriesName() + " " + mCar.getModelName());
			}
		} else {
			mListView.setHeaderTv("");
			mListView.setRefreshTime("");
		}

		// Both indicators stop on every path here, whichever gesture started the request.
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	/**
	 * The loading view hides the list, the retry layout and the empty text until a response picks
	 * what to show.
	 */
	private void showLoading() {
		mListView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.VISIBLE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}

	private void initPopWindow() {
		// A popup is built only when none is showing, so a second tap while it is open does
		// nothing.
		if (mPopupWindow == null || !mPopupWindow.isShowing()) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View localView = inflater.inflate(R.layout.item_store_pop, null);
			mNearty = (TextView) localView.findViewById(R.id.nearty);
			mPraise = (TextView) localView.findViewById(R.id.praise);
			mPopupWindow = new PopupWindow(localView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// The current type's order is shown in blue: mZOrder or mKOrder equal to 1 highlights
			// the best-reputation entry, anything else the nearest entry.
			if (mStoreType == 5) {
				if (mZOrder == 1) {
					mPraise.setTextColor(getResources().getColor(R.color.blue));
					mNearty.setTextColor(getResources().getColor(R.color.dark_gray));

				} else {
					mPraise.setTextColor(getResources().getColor(R.color.dark_gray));
					mNearty.setTextColor(getResources().getColor(R.color.blue));
				}
			} else {
				if (mKOrder == 1) {
					mPraise.setTextColor(getResources().getColor(R.color.blue));
					mNearty.setTextColor(getResources().getColor(R.color.dark_gray));
				} else {
					mPraise.setTextColor(getResources().getColor(R.color.dark_gray));
					mNearty.setTextColor(getResources().getColor(R.color.blue));
				}
			}
			// The focus and outside-touch settings are applied after showing, and update() makes
			// the visible popup take them.
			mPopupWindow.showAsDropDown(findViewById(R.id.type_choose));
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(false);
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mPopupWindow.update();
			localView.setFocusable(true);
			localView.setFocusableInTouchMode(true);
			mPraise.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Choosing the order already active sends no request and only closes the
					// popup.
					if (mStoreType == 5) {
						if (mZOrder != 1) {
							mZOrder = 1;
							mCondition.setText("口碑最好");
							mPraise.setTextColor(getResources().getColor(R.color.blue));
							mNearty.setTextColor(getResources().getColor(R.color.dark_gray));
							loadNearStoreList(getBrandid(), mService, 1, mAreaCode, mLatitude, mLongitude, mZOrder, mStoreType,
									no_st_data_to);
						}
					} else {
						if (mKOrder != 1) {
							mKOrder = 1;
							mCondition.setText("口碑最好");
							mPraise.setTextColor(getResources().getColor(R.color.blue));
							mNearty.setTextColor(getResources().getColor(R.color.dark_gray));
							loadNearStoreList(getBrandid(), mService, 1, mAreaCode, mLatitude, mLongitude, mKOrder, mStoreType,
									no_st_data_to);
						}
					}
					mPopupWindow.dismiss();
					mPopupWindow = null;
				}
			});

			mNearty.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mStoreType == 5) {
						if (mZOrder != 0) {
							mPraise.setTextColor(getResources().getColor(R.color.dark_gray));
							mNearty.setTextColor(getResources().getColor(R.color.blue));
							mCondition.setText("离我最近");
							mZOrder = 0;
							loadNearStoreList(getBrandid(), mService, 1, mAreaCode, mLatitude, mLongitude, mZOrder, mStoreType,
									no_st_data_to);
						}
					} else {
						if (mKOrder != 0) {
							mPraise.setTextColor(getResources().getColor(R.color.dark_gray));
							mNearty.setTextColor(getResources().getColor(R.color.blue));
							mCondition.setText("离我最近");
							mKOrder = 0;
							loadNearStoreList(getBrandid(), mService, 1, mAreaCode, mLatitude, mLongitude, mKOrder, mStoreType,
									no_st_data_to);
						}
					}
					mPopupWindow.dismiss();
					mPopupWindow = null;
				}
			});
			// Back closes the popup; returning false still passes the key on.
			localView.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if ((keyCode == KeyEvent.KEYCODE_BACK) && (mPopupWindow != null) && (mPopupWindow.isShowing())) {
						mPopupWindow.dismiss();
						mPopupWindow = null;
					}
					return false;
				}
			});
			// Any touch on the popup's root view closes it; returning false lets the touch
			// continue to the tapped option.
			localView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mPopupWindow.dismiss();
					mPopupWindow = null;
					return false;
				}
			});
		}
	}

	private void showListView() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		// Only the empty-state text is set here; onSuccess decides whether it is visible.
		mEmptyView.setText(R.string.no_near_stores);
	}

	/**
	 * The retry layout replaces the list, loading and empty views; reload is its only way back.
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
		refresh();
	}

	@OnClick(R.id.tv_major)
	private void majorClick(View view) {
		// Switching to type 5 restores that type's sort label and tab styles and clears
		// no_st_data_to, then shows cached rows or requests page 1 when the cache is empty.
		if (mStoreType != 5) {// 大修
			// 0 表示离我最近，1表示口碑最好
			if (mZOrder == 1) {
				mCondition.setText("口碑最好");
			} else {
				mCondition.setText("离我最近");
			}
			mTvMajor.setTextColor(getResources().getColor(R.color.default_color));
			mTvMajor.setBackgroundResource(R.drawable.button_blue_left_radius_press_shape);
			mTvQuick.setTextColor(getResources().getColor(R.color.blue));
			mTvQuick.setBackgroundResource(R.drawable.button_blue_right_radius_release_shape);
			no_st_data_to = 0;
			mStoreType = 5;
			if (mZStoreList.size() > 0) {
				mStoreList.clear();
				mStoreList.addAll(mZStoreList);
				mAdapter.notifyDataSetChanged();
				mEmptyView.setVisibility(View.GONE);
			} else {
				String brandid = getBrandid();
				loadNearStoreList(brandid, mService, 1, mAreaCode, mLatitude, mLongitude, mZOrder, mStoreType, no_st_data_to);
			}
		}
	}

	@OnClick(R.id.tv_quick)
	private void quickClick(View view) {
		// Mirror of majorClick for type 2, using mKOrder and mKStoreList.
		if (mStoreType != 2) {// 快修
			if (mKOrder == 1) {
				mCondition.setText("口碑最好");
			} else {
				mCondition.setText("离我最近");
			}
			mTvMajor.setTextColor(getResources().getColor(R.color.blue));
			mTvMajor.setBackgroundResource(R.drawable.button_blue_left_radius_release_shape);
			mTvQuick.setTextColor(getResources().getColor(R.color.default_color));
			mTvQuick.setBackgroundResource(R.drawable.button_blue_right_radius_press_shape);
			no_st_data_to = 0;
			mStoreType = 2;
			if (mKStoreList.size() > 0) {
				mStoreList.clear();
				mStoreList.addAll(mKStoreList);
				mEmptyView.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
			} else {
				String brandid = getBrandid();
				loadNearStoreList(brandid, mService, 1, mAreaCode, mLatitude, mLongitude, mKOrder, mStoreType, no_st_data_to);
			}
		}
	}

	@OnClick(R.id.codition)
	private void condionclick(View view) {
		initPopWindow();
	}

	@Override
	public void onRefresh() {
		MyLocation location = GPS.getInstance().syncRequestLocation();
		if (location == null || location.getBdLoc() == null) {
			GPS.getInstance().requestLocation(new GPS.MyLocationListener() {

				@Override
				public void onReceiveLocation(MyLocation myLocation) {
					setLocation(myLocation.getBdLoc());
				}
			}, true);
		} else {
			setLocation(location.getBdLoc());
		}
	}

	@Override
	public void onLoadMore() {
		String brandid = getBrandid();
		int order_zx_fw = mStoreType == 5 ? mZOrder : mKOrder;
		int current_page = mStoreType == 5 ? mZCurrentPage : mKCurrentPage;
		loadNearStoreList(brandid, mService, current_page + 1, mAreaCode, mLatitude, mLongitude, order_zx_fw, mStoreType, no_st_data_to);
	}

	/**
	 * Page 1 of the current type with that type's sort order; called once the area code has been
	 * resolved.
	 */
	public void init() {
		String brandid = getBrandid();
		int order_zx_fw = mStoreType == 5 ? mZOrder : mKOrder;
		loadNearStoreList(brandid, mService, 1, mAreaCode, mLatitude, mLongitude, order_zx_fw, mStoreType, no_st_data_to);
	}

	/**
	 * Same location path as onRefresh, used by the retry button.
	 */
	private void refresh() {
		MyLocation location = GPS.getInstance().syncRequestLocation();
		if (location == null || location.getBdLoc() == null) {
			GPS.getInstance().requestLocation(new GPS.MyLocationListener() {

				@Override
				public void onReceiveLocation(MyLocation myLocation) {
					setLocation(myLocation.getBdLoc());
				}
			}, true);
		} else {
			setLocation(location.getBdLoc());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cache for the current type holds the same rows as mStoreList, so position 3 opens
		// the store at index 2.
		List<Stores> noUseList = mStoreType == 5 ? mZStoreList : mKStoreList;
		// position 0 is the list header
		if ((position > 0) && (position - 1 < noUseList.size())) {
			Intent intent = new Intent(this, StoreDetailActivity.class);
			intent.putExtra("key_store_id", noUseList.get(position - 1).getId());
			intent.putExtra("key_car", mCar);
			intent.putExtra("key_service", mService);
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
		// Analytics page tracking started here is ended in onPause.
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	private Drawable getMyDrawable(int drawableId) {
		Drawable drawable = getResources().getDrawable(drawableId);
		// Bounds are set to the drawable's minimum size, so it can be drawn where bounds are not
		// assigned automatically.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		return drawable;
	}
}
