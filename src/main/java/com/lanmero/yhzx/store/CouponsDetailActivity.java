/*
 * Shows one coupon's details and lets the signed-in user claim it. onCreate takes the coupon id
 * from an intent extra or, for a view intent, from the link's id query parameter. It then gets a
 * location, either at once or through a callback, and loadCouponsDetail fetches the coupon with
 * those coordinates. init fills the views and copies the counters that grab then updates in place
 * after each claim. Three show methods switch between the loading, detail and fail layouts, and
 * onScroll keeps a floating copy of the claim bar pinned at the top once the original scrolls
 * away.
 */
package com.lanmero.yhzx.store;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.lanmero.api.BitmapUtils;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.DbException;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.gps.GPS;
import com.lanmero.yhzx.gps.MyLocation;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.dl.DownloadManager;
import com.lanmero.yhzx.http.resp.Cars;
import com.lanmero.yhzx.http.resp.CashCoupon;
import com.lanmero.yhzx.http.resp.Stores;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.me.user.LoginActivity;
import com.lanmero.yhzx.preferential.GrabDealsActivity;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.CustomProgressDialog;
import com.lanmero.yhzx.widget.LayoutScrollView;
import com.lanmero.yhzx.widget.LoadingView;
import com.lanmero.yhzx.widget.SwipeRefreshLayout;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the scroll listener so the floating claim bar can follow the page, and the refresh
 * listener for pull-to-refresh.
 */
