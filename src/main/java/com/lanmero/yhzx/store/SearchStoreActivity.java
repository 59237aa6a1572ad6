/*
 * Searches for nearby stores matching the text typed in the search box and shows them in a paged,
 * pull-to-refresh list. A search takes the trimmed text and shows the loading view. It then gets a
 * location: a cached one if available, otherwise one delivered to a listener. The city name is
 * mapped to an area code from the local database, and page 1 is requested. The list's load-more
 * callback fetches later pages, and every response updates the shared mStoreList that the adapter
 * renders. A request sequence number lets only the newest request's callbacks touch the UI, and a
 * handler shows or hides the soft keyboard.
 */
package com.lanmero.yhzx.store;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.lanmero.api.BitmapUtils;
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
import com.lanmero.api.view.annotation.event.OnItemClick;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.db.DbHelper;
import com.lanmero.yhzx.db.model.City;
import com.lanmero.yhzx.gps.GPS;
import com.lanmero.yhzx.gps.MyLocation;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.NearStoreList;
import com.lanmero.yhzx.http.resp.Stores;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.utils.Tools;
import com.lanmero.yhzx.widget.LoadingView;
import com.lanmero.yhzx.widget.XListView;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@ContentView(R.layout.activity_search_store)
public class SearchStoreActivity extends BaseActivity implements
		XListView.IXListViewListener {
	@ViewInject(R.id.edit_search_text)
	private EditText mSearchEdit;
	@ViewInject(R.id.listView_store)
	private XListView mStoreListView;
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;
	@ViewInject(R.id.layout_loading)
	private LinearLayout mLayoutLoading;

	/**
	 * Backing list shared by reference with the adapter; responses clear it or append to it, then
	 * setupListView calls notifyDataSetChanged.
	 */
	private List<Stores> mStoreList = new ArrayList<Stores>();
	private StoreListAdapter mAdapter;
	/**
	 * Recomputed after each successful response from the store count versus the server's total; it
	 * decides whether pull-to-load is enabled.
	 */
	private boolean mHasMore = false;
	/**
	 * True while a request is in flight; load-more calls are dropped until a callback of the
	 * current request clears it.
	 */
	private boolean isLoading = false;
	/**
	 * Incremented for every request sent; each callback compares its captured copy with it and
	 * returns at once if a newer request has started.
	 */
	private int mRequestSeq = 0;
	private BitmapUtils mBitmapUtils;
	/**
	 * Page of the last successful response. It only changes on success, so after a failed
	 * load-more the same page is requested again.
	 */
	private int mCurrentPage = 1;
	private double mLatitude;
	private double mLongitude;
	/**
	 * City id from the local City table as text, or empty when the city is not found; it keeps its
	 * old value when the location has no city name.
	 */
	private String mAreaCode = "";
	/**
	 * Last submitted search text; searchAction refuses to resend identical text, and reloadClick
	 * clears it to get past that check.
	 */
	private String mSearchText; // 当前搜索值
	private static final String PAGE_NAME = SearchStoreActivity.class
			.getSimpleName();

	// 键盘显示 OR 隐藏
	public static final int SHOW_KEYBOARD = 1;
	public static final int DISMISS_KEYBORD = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);

		mBitmapUtils = new BitmapUtils(this, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
		mBitmapUtils.configDiskCacheEnabled(true);

		mAdapter = new StoreListAdapter(this, R.layout.store_list_item,
				this.mStoreList);
		mStoreListView.setAdapter(mAdapter);
		mStoreListView.setXListViewListener(SearchStoreActivity.this);

		// Posted 50 ms later, so the keyboard request runs after onCreate has returned.
		handler.sendEmptyMessageDelayed(SHOW_KEYBOARD, 50);
		mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Accepts the IME search action or a key event with code 84; returning true
				// consumes it, and anything else is left to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == 84)) {
					Logger.getLogger().d("search action");
					// 搜索操作
					handler.sendEmptyMessage(DISMISS_KEYBORD);
					searchAction();
					return true;
				}
				return false;
			}

		});
	}

	/**
	 * Saves the coordinates used by the request, normalises the city name, looks up the area code
	 * and always restarts at page 1.
	 */
	private void setNearStoreList(BDLocation location) {
		mLongitude = location.getLongitude();
		mLatitude = location.getLatitude();
		String cityName = location.getCity();
		// endsWith guarantees the last "市" is the final character, so exactly one trailing
		// character is cut: "XX市" becomes "XX", matching the names stored in City.
		if (!TextUtils.isEmpty(cityName) && cityName.endsWith("市")) {
			cityName = cityName.substring(0, cityName.lastIndexOf("市"));
		}
		// 根据城市信息获取地区编码
		if (!TextUtils.isEmpty(cityName)) {
			City city = findArea(cityName);
			if (city != null) {
				int id = city.getId();
				mAreaCode = id + "";
			} else {
				// An unknown city sends an empty area code instead of one left over from an
				// earlier location.
				mAreaCode = "";
			}
		}

		loadNearStoreList( 1);
	}

	// 查找数据库本地地区
	private City findArea(String name) {
		City city = null;
		try {
			// Opens a database handle for this single query; a DbException yields null, which
			// setNearStoreList handles like an unknown city.
			DbUtils db = DbUtils.create(DbHelper.getDaoConfig((this)));
			city = (City) db.findFirst(Selector.from(City.class).where("name",
					"=", name));
			db.close();
		} catch (DbException e) {
			e.printStackTrace();
		}

		return city;
	}

	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(PAGE_NAME);
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(PAGE_NAME);
		MobclickAgent.onPause(this);
	}

	// 搜素操作
	private void searchAction() {
		// Empty text and text equal to the last search each show a toast and send nothing; any
		// other text becomes the new search.
		String newSearchText = mSearchEdit.getText().toString().trim();
		if (TextUtils.isEmpty(newSearchText)) {
			ToastUtils.show(SearchStoreActivity.this,
					R.string.search_text_not_empty);
		} else if (!TextUtils.isEmpty(mSearchText)
				&& mSearchText.equals(newSearchText)) {
			ToastUtils.show(SearchStoreActivity.this,
					R.string.search_text_is_exists);
		} else {
			mSearchText = newSearchText;
			showLoading();
			// A cached location is used directly; otherwise the listener receives the location
			// later and runs the same setNearStoreList path.
			MyLocation location = GPS.getInstance()
					.syncRequestLocation();
			if (location != null && location.getBdLoc() != null) {
				setNearStoreList(location.getBdLoc());
			} else {
				GPS.getInstance().requestLocation(new GPS.MyLocationListener() {
					@Override
					public void onReceiveLocation(MyLocation location) {
						setNearStoreList(location.getBdLoc());
					}
				}, true);
			}
		}

	}
	

	/**
	 * While a request is in flight, further load more calls are dropped rather than queued; a page 1
	 * request supersedes the one in flight and its late callbacks are ignored. Page 1 replaces
	 * the list and later pages append to it; the request asks for 10 stores per page.
	 */
	private void loadNearStoreList(final int page) {
		if (!this.isLoading || page == 1) {
			this.isLoading = true;
			// Captured per request. Example: page 2 is in flight with seq 3 and a refresh sends
			// page 1 with seq 4; page 2's callbacks then see 3 != 4 and leave the list and
			// isLoading alone.
			final int seq = ++mRequestSeq;
			HttpUtils http = new HttpUtils();
			if (TextUtils.isEmpty(mAreaCode)) {
				mAreaCode = "";
			}
			http.send(HttpRequest.HttpMethod.GET, UrlUtils.getUrl(
					"getNearStores", "", 0, page, 10,
					mAreaCode, mLatitude, mLongitude, 0, mSearchText, 0, 0, 1),
					ParamUtils.getBaseRequestParams(),
					new RequestCallBack<String>() {
						@Override
                        public void onStart() {
                        }

                        @Override
                        public void onCancelled() {
                            if (seq != mRequestSeq) {
                                return;
                            }
                            // Only a page-1 problem swaps the list for the failure layout; on
                            // later pages the stores already shown stay visible.
                            if (page == 1) {
                                showLoadFailLayout();
                            }
                            isLoading = false;
                        }

						@Override
						public void onSuccess(
								ResponseInfo<String> responseInfo) {
							if (seq != mRequestSeq) {
								return;
							}
							Logger.getLogger().d(
									"getNearStores really data:"
											+ responseInfo.result);

                            if (Parser.isSuccess(responseInfo)) {
                                if (page == 1) {
                                    showListView();
                                }
                                NearStoreList storeList = Parser.toDataEntity(
                                        responseInfo, NearStoreList.class);
                                // Recorded even when the body parses to null, so the next
                                // load-more asks for the following page.
                                mCurrentPage = page;
                                if (page == 1) { // 代表刷新
                                    mStoreList.clear();
                                }

                                if (storeList != null) {
                                    mStoreList.addAll(storeList.getList());
                                }
                                // The empty view reflects the whole accumulated list, not just
                                // this page.
                                if (mStoreList.size() == 0) {
                                    mEmptyView.setVisibility(View.VISIBLE);
                                } else {
                                    mEmptyView.setVisibility(View.GONE);
                                }

                                // Example with total_num 25 and pages of 10: after page 2, 20 < 25
                                // keeps paging on; after page 3, 25 is not below 25, so
                                // pull-to-load is disabled. A null body also disables it.
                                if (storeList != null && mStoreList.size() < storeList.getTotal_num()) {
                                    mHasMore = true;
                                } else {
                                    mHasMore = false;
                                }
                                setupListView();
                            } else {
                                if (page == 1) {
                                    showLoadFailLayout();
                                }
                                // Server-reported failure: the stored list is kept, the server's
                                // message is shown, and both list indicators are stopped because
                                // setupListView is skipped.
                                RespEntity<String> resp = Parser.toRespEntity(
                                        responseInfo, String.class);
                                ToastUtils.show(SearchStoreActivity.this, resp.getMsg());
                                mStoreListView.stopRefresh();
                                mStoreListView.stopLoadMore();
                            }
                            // Cleared on both branches so the next load-more or refresh can start.
                            isLoading = false;
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if (seq != mRequestSeq) {
								return;
							}
							// Network failure: page 1 shows the failure layout, while later pages
							// keep the list and show an error dialog.
							mStoreListView.stopRefresh();
							mStoreListView.stopLoadMore();
                            if (page == 1) {
                                showLoadFailLayout();
                            } else {
                                showNetworkErrorDialog();
                            }
							Log.e("getNearStores", msg, error);
							isLoading = false;
						}
					});
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void setupListView() {
		// Redraws rows from the shared list, toggles pull-to-load, stamps the refresh time and
		// stops both indicators.
		mAdapter.notifyDataSetChanged();
		if (this.mHasMore) {
			this.mStoreListView.setPullLoadEnable(true);
		} else {
			this.mStoreListView.setPullLoadEnable(false);
		}

		// 刷新时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = sdf.format(new Date());
		this.mStoreListView.setRefreshTime(date);
		this.mStoreListView.stopRefresh();
		this.mStoreListView.stopLoadMore();
	}

	/**
	 * 加载动画
	 */
	private void showLoading() {
		// Hides the list, failure and empty views so only the spinner shows until a callback picks
		// the next state.
		mStoreListView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.VISIBLE);
		mLoadingView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
	}

    /**
     * Leaves the empty view alone; the success path sets it from the list size right after.
     */
    private void showListView() {
        mLoadFailLayout.setVisibility(View.GONE);
        mLayoutLoading.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mStoreListView.setVisibility(View.VISIBLE);
    }

    /**
     * 加载失败
     */
    private void showLoadFailLayout() {
        // Also hides the empty view so it never shows on top of the failure layout.
        mLayoutLoading.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mStoreListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mLoadFailLayout.setVisibility(View.VISIBLE);
    }

	/**
	 * 点击了取消
	 */
	@OnClick(R.id.tv_title_cancel)
	public void cancelClick(View view) {
		// The keyboard is hidden before finishing.
		handler.sendEmptyMessage(DISMISS_KEYBORD);
		this.finish();
	}

    /**
     * 点击了重新加载
     */
    @OnClick(R.id.layout_reload)
    public void reloadClick(View v) {
        // 清空当前搜索文字
        mSearchText = null;
        // With mSearchText null, the duplicate check passes, so the same text from the box is
        // searched again.
        searchAction();
    }

	@OnItemClick(R.id.listView_store)
	public void storeListOnItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Position 0 is ignored and other positions are shifted down by one to index mStoreList;
		// positions past its end are ignored.
		if (position > 0 && position - 1 < mStoreList.size()) {
			Intent intent = new Intent(this, StoreDetailActivity.class);
			intent.putExtra("key_store_id",
					mStoreList.get(position - 1).getId());
			startActivity(intent);
		}
	}

	// 消息处理器
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Showing makes the edit text focusable and focuses it; dismissing makes it
			// unfocusable, so it stays without focus until SHOW_KEYBOARD runs again.
			if (msg.what == SearchStoreActivity.SHOW_KEYBOARD) { // 显示键盘
				Tools.setInputShow(true, SearchStoreActivity.this, mSearchEdit);
				mSearchEdit.setFocusable(true);
				mSearchEdit.setFocusableInTouchMode(true);
				mSearchEdit.requestFocus();
			} else if (msg.what == SearchStoreActivity.DISMISS_KEYBORD) {
				Tools.setInputShow(false, SearchStoreActivity.this, mSearchEdit);

				mSearchEdit.setFocusable(false);
				mSearchEdit.setFocusableInTouchMode(false);
				mSearchEdit.clearFocus();
			}
		}
	};

	// 门店列表适配器
	class StoreListAdapter extends BaseAdapter {
		/**
		 * The same list instance as mStoreList, so the activity's changes appear after
		 * notifyDataSetChanged without passing a new list.
		 */
		private List<Stores> stores;
		private int resource;
		private LayoutInflater inflater;

		public StoreListAdapter(Context context, int resource,
				List<Stores> stores) {
			this.resource = resource;
			this.stores = stores;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return this.stores == null ? 0 : this.stores.size();
		}

		@Override
		public Object getItem(int position) {
			return this.stores.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Stores store = (Stores) getItem(position);
			if (convertView == null) {
				// Recycled rows are reused as they are, so every field below is set again,
				// including the empty distance, to avoid showing the previous store's values.
				convertView = inflater.inflate(this.resource, null);
			}

			TextView storeNameView = (TextView) convertView
					.findViewById(R.id.name);
			TextView addressView = (TextView) convertView
					.findViewById(R.id.address);
			TextView distanceView = (TextView) convertView
					.findViewById(R.id.distance);
			ImageView storeImgView = (ImageView) convertView
					.findViewById(R.id.store_image);
			RatingBar star = (RatingBar) convertView.findViewById(R.id.star);

			storeNameView.setText(store.getName());
			addressView.setText(store.getAddr());

			// Distance is divided by 1000 and printed with two decimals plus "km": 1234 shows
			// "1.23km". Zero clears the text.
			double distance = store.getDistance();
			if (distance != 0) {
				distanceView.setText(""
						+ String.format("%.2f", (double) distance / 1000) + "km");
			} else {
				// 复用的视图不保留上一门店的距离
				distanceView.setText("");
			}

			// 门店评分
			double grade = store.getGrade();
			// The grade is rounded to two decimals with US symbols so Double.valueOf can parse it
			// in any device locale, then halved for the rating bar: 8.756 → "8.76" → 4.38.
			DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
			String format = df.format(grade);
			star.setRating((float) (Double.valueOf(format) / 2));

			mBitmapUtils.display(storeImgView, store.getIcon());

			return convertView;
		}
	}

	@Override
	public void onRefresh() {
		// Same location-then-page-1 path as a search, but without text checks; it reuses the
		// current mSearchText.
		showLoading();
		MyLocation location = GPS.getInstance()
				.syncRequestLocation();
		if (location != null && location.getBdLoc() != null) {
			setNearStoreList(location.getBdLoc());
		} else {
			GPS.getInstance().requestLocation(new GPS.MyLocationListener() {
				@Override
				public void onReceiveLocation(MyLocation location) {
					setNearStoreList(location.getBdLoc());
				}
			}, true);
		}
	}

	@Override
	public void onLoadMore() {
		// Asks for the page after the last successful one; loadNearStoreList drops it while a
		// request is running.
		this.loadNearStoreList( mCurrentPage + 1);
	}
}