public class CouponsDetailActivity extends BaseActivity implements
		LayoutScrollView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * The annotated fields are filled from the layout by the ViewUtils.inject call in onCreate,
	 * and no view is used before that call.
	 */
	@ViewInject(R.id.scrollView)
	private LayoutScrollView mScrollView;
	@ViewInject(R.id.image)
	private ImageView mImage;
	@ViewInject(R.id.grab_layout)
	private RelativeLayout mGrabLayout;
	@ViewInject(R.id.store_layout)
	private LinearLayout mStoreLayout;
	/**
	 * Floating copy of the claim button; every text and enabled change made to mGrab in this class
	 * is made here too, so both buttons always agree.
	 */
	@ViewInject(R.id.top_grab)
	private Button mTopGrab;
	/**
	 * Container that onScroll moves by calling layout directly rather than through layout params.
	 */
	@ViewInject(R.id.top_grab_layout)
	private LinearLayout mTopGrabLayout;
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;
	@ViewInject(R.id.grab)
	private Button mGrab;
	@ViewInject(R.id.price)
	private TextView mPrice;
	@ViewInject(R.id.name)
	private TextView mName;
	@ViewInject(R.id.original_price)
	private TextView mOriginalPrice;
	@ViewInject(R.id.num)
	private TextView mNum;
	@ViewInject(R.id.tv_name)
	private TextView mTvName;
	@ViewInject(R.id.tv_address)
	private TextView mTvAddress;
	@ViewInject(R.id.tv_distance)
	private TextView mTvDistance;
	@ViewInject(R.id.tv_models)
	private TextView mTvModels;
	@ViewInject(R.id.tv_validity)
	private TextView mTvValidity;
	@ViewInject(R.id.tv_detail)
	private TextView mTvDetail;

	/* 顶部悬浮层 */
	@ViewInject(R.id.top_price)
	private TextView mTopPrice;
	@ViewInject(R.id.top_original_price)
	private TextView mTopOriginalPrice;

	/* 刷新动画 */
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;
	@ViewInject(R.id.layout_loading)
	private LinearLayout mLayoutLoading;

	/* 错误布局 */
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;

	/* 下拉刷新 */
	@ViewInject(R.id.swipe_refresh)
	private SwipeRefreshLayout swipeLayout;

	/* 优惠券详情 */
	private CashCoupon mDetail;
	/**
	 * Zero means no valid id; onCreate shows an error toast and finishes the screen in that case.
	 */
	private int mCouponsId;

	/* 剩余张数 */
	private int mLastNum;

	/* 已领取张数 */
	private int mUserReceiveNum;

	/* 领取限制 */
	private int mGetNumLimit;

	/**
	 * Loader for the header picture, using the same cache directory that the description image
	 * getter reads from.
	 */
	private BitmapUtils mBitmapUtils;

	/**
	 * Shown in onStart of a claim request and dismissed in each of that request's other callbacks.
	 */
	private ProgressDialog mPrgDialog;

	/* 经纬度信息 */
	private double mLongitude;
	/**
	 * Set by setLoadCouponsDetail and reused unchanged by pull-to-refresh, which does not ask for
	 * a new location.
	 */
	private double mLatitude;
    
	/**
	 * When true, a failed load sends the user to the deals list instead of showing the fail
	 * layout.
	 */
	private boolean isWeb = false;
	
	/**
	 * Page name reported to the analytics agent in onResume and onPause.
	 */
	private final String mPageName = "CouponsDetailActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupons_detail);
		// Must run before any injected view field is touched.
		ViewUtils.inject(this);

		showBackButton();
		setTitleText(R.string.coupons_detail);

		/* 从上个界面传来的ID */
		mCouponsId = getIntent().getIntExtra("key_coupon_id", 0);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.holo_red_light,
				android.R.color.holo_green_light,
				android.R.color.holo_blue_bright,
				android.R.color.holo_orange_light);
		// A view intent from a link replaces the extra's id with the link's id query parameter,
		// and a missing or non-numeric id ends the screen.
		Intent intent = getIntent();
		String action = intent.getAction();
		if (action != null && action.equals(Intent.ACTION_VIEW)) {
			Uri uri = intent.getData();
			if (uri != null) {
				String id = uri.getQueryParameter("id");
				if (TextUtils.isEmpty(id) || !TextUtils.isDigitsOnly(id)) {
					ToastUtils
							.show(this, getString(R.string.coupons_id_error));
					finish();
				} else {
					mCouponsId = Integer.valueOf(id);
				}
			}
		}

		// When the screen is opened from a notification, the related message is marked read on the
		// server; the coupon load does not wait for that request.
		boolean isNotifierRead = getIntent().getBooleanExtra(
				"key_notifier_read", false);
		if (isNotifierRead) {
			int messageId = getIntent().getIntExtra("key_message_id", 0);
			readMyMessage(messageId);
		}

		/* 第一次进行加载 */
		if (mCouponsId != 0) {
			/* 首先显示动画 */
			showLoading();
			/* 首次加载优惠券详情，直接accessNetwork */
			MyLocation location = GPS.getInstance().syncRequestLocation();

			// A cached location is used directly; otherwise the load waits for the listener, and
			// the loading view stays up until then.
			if (location != null && location.getBdLoc() != null) {
				setLoadCouponsDetail(location.getBdLoc());
			} else {

				GPS.getInstance().requestLocation(
						new GPS.MyLocationListener() {

							@Override
							public void onReceiveLocation(MyLocation myLocation) {
								setLoadCouponsDetail(myLocation.getBdLoc());
							}
						}, true);

			}

		} else {
			/* ID错误 */
			ToastUtils.show(this, getString(R.string.coupons_id_error));
			finish();
		}

		/* 对话框初始化 */
		mPrgDialog = new CustomProgressDialog(this);

		/* 图片初始化 */
		mBitmapUtils = new BitmapUtils(this, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.ad_default2);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.ad_default2);
		mBitmapUtils.configDiskCacheEnabled(true);

		/* 监听滚动条 */
		mScrollView.setOnScrollListener(this);
		// A layout pass can put the floating bar back at its layout position, so after every pass
		// onScroll places it again for the current scroll offset.
		findViewById(R.id.parent_layout).getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						onScroll(mScrollView.getScrollY());
						Logger.getLogger().d(mScrollView.getScrollY());
					}
				});
	}

	/**
	 * 标记为已读
	 * 
	 * @param messageId
	 */
	private void readMyMessage(int messageId) {
		// The response is only logged, and nothing in the UI depends on it.
		int uid = PreferenceUtils.getInt("key_user_id");
		ParamUtils params = new ParamUtils();
		params.addBizParam("uid", uid);
		params.addBizParam("mid", messageId);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("readMyMessage"),
				params.getRequestParams(), new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onCancelled() {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.e("readMyMessage", "success");
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Log.e("readMyMessage", msg, error);
					}
				});
	}

	/**
	 * 保存定位得到的经纬度并加载优惠券详情
	 */
	private void setLoadCouponsDetail(BDLocation location) {
		// The coordinates are stored before loading because loadCouponsDetail reads them from
		// these fields to build the URL.
		this.mLongitude = location.getLongitude();
		this.mLatitude = location.getLatitude();
		loadCouponsDetail(mCouponsId, true);
	}

	@OnClick(R.id.tell)
	public void tell(View v) {
		// Reads mDetail, which is assigned only after a successful load; every store whose id
		// matches the coupon's store id opens the dialer, and with no match nothing happens.
		List<Stores> stores = mDetail.getStores();
		if (stores != null) {
			for (int i = 0; i < stores.size(); i++) {
				Stores store = stores.get(i);
				if (mDetail.getStore_id() == store.getId()) {
					Uri uri = Uri.parse("tel:" + store.getTel());
					Intent intent = new Intent(Intent.ACTION_DIAL, uri);
					startActivity(intent);
				}
			}
		}
	}

	@OnClick(R.id.store_layout)
	public void jump2Store(View v) {
		Intent intent = new Intent(this, StoreDetailActivity.class);
		// Passes the source extra through unchanged, defaulting to 0.
		int storeId = mDetail.getStore_id();
		intent.putExtra("key_store_id", storeId);
		intent.putExtra("source", getIntent().getIntExtra("source", 0));
		startActivity(intent);
	}

	/**
	 * 加载优惠券详情
	 * 
	 * @param couponsId
	 */
	private void loadCouponsDetail(int couponsId, final boolean isShowFailView) {
		HttpUtils http = new HttpUtils();

		// An id of 0 is treated as not signed in (see grab) and is sent as it is.
		int id = PreferenceUtils.getInt("key_user_id");
		if (id == 0) {
			id = 0;
		}
		
		int source = getIntent().getIntExtra("source", 0);
		
		// The coupon id, latitude, longitude, user id and source go to the URL builder in that
		// order.
		String url = UrlUtils.getUrl("getStoreCoupon", couponsId, mLatitude,
				mLongitude, id,source);
		http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onCancelled() {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The refresh spinner is stopped on every outcome, whether or not the load
						// came from pull-to-refresh.
						swipeLayout.setRefreshing(false);
						Logger.getLogger().d(
								"getStoreCoupon really data:"
										+ responseInfo.result);
						// Hides the loading and fail layouts even when the server reports an
						// error, because the fail layout may be shown again just below.
						showDetailView();
						if (Parser.isSuccess(responseInfo)) {
							// mDetail must be assigned before init, because init reads the claim
							// counters from this field rather than from its parameter.
							mDetail = Parser.toDataEntity(responseInfo,
									CashCoupon.class);
							init(mDetail);
						} else if (isWeb){
							ToastUtils.show(CouponsDetailActivity.this,"你查看的代金券已过期，您可查看其它优惠");
							Intent intent = new Intent(
									CouponsDetailActivity.this,
									GrabDealsActivity.class);
							startActivity(intent);
							finish();
						}else {
							// Only the first load and the reload show the fail layout; on
							// pull-to-refresh the current content stays and only the message is
							// shown.
							if (isShowFailView)
								showLoadFailLayout();
							RespEntity<String> resp = Parser.toRespEntity(
									responseInfo, String.class);
							ToastUtils.show(CouponsDetailActivity.this,
									resp.getMsg());
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						swipeLayout.setRefreshing(false);
						if (isShowFailView)
							showLoadFailLayout();
						showNetworkErrorDialog();
						Log.e("getStoreCoupon", msg, error);
					}
				});
	}

	/**
	 * Fills every view from one coupon and resets the claim buttons from the server counters, so
	 * calling it after a refresh replaces any state left by earlier claims.
	 */
	void init(CashCoupon detail) {
		mBitmapUtils.display(mImage, detail.getHead_pic());

		/* 价格 */
		mPrice.setText("￥" + detail.getPrice());
		/* 悬浮层价格 */
		mTopPrice.setText("￥" + detail.getPrice());

		/* 原价 */
		double original_price = detail.getOriginal_price();
		// An original price of zero or less hides both original-price views.
		if (original_price > 0) {
			mOriginalPrice.setVisibility(View.VISIBLE);
			mTopOriginalPrice.setVisibility(View.VISIBLE);
			mOriginalPrice.setText("￥" + original_price);
			mTopOriginalPrice.setText("￥" + original_price);
		}else {
			mOriginalPrice.setVisibility(View.GONE);
			mTopOriginalPrice.setVisibility(View.GONE);
		}

		/* 剩余张数 */
		int publish_num = detail.getPublish_num();
		int get_num = detail.getGet_num();
		String num = null;
		// The remaining count is publish_num minus get_num, and above 100 the first wording is
		// used, otherwise the second; for example 500 published and 380 taken shows 120 with the
		// first wording, while 100 and 95 shows 5 with the second.
		if ((publish_num - get_num) > 100) {
			num = "还剩" + (publish_num - get_num) + "张";
		} else {
			num = "仅剩" + (publish_num - get_num) + "张";
		}

		/* 用户领取优惠劵次数 */
		final int get_num_limit = detail.getGet_num_limit();
		final int user_receive_num = detail.getUser_receive_num();
		// A limit of 0 means unlimited, so the buttons are enabled even when no coupons remain.
		if (get_num_limit == 0) {
			/* 如果为0时，无领取次数限制 */
			mGrab.setText(R.string.receive_free);
			mGrab.setEnabled(true);
			mTopGrab.setText(R.string.receive_free);
			mTopGrab.setEnabled(true);
		} else {
			/* 领取次数设置 */
			if ((publish_num - get_num) > 0) {
				if (publish_num >= get_num) {
					/* 如果用户领取的大于可领取时，则不可领取 否则可以领取*/
					if (user_receive_num >= get_num_limit) {
						mGrab.setText(R.string.received);
						mGrab.setEnabled(false);
						mTopGrab.setText(R.string.received);
						mTopGrab.setEnabled(false);
					} else {
						mGrab.setText(R.string.receive_free);
						mGrab.setEnabled(true);
						mTopGrab.setText(R.string.receive_free);
						mTopGrab.setEnabled(true);
					}

				}

			}
			else {
				mGrab.setText(R.string.finished_robbing);
				mGrab.setEnabled(false);
				mTopGrab.setText(R.string.finished_robbing);
				mTopGrab.setEnabled(false);
			}

		}

		mNum.setText(num);

		/* 门店信息 */
		int storeId = detail.getStore_id();
		// A store id of 0 hides the whole store block.
		if (storeId == 0) {
			mStoreLayout.setVisibility(View.GONE);
		} else {
			mStoreLayout.setVisibility(View.VISIBLE);

			List<Stores> stores = detail.getStores();
			if (stores != null) {
				for (int i = 0; i < stores.size(); i++) {
					Stores store = stores.get(i);
					// Each matching store writes to the same views, so the last match in the list
					// is what is shown.
					if (detail.getStore_id() == store.getId()) {
						mTvName.setText(store.getName());
						mTvAddress.setText(store.getAddr());

						double distance = store.getDistance();
						// Distance is in meters and shown in km with two decimals, so 2345 gives
						// 2.35km; zero or less leaves the distance view's visibility unchanged.
						if (distance > 0) {
							distance /= 1000;
							mTvDistance.setVisibility(View.VISIBLE);
							mTvDistance.setText(String.format("%.2f",
									distance) + "km");
						}
					}
				}
			} else {
				// Without a store list, the coupon's own store name and distance are used and the
				// address view is not touched.
				mTvName.setText(detail.getStore_name());
				
				double distance = detail.getDistance();
				if (distance > 0) {
					distance /= 1000;
					mTvDistance.setVisibility(View.VISIBLE);
					mTvDistance.setText(String.format("%.2f",
							distance) + "km");
				}
			}
		}

		/* 适用车型 */
		List<Cars> cars = detail.getCars();
		// Car names are joined with a separator; an empty result shows a fixed all-models text,
		// otherwise the last two characters are cut off before display.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < cars.size(); i++) {
			Cars car = cars.get(i);
			sb.append(car.getName());
			sb.append(" , ");
		}if (TextUtils.isEmpty(sb)){
			sb.append("所有车型");
			mTvModels.setText(sb);
		}
		else {
			String string = sb.toString();
			String value = string.substring(0,string.length()-2);
			mTvModels.setText(value);
		}
		/* 有效期 */
		mTvValidity.setText(detail.getStart_time() + "至" + detail.getEnd_time());

		/* 关于数值 */
		mLastNum = mDetail.getPublish_num() - mDetail.getGet_num();
		// These copies are what grab updates locally after a claim, without a reload.
		mUserReceiveNum = mDetail.getUser_receive_num();
		mGetNumLimit = mDetail.getGet_num_limit();

		/* 优惠券名称 */
		mName.setText(detail.getName());

		/* 详情区域 */
		String content = detail.getContent();
		// An empty description leaves the previous text in place.
		if (!TextUtils.isEmpty(content)) {
			mTvDetail.setText(Html.fromHtml(content, mImageGetter, null));
		}
	}

	@OnClick(R.id.grab)
	public void grab(View v) {
		// Both claim buttons run the same claim flow.
		grab();
	}

	@OnClick(R.id.top_grab)
	public void topGrab(View v) {
		grab();
	}

	private void grab() {
		// A user id of 0 opens the login screen instead of claiming, and the claim is not retried
		// after login.
		int id = PreferenceUtils.getInt("key_user_id");
		if (id == 0) {
			ToastUtils.show(this, getResources().getString(
					R.string.toast_not_login));
			Intent intent = new Intent(CouponsDetailActivity.this,
					LoginActivity.class);
			startActivity(intent);
		} else {
			ParamUtils params = new ParamUtils();
			params.addBizParam("uid", id);
			params.addBizParam("coupon_id", mCouponsId);
			params.addBizParam("source", getIntent().getIntExtra(
					"source", 0));
			params.setSecret(true);
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("receiveCoupon"),
					params.getRequestParams(), new RequestCallBack<String>() {

						@Override
						public void onStart() {
							mPrgDialog.setMessage(getText(R.string.receiveing));
							mPrgDialog.show();
						}

						@Override
						public void onCancelled() {
							if (mPrgDialog.isShowing()) {
								mPrgDialog.dismiss();
							}
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {

							if (mPrgDialog.isShowing()) {
								mPrgDialog.dismiss();
							}

							RespEntity<String> resp = Parser.toRespEntity(
									responseInfo, String.class);

							// Code 0 means success; any other code only shows the server message
							// and leaves the counters alone.
							if (resp.getCode() == 0) {
								ToastUtils.show(CouponsDetailActivity.this,
										getString(R.string.coupons_success));
								PreferenceUtils.put("key_is_coupons",
										true);
								// The counters are updated locally instead of reloading, so 3 left
								// and 0 received become 2 left and 1 received.
								mLastNum = mLastNum - 1;
								mUserReceiveNum = mUserReceiveNum + 1;
								// When the last coupon is taken, both buttons are disabled with
								// the received text.
								if (mLastNum == 0) {
									mGrab.setText(R.string.received);
									mGrab.setEnabled(false);
									mTopGrab.setText(R.string.received);
									mTopGrab.setEnabled(false);

									String str = String.format(
											getString(R.string.number_of_remaining),
											mLastNum);
									mNum.setText(str);

								} else {
									String str = String.format(
											getString(R.string.number_of_remaining),
											mLastNum);
									mNum.setText(str);
								}

								// With a limit of 2, the second successful claim brings the count
								// to 2 and disables both buttons.
								if (mGetNumLimit != 0) {

									/* 达到领取上限后不可再领取 */
									if (mUserReceiveNum >= mGetNumLimit) {
										mGrab.setText(R.string.received);
										mGrab.setEnabled(false);
										mTopGrab.setText(R.string.received);
										mTopGrab.setEnabled(false);
									}

								}

							} else {
								ToastUtils.show(CouponsDetailActivity.this,
										resp.getMsg());
							}

						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if (mPrgDialog.isShowing()) {
								mPrgDialog.dismiss();
							}
							showNetworkErrorDialog();
						}
					});
		}

	}

	/**
	 * Repeats the first load from onCreate: shows the loading view, then loads with a cached
	 * location or waits for a new one.
	 */
	@OnClick(R.id.layout_reload)
	public void reload(View v) {
		/* 首先显示动画 */
		showLoading();
		/* 首次加载优惠券详情，直接accessNetwork */
		MyLocation location = GPS.getInstance().syncRequestLocation();

		if (location != null && location.getBdLoc() != null) {
			setLoadCouponsDetail(location.getBdLoc());
		} else {

			GPS.getInstance().requestLocation(
					new GPS.MyLocationListener() {

						@Override
						public void onReceiveLocation(MyLocation myLocation) {
							setLoadCouponsDetail(myLocation.getBdLoc());
						}
					}, true);

		}
	}

	/* 显示刷新 */
	private void showLoading() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.VISIBLE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}

	/* 显示界面 */
	private void showDetailView() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		// Only changes the empty view's text and leaves its visibility as it was.
		mEmptyView.setText(R.string.no_near_stores);
	}

	/* 显示错误 */
	private void showLoadFailLayout() {
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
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
		MobclickAgent.onPageEnd(mPageName); // 保证 onPageEnd 在onPause 之前调用,因为
											// onPause 中会保存信息
		MobclickAgent.onPause(this);
	}

	@Override
	public void onScroll(int scrollY) {
		// With the claim bar 600 px from the top, scrolling to 200 keeps the floating bar at 600
		// over the original; scrolling to 800 places it at 800, the top edge of the visible area,
		// so it sticks there.
		int mGrabLayout2ParentTop = Math.max(scrollY, mGrabLayout.getTop());
		mTopGrabLayout.layout(0, mGrabLayout2ParentTop,
				mTopGrabLayout.getWidth(), mGrabLayout2ParentTop
						+ mTopGrabLayout.getHeight());
	}

	@Override
	public void onRefresh() {
		// Reuses the stored coordinates and passes false, so a failed refresh keeps the current
		// content on screen.
		loadCouponsDetail(mCouponsId, false);
	}

	/**
	 * Each image is looked up in the cache directory by the last path segment of its source, so
	 * ".../img/b.png" maps to IMG_CACHE_PATH + "b.png". Two sources with the same file name share
	 * one cache file. A cached, decodable file is returned at its own size. Otherwise a download
	 * starts and null is returned, and when the download finishes the content is rendered again,
	 * which calls this getter a second time and finds the file. A cached file that cannot be
	 * decoded is downloaded again once per source.
	 */
	final Html.ImageGetter mImageGetter = new Html.ImageGetter() {

		// Holds the sources already downloaded again; add returns false for a repeat, which stops
		// an undecodable file from being fetched on every render.
		private final Set<String> mRedownloaded = new HashSet<String>();

		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			// If the source has no slash, lastIndexOf returns -1 and the whole source becomes the
			// file name.
			String imageName = source
					.substring(source.lastIndexOf("/") + 1, source.length());
			String fileString = Constants.IMG_CACHE_PATH + imageName;
			Log.i("DEBUG", "" + fileString);
			Log.i("DEBUG", "" + source);
			File file = new File(fileString);
			if (file.exists()) {
				Log.i("DEBUG", fileString + "  eixts");
				drawable = Drawable.createFromPath(fileString);
				if (drawable != null) {
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
				} else if (mRedownloaded.add(source)) {
					// The file exists but could not be decoded, so it is downloaded again to the
					// same path, once per source.
					Log.i("DEBUG", fileString + " Do not eixts");

					DownloadManager manager = new DownloadManager(
							CouponsDetailActivity.this);
					String target = Constants.IMG_CACHE_PATH + imageName;
					try {
						manager.addNewDownload(source, target, imageName,
								false, false, new RequestCallBack<File>() {

									@Override
									public void onSuccess(
											ResponseInfo<File> responseInfo) {
										// Renders the whole description again, so each image tag
										// passes through this getter once more and now finds the
										// downloaded file.
										mTvDetail
												.setText(Html
														.fromHtml(
																mDetail.getContent(),
																mImageGetter,
																null));
									}

									@Override
									public void onFailure(HttpException error,
											String msg) {

									}
								});
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			} else {
				// A missing file starts a new download each time it is requested while still
				// absent; only the undecodable case is limited by mRedownloaded.
				Log.i("DEBUG", fileString + " Do not eixts");
				DownloadManager manager = new DownloadManager(
						CouponsDetailActivity.this);
				String target = Constants.IMG_CACHE_PATH + imageName;
				try {
					manager.addNewDownload(source, target, imageName, false,
							false, new RequestCallBack<File>() {

								@Override
								public void onSuccess(
										ResponseInfo<File> responseInfo) {
									mTvDetail.setText(Html.fromHtml(
											mDetail.getContent(), mImageGetter,
											null));
								}

								@Override
								public void onFailure(HttpException error,
										String msg) {

								}
							});
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
			// Null when the file was missing or could not be decoded; the image appears on the
			// render that follows the download.
			return drawable;
		}
	};

}
