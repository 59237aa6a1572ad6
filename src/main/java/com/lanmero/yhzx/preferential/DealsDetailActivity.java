/*
 * Shows one cash coupon's details. The coupon id comes from an intent extra or from the "id" query
 * parameter of a VIEW link; the code then gets a location, cached or requested, and fetches the
 * coupon with latitude, longitude, user id and source before init fills the views. The parsed
 * coupon is kept in mDetail, which sharing, dialing, store navigation, grabbing and the HTML image
 * getter all read, so those actions depend on a successful load. A successful grab updates the
 * remaining and per-user counts locally instead of reloading. Scroll and layout listeners keep a
 * top copy of the grab bar pinned once the in-page bar scrolls out of view.
 */
package com.lanmero.yhzx.preferential;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.navisdk.util.common.NetworkUtils;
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
import com.lanmero.yhzx.me.MyVouchersListActivity;
import com.lanmero.yhzx.me.user.LoginActivity;
import com.lanmero.yhzx.store.StoreDetailActivity;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.utils.ShareUtils;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.CustomProgressDialog;
import com.lanmero.yhzx.widget.LayoutScrollView;
import com.lanmero.yhzx.widget.LoadingView;
import com.lanmero.yhzx.widget.SwipeRefreshLayout;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressLint("DefaultLocale")
public class DealsDetailActivity extends BaseActivity implements LayoutScrollView.OnScrollListener,
		SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Page name passed to the analytics page start and end calls in onResume and onPause.
	 */
	private final String mPageName = "DealsDetailActivity";

	private ProgressDialog mPrgDialog;
	/**
	 * Coupon to load; 0 means no usable id, which makes onCreate toast and finish.
	 */
	private int mCouponsId;
	/**
	 * Coordinates sent with every detail request; setDealsDetail sets them before loads from
	 * onCreate and reload, while pull-to-refresh reuses the last values.
	 */
	private double mLongitude;
	private double mLatitude;
	private BitmapUtils mBitmapUtils;
	/**
	 * Last successfully parsed coupon, null until the first successful load; share and grab do
	 * nothing while it is null.
	 */
	private CashCoupon mDetail;

	@ViewInject(R.id.layout_loading)
	private LinearLayout mLayoutLoading;

	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;

	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;

	@ViewInject(R.id.image)
	private ImageView mImage;

	@ViewInject(R.id.name)
	private TextView mName;

	@ViewInject(R.id.price)
	private TextView mPrice;

	@ViewInject(R.id.top_price)
	private TextView mTopPrice;

	@ViewInject(R.id.original_price)
	private TextView mOriginalPrice;

	@ViewInject(R.id.top_original_price)
	private TextView mTopOriginalPrice;

	@ViewInject(R.id.num)
	private TextView mNum;

	@ViewInject(R.id.end_time)
	private TextView mEndTime;

	@ViewInject(R.id.store_layout)
	private LinearLayout mStoreLayout;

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

	@ViewInject(R.id.grab)
	private Button mGrab;

	@ViewInject(R.id.top_grab)
	private Button mTopGrab;

	@ViewInject(R.id.top_robed)
	private Button mTopRobed;

	@ViewInject(R.id.robed)
	private Button mRobed;

	@ViewInject(R.id.imgBtn_title_right)
	private ImageButton mShareImgButton;

	@ViewInject(R.id.scrollView)
	private LayoutScrollView mScrollView;

	@ViewInject(R.id.top_grab_layout)
	private LinearLayout mTopGrabLayout;

	@ViewInject(R.id.grab_layout)
	private RelativeLayout mGrabLayout;

	@ViewInject(R.id.swipe_refresh)
	private SwipeRefreshLayout swipeLayout;

	@ViewInject(R.id.blank_layout1)
	private LinearLayout mBlankLayout1;

	/**
	 * Local copies set in init: remaining count (publish_num minus get_num), the user's received
	 * count and the per-user limit; grab adjusts the first two after each success so the buttons
	 * update without a reload.
	 */
	private int mLastNum;
	private int mUserReceiveNum;
	private int mGetNumLimit;
	/**
	 * Set when the activity was opened by a VIEW link; a failed detail response then redirects to
	 * GrabDealsActivity instead of showing the fail layout.
	 */
	private boolean isWeb = false;
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deals_detail);
		ViewUtils.inject(this);
		super.showBackButton();
		super.setTitleText(R.string.detail);
		// Defaults to 0; a VIEW link below may replace it.
		mCouponsId = getIntent().getIntExtra("key_coupon_id", 0);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.holo_red_light,
				android.R.color.holo_green_light,
				android.R.color.holo_blue_bright,
				android.R.color.holo_orange_light);

		Intent intent = getIntent();
		// 判断跳转来源
		String action = intent.getAction();
		if (action != null && action.equals(Intent.ACTION_VIEW)) {
			// 从web页面跳转
			isWeb = true;
			// 处理网页跳转过来这个页面的情况
			Uri uri = intent.getData();
			// With no data URI the id from the extra is kept.
			if (uri != null) {
				String id = uri.getQueryParameter("id");

				// Only a non-empty, all-digit id is accepted: "id=42" loads coupon 42, while
				// "id=4a" or a missing id shows an error toast and closes the page.
				if (!TextUtils.isEmpty(id) && TextUtils.isDigitsOnly(id)) {
					mCouponsId = Integer.valueOf(id);
				} else {
					ToastUtils.show(this,
							getString(R.string.coupons_id_error));
					finish();
					// Returning here skips all view, dialog and loading setup for the closed page.
					return;
				}
			}
		}
		mPrgDialog = new CustomProgressDialog(this);
		// 1.创建BitmapUtils
		mBitmapUtils = new BitmapUtils(this, Constants.IMG_CACHE_PATH);
		// 2.可以设置默认的图片
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_index);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_index);
		mBitmapUtils.configDiskCacheEnabled(true);
		mShareImgButton.setImageResource(R.drawable.voucher_icon);
		mShareImgButton.setVisibility(View.VISIBLE);
		mScrollView.setOnScrollListener(this);
		// Runs onScroll after every layout pass, because a layout pass resets the pinned bar's
		// position and the in-page bar's top can move once content loads.
		findViewById(R.id.parent_layout).getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						onScroll(mScrollView.getScrollY());
						Logger.getLogger().d(mScrollView.getScrollY());
					}
				});
		// When opened from a notification, the message is marked read on the server; the page does
		// not wait for or react to the result.
		boolean isNotifierRead = getIntent().getBooleanExtra(
				"key_notifier_read", false);
		if (isNotifierRead) {
			int messageId = getIntent().getIntExtra("key_message_id", 0);
			readMyMessage(messageId);
		}

		if (mCouponsId != 0) {
			showLoading();
			// A cached location is used at once when available; otherwise an asynchronous request
			// calls setDealsDetail when a fix arrives, leaving the loading view up until then.
			MyLocation bdLoc = GPS.getInstance().syncRequestLocation();
			if (bdLoc != null && bdLoc.getBdLoc() != null) {
				setDealsDetail(bdLoc.getBdLoc());
			} else {
				GPS.getInstance().requestLocation(new GPS.MyLocationListener() {
					@Override
					public void onReceiveLocation(MyLocation location) {
						setDealsDetail(location.getBdLoc());
					}
				}, true);
			}
		} else {
			ToastUtils.show(this, getString(R.string.deals_id_error));
			// Reached when the extra is missing and no link supplied an id; by then the message
			// may already have been marked read.
			finish();
		}
	}

	/**
	 * Posts the stored user id and the message id; success and failure are only logged.
	 */
	private void readMyMessage(int messageId) {
		int uid = PreferenceUtils.getInt("key_user_id");
		ParamUtils mParamUtils;
		mParamUtils = new ParamUtils();
		mParamUtils.addBizParam("uid", uid);
		mParamUtils.addBizParam("mid", messageId);
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("readMyMessage"),
				mParamUtils.getRequestParams(), new RequestCallBack<String>() {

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
	 * Records the coordinates and then does a full load that shows the fail layout on error.
	 */
	private void setDealsDetail(BDLocation location) {
		mLongitude = location.getLongitude();
		mLatitude = location.getLatitude();
		loadDealsDetail(mCouponsId, true);
	}

	@OnClick(R.id.imgBtn_title_right)
	public void share(View v) {
		// Nothing is shared without a network connection or before the coupon has loaded.
		UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
		if (!NetworkUtils.isNetworkAvailable(this)) {
			ToastUtils.show(this, R.string.network_not_conn);
		} else if (mDetail != null) {
			ShareUtils mShareUtils = ShareUtils.getInstance();
			// The same share link, built from the coupon id and 0, is used for every target; the
			// general share text has the form "#name#link".
			mShareUtils.setWeixinMsg(mDetail.getSummary(),
					mDetail.getName(),
					UrlUtils.getOtherUrl("getGrabSharedetail", mDetail.getId(),
							0), mDetail.getHead_pic());
			mShareUtils.setCircleMsg(mDetail.getSummary(),
					mDetail.getName(),
					UrlUtils.getOtherUrl("getGrabSharedetail", mDetail.getId(),
							0), mDetail.getHead_pic());
			mShareUtils.setShareMsg(
					mController,
					this,
					"#"
							+ mDetail.getName()
							+ "#"
							+ UrlUtils.getOtherUrl("getGrabSharedetail",
									mDetail.getId(), 0), "",
					UrlUtils.getOtherUrl("getGrabSharedetail", mDetail.getId(),
							0), mDetail.getHead_pic());
			mShareUtils.openShare(mController, this);
		}
	}

	/**
	 * Opens the dialer, without placing a call, for the stores entry whose id equals the coupon's
	 * store_id; each matching entry starts its own dialer intent.
	 */
	@OnClick(R.id.tell)
	public void tell(View v) {
		List<Stores> stores = mDetail.getStores();
		if (stores != null) {
			for (int j = 0; j < stores.size(); j++) {
				Stores store = stores.get(j);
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
		int storeId = mDetail.getStore_id();
		intent.putExtra("key_store_id", storeId);
		intent.putExtra("source",
				getIntent().getIntExtra("source", 0));
		startActivity(intent);
	}

	/**
	 * isShowFailView is true for the first load and for reload, so errors replace the page with
	 * the fail layout; pull-to-refresh passes false so the content already shown stays visible.
	 */
	private void loadDealsDetail(int couponId, final boolean isShowFailView) {
		HttpUtils http = new HttpUtils();
		int id = PreferenceUtils.getInt("key_user_id");
		if (id == 0) {
			id = 0;
		}
		int source = getIntent().getIntExtra("source", 0);
		// The request URL carries the coupon id, latitude, longitude, stored user id and the
		// "source" extra.
		String url = UrlUtils.getUrl("getStoreCoupon", couponId, mLatitude,
				mLongitude, id, source);
		http.send(HttpRequest.HttpMethod.GET, url,
				ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
					}

					@Override
					public void onCancelled() {
						// Cancellation shows the fail layout whatever isShowFailView says.
						showLoadFailLayout();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Stops the pull-to-refresh spinner on any response, success or not.
						swipeLayout.setRefreshing(false);
						Logger.getLogger().d(
								"getStoreCoupon really data:" + responseInfo.result);

						// On success the detail view is shown, the body is parsed into mDetail and
						// init fills every view from it.
						if (Parser.isSuccess(responseInfo)) {
							showDetailView();
							mDetail = Parser.toDataEntity(responseInfo,
									CashCoupon.class);
							init(mDetail);
						} else {
							// For a link-opened page, an unsuccessful response shows an
							// expired-coupon toast, opens the deals list and closes this page.
							if (isWeb) {
								ToastUtils
										.show(DealsDetailActivity.this,
												"你查看的代金券已过期，您可查看其它优惠");
								Intent intent = new Intent(
										DealsDetailActivity.this,
										GrabDealsActivity.class);
								startActivity(intent);
								finish();
							} else {
								if (isShowFailView) {
									showLoadFailLayout();
								}
								// Otherwise the server's message is shown as a toast.
								RespEntity<String> resp = Parser.toRespEntity(
										responseInfo, String.class);
								ToastUtils
										.show(DealsDetailActivity.this, resp.getMsg());
							}

						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						swipeLayout.setRefreshing(false);
						if (isShowFailView) {
							showLoadFailLayout();
						}
						// Network failures always show the error dialog, and the fail layout only
						// when isShowFailView is true.
						showNetworkErrorDialog();
						Log.e("getStoreCoupon", msg, error);
					}

				});

	}

	/**
	 * Parses both strings as "yyyy-MM-dd HH:mm:ss" and returns time minus currentTime in
	 * milliseconds; an end one hour after the current time gives 3600000. Any parse error or null
	 * returns 0, which init treats as already ended.
	 */
	@SuppressLint("SimpleDateFormat")
	private long getEndTimeDifference(String time, String currentTime) {
		long endTimeDifference = 0;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date currDate;
		Date introduceTime;
		try {
			currDate = df.parse(currentTime);
			introduceTime = df.parse(time);
			endTimeDifference = introduceTime.getTime() - currDate.getTime();
		} catch (Exception e) {
		}
		return endTimeDifference;
	}

	/**
	 * Same calculation for the start time; a positive result means the start is still in the
	 * future. A parse error gives 0, which init treats as started.
	 */
	@SuppressLint("SimpleDateFormat")
	private long getStartTimeDifference(String time, String currentTime) {
		long startTimeDifference = 0;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date currDate;
		Date introduceTime;
		try {
			currDate = df.parse(currentTime);
			introduceTime = df.parse(time);
			startTimeDifference = introduceTime.getTime() - currDate.getTime();
		} catch (Exception e) {
		}
		return startTimeDifference;
	}

	/**
	 * Fills both price bars, the stock label, the button state, the store section, the car models,
	 * the validity, the name and the HTML content from one coupon, then caches the counters that
	 * grab updates.
	 */
	void init(CashCoupon cashCoupon) {
		mBitmapUtils.display(mImage, cashCoupon.getHead_pic());

		// Both the page and the pinned top bar show the same price with a yuan sign.
		mPrice.setText("￥" + cashCoupon.getPrice());
		mTopPrice.setText("￥" + cashCoupon.getPrice());
		double originalPrice = cashCoupon.getOriginal_price();
		// The original price is shown struck through in both bars only when it is positive;
		// otherwise both views are hidden.
		if (originalPrice > 0) {
			mOriginalPrice.setVisibility(View.VISIBLE);
			mTopOriginalPrice.setVisibility(View.VISIBLE);
			mOriginalPrice.setText("￥" + originalPrice);
			mTopOriginalPrice.setText("￥" + originalPrice);
			mOriginalPrice.getPaint().setFlags(
					mOriginalPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			mTopOriginalPrice.getPaint().setFlags(
					mTopOriginalPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			mOriginalPrice.setVisibility(View.GONE);
			mTopOriginalPrice.setVisibility(View.GONE);
		}

		String num = "";
		// 发行总量
		int totalNum = cashCoupon.getPublish_num();
		// 已领数量
		int numberGot = cashCoupon.getGet_num();
		// Sold out when get_num has reached publish_num: both grab buttons are disabled and the
		// time and per-user checks are skipped.
		if (totalNum <= numberGot) {
			num = "已抢完";
			mGrab.setText(R.string.finished_robbing);
			mGrab.setEnabled(false);
			mTopGrab.setText(R.string.finished_robbing);
			mTopGrab.setEnabled(false);
		} else {
			// More than 100 left uses one wording and 100 or fewer another: 150 published with 30
			// taken gives the first label with 120, while 100 published with 5 taken gives the
			// second label with 95.
			if (totalNum - numberGot > 100) {
				num = "还剩" + (totalNum - numberGot) + "张";
			} else {
				num = "仅剩" + (totalNum - numberGot) + "张";
			}
			// Both gaps are measured against the server's current_time, not the device clock.
			long startTimeDifference = getStartTimeDifference(
					cashCoupon.getGain_start_time(),
					cashCoupon.getCurrent_time());
			long endTimeDifference = getEndTimeDifference(
					cashCoupon.getGain_end_time(), cashCoupon.getCurrent_time());

			// A start still in the future disables grabbing as not started; otherwise an end at or
			// before now, or an unparseable end, disables it as ended.
			if (startTimeDifference > 0) {
				mGrab.setText(R.string.activity_not_start);
				mGrab.setEnabled(false);
				mTopGrab.setText(R.string.activity_not_start);
				mTopGrab.setEnabled(false);
			} else if (endTimeDifference <= 0) {
				mGrab.setText(R.string.activity_end);
				mGrab.setEnabled(false);
				mTopGrab.setText(R.string.activity_end);
				mTopGrab.setEnabled(false);
			} else {
				// 用户已领数量
				int userReceiveNum = cashCoupon.getUser_receive_num();
				int getNumberLimit = cashCoupon.getGet_num_limit();
				// A per-user limit of 0 means no limit, so grabbing is enabled.
				if (getNumberLimit == 0) {
					mGrab.setText(R.string.free_to_rob);
					mGrab.setEnabled(true);
					mTopGrab.setText(R.string.free_to_rob);
					mTopGrab.setEnabled(true);
				} else if (totalNum == numberGot) {
					mGrab.setText(R.string.rob_end);
					mGrab.setEnabled(false);
					mTopGrab.setText(R.string.rob_end);
					mTopGrab.setEnabled(false);
				} else if (totalNum >= numberGot) {
					// Once the user holds the limit, the grab buttons are replaced by the "robed"
					// buttons, which open the user's voucher list.
					if (userReceiveNum >= getNumberLimit) {
						mRobed.setVisibility(View.VISIBLE);
						mRobed.setText(R.string.robed);
						mGrab.setVisibility(View.GONE);
						
						mTopRobed.setVisibility(View.VISIBLE);
						mTopRobed.setText(R.string.robed);
						mTopGrab.setVisibility(View.GONE);
					} else {
						mGrab.setText(R.string.free_to_rob);
						mGrab.setEnabled(true);
						
						mTopGrab.setText(R.string.free_to_rob);
						mTopGrab.setEnabled(true);
					}

				}

			}
		}
		mNum.setText(num);
		mEndTime.setText(cashCoupon.getGain_end_time() + "结束");

		int storeId = cashCoupon.getStore_id();
		// A store_id of 0 hides the store section and its spacer.
		if (storeId == 0) {
			mStoreLayout.setVisibility(View.GONE);
			mBlankLayout1.setVisibility(View.GONE);
		} else {
			mStoreLayout.setVisibility(View.VISIBLE);
			mBlankLayout1.setVisibility(View.VISIBLE);

			List<Stores> stores = cashCoupon.getStores();
			// Finds the stores entry matching store_id; distance is in metres and is shown in km
			// with two decimals, so 1234 becomes "1.23km". A distance of 0 or less leaves the
			// distance view unchanged.
			if (stores != null) {
				for (int j = 0; j < stores.size(); j++) {
					Stores store = stores.get(j);
					if (cashCoupon.getStore_id() == store.getId()) {
						mTvName.setText(store.getName());
						mTvAddress.setText(store.getAddr());
						double distance = store.getDistance();
						if (distance > 0) {
							// 1千米=1000米
							distance /= 1000;
							mTvDistance.setVisibility(View.VISIBLE);
							mTvDistance.setText(String.format("%.2f",
									distance)
									+ "km");
						}

					}
				}
			} else {
				// Without a stores list, the store name and distance come from the coupon itself.
				mTvName.setText(cashCoupon.getStore_name());
				double distance = cashCoupon.getDistance();
				if (distance > 0) {
					// 1千米=1000米
					distance /= 1000;
					mTvDistance.setVisibility(View.VISIBLE);
					mTvDistance.setText(String.format("%.2f", distance) + "km");
				}
			}

		}

		List<Cars> cars = cashCoupon.getCars();
		StringBuffer carsType = new StringBuffer();
		// Each car name is followed by " , ", so cars A and B give "A , B , "; dropping the last
		// two characters below gives "A , B ".
		for (int i = 0; i < cars.size(); i++) {
			Cars car = cars.get(i);
			carsType.append(car.getName());
			carsType.append(" , ");
		}
		// No cars means the coupon applies to all models.
		if (TextUtils.isEmpty(carsType)) {
			carsType.append("所有车型");
			mTvModels.setText(carsType);
		} else {
			String temp = carsType.toString();
			String value = temp.substring(0, temp.length() - 2);
			mTvModels.setText(value);
		}

		mTvValidity.setText(cashCoupon.getStart_time() + "至"
				+ cashCoupon.getEnd_time());

		// Reads from mDetail, which is the same object as cashCoupon when init is called from the
		// load callback.
		mLastNum = mDetail.getPublish_num() - mDetail.getGet_num();

		mUserReceiveNum = mDetail.getUser_receive_num();
		mGetNumLimit = mDetail.getGet_num_limit();

		mName.setText(cashCoupon.getName());
		String content = cashCoupon.getContent();
		// Content is rendered as HTML with mImageGetter for images; empty content leaves the
		// previous text in place.
		if (!TextUtils.isEmpty(content)) {
			mTvDetail.setText(Html.fromHtml(content, mImageGetter, null));
		}

	}

	// 用于设置Html的HtmlTextView的图片
	final Html.ImageGetter mImageGetter = new Html.ImageGetter() {

		// Sources already downloaded again after their cached file failed to decode; add returns
		// false for a repeat, so each such source is fetched again at most once per activity
		// instance.
		private final Set<String> mRedownloaded = new HashSet<String>();

		// Maps a source to a cache file named by its last path segment, so ".../a/b.png" maps to
		// IMG_CACHE_PATH plus "b.png", and two sources ending in the same file name share one
		// file. It returns null until the file is cached and decodable.
		@Override
		public Drawable getDrawable(String source) {

			Drawable drawable = null;
			String imageName = source.substring(source.lastIndexOf("/") + 1,
					source.length());
			String fileString = Constants.IMG_CACHE_PATH
					+ imageName;
			Log.i("DEBUG", "" + fileString);
			Log.i("DEBUG", "" + source);
			// 先检查本地是否有图，有的话直接设置。没有的话先下载，没有下载完之前先设置htmlText。
			File file = new File(fileString);
			if (file.exists()) {// 如果本地已经缓存了图片则直接读取
				Log.i("DEBUG", "" + fileString + "  eixts");
				drawable = Drawable.createFromPath(fileString);
				if (drawable != null) {
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
				} else if (mRedownloaded.add(source)) {
					// The file exists but could not be decoded, so it is downloaded again to the
					// same path, once per source.
					Log.i("DEBUG", "" + fileString + " Do not eixts");
					DownloadManager mDownloadManager = new DownloadManager(
							DealsDetailActivity.this);
					String cachePath = Constants.IMG_CACHE_PATH
							+ imageName;
					try {
						mDownloadManager.addNewDownload(source, cachePath,
								imageName, false,
								false,
								new RequestCallBack<File>() {

									@Override
									public void onSuccess(
											ResponseInfo<File> responseInfo) {
										// When the download finishes, the whole content is
										// rendered again, and getDrawable now finds the cached
										// file.
										mTvDetail.setText(Html.fromHtml(
												mDetail.getContent(),
												mImageGetter, null));
									}

									@Override
									public void onFailure(HttpException error,
											String msg) {
									}

								});
					} catch (DbException e) {
						// A download registration error is only printed, and this image stays
						// without a drawable.
						e.printStackTrace();
					}

				}
			} else {// 赖加载
				// No cached file yet: a download to the cache path starts, and it re-renders the
				// content on success.
				Log.i("DEBUG", "" + fileString + " Do not eixts");
				DownloadManager mDownloadManager = new DownloadManager(
						DealsDetailActivity.this);
				String cachePath = Constants.IMG_CACHE_PATH
						+ imageName;
				try {
					mDownloadManager.addNewDownload(source, cachePath,
							imageName, false,
							false,
							new RequestCallBack<File>() {

								@Override
								public void onSuccess(ResponseInfo<File> responseInfo) {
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
			return drawable;
		}

	};

	/**
	 * The in-page and pinned grab buttons share one handler, as do the two "robed" buttons below.
	 */
	@OnClick(R.id.grab)
	public void grab(View v) {
		grab();
	}

	@OnClick(R.id.top_grab)
	public void topGrab(View v) {
		grab();
	}

	@OnClick(R.id.robed)
	public void robed(View v) {
		robed();
	}

	@OnClick(R.id.top_robed)
	public void topRobed(View v) {
		robed();
	}

	private void robed() {
		Intent intent = new Intent(this, MyVouchersListActivity.class);
		startActivity(intent);
	}

	/**
	 * Requires a stored user id; 0 shows a not-logged-in toast and opens the login page. The
	 * request posts uid, coupon_id and source.
	 */
	private void grab() {
		int id = PreferenceUtils.getInt("key_user_id");
		if (id != 0) {
			if (mDetail == null) {
				return;
			}
			final ParamUtils mParamUtils = new ParamUtils();
			mParamUtils.addBizParam("uid", id);
			mParamUtils.addBizParam("coupon_id", mDetail.getId());
			mParamUtils.addBizParam("source",
					getIntent().getIntExtra("source", 0));
			mParamUtils.setSecret(true);
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("receiveCoupon"),
					mParamUtils.getRequestParams(),
					new RequestCallBack<String>() {

						@Override
						public void onStart() {
							// The progress dialog opens when the request starts and is dismissed
							// on cancel, success or failure.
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

							RespEntity<String> resp = Parser.toRespEntity(responseInfo,
									String.class);
							// Code 0 means received: a success toast is shown and the
							// "key_is_coupons" preference is set to true. Any other code shows the
							// server's message.
							if (resp.getCode() == 0) {
								ToastUtils
										.show(DealsDetailActivity.this,
												getString(R.string.coupons_success));
								PreferenceUtils.put(
										"key_is_coupons", true);
								// Local counters replace a reload: with 3 left, a limit of 2 and 1
								// already received, a success leaves 2 left and 2 received, and
								// the check below then switches to the "robed" buttons.
								mLastNum = mLastNum - 1;
								mUserReceiveNum = mUserReceiveNum + 1;
								// Taking the last coupon also swaps in the "robed" buttons;
								// otherwise the remaining-count label is reformatted with the new
								// count.
								if (mLastNum == 0) {
									mRobed.setVisibility(View.VISIBLE);
									mRobed.setText(R.string.robed);
									mGrab.setVisibility(View.GONE);

									mTopRobed.setVisibility(View.VISIBLE);
									mTopRobed.setText(R.string.robed);
									mTopGrab.setVisibility(View.GONE);
								} else {
									String remainingText = String.format(
											getString(R.string.number_of_remaining),
											mLastNum);
									mNum.setText(remainingText);
								}
								// A limit of 0 means unlimited, so only a non-zero limit can end
								// grabbing here.
								if (mGetNumLimit != 0
										&& mUserReceiveNum >= mGetNumLimit) {
									mRobed.setVisibility(View.VISIBLE);
									mRobed.setText(R.string.robed);
									mGrab.setVisibility(View.GONE);
									
									mTopRobed.setVisibility(View.VISIBLE);
									mTopRobed.setText(R.string.robed);
									mTopGrab.setVisibility(View.GONE);
								}
							} else {
								ToastUtils.show(DealsDetailActivity.this,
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
		} else {
			ToastUtils.show(this, getResources()
					.getString(R.string.toast_not_login));
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
	}

	/** 显示刷新 */
	private void showLoading() {
		// Shows the loading indicator and hides the fail and empty views.
		mLayoutLoading.setVisibility(View.VISIBLE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}

	/** 显示详情 */
	private void showDetailView() {
		mLayoutLoading.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		// Only sets the empty view's text; its visibility is left as it was.
		mEmptyView.setText(R.string.no_near_stores);
	}

	/** 显示加载失败 */
	private void showLoadFailLayout() {
		// Hides the loading and empty views and shows the fail layout that holds the reload
		// button.
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}

	/** 重新加载数据 */
	@OnClick(R.id.layout_reload)
	public void reload(View v) {
		// Follows the same location path as onCreate: a cached fix if present, otherwise an
		// asynchronous request.
		showLoading();
		MyLocation bdLoc = GPS.getInstance().syncRequestLocation();
		if (bdLoc == null || bdLoc.getBdLoc() == null) {
			GPS.getInstance().requestLocation(new GPS.MyLocationListener() {

				@Override
				public void onReceiveLocation(MyLocation location) {
					setDealsDetail(location.getBdLoc());
				}
			}, true);
		} else {
			setDealsDetail(bdLoc.getBdLoc());
		}

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onResume() {
		super.onResume();
		// 统计页面
		MobclickAgent.onPageStart(mPageName);
		// 统计时长
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// 统计页面
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);

	}

	@Override
	public void onScroll(int scrollY) {
		// The pinned bar's top is the larger of the scroll offset and the in-page bar's top. If
		// that top is 600, scrollY 200 puts the pinned bar over the in-page bar at 600, while
		// scrollY 800 keeps it at 800, the top of the visible area.
		int mBuyLayout2ParentTop = Math.max(scrollY, mGrabLayout.getTop());
		mTopGrabLayout.layout(0, mBuyLayout2ParentTop, mTopGrabLayout.getWidth(),
				mBuyLayout2ParentTop + mTopGrabLayout.getHeight());

	}

	@Override
	public void onRefresh() {
		// Refresh reuses the stored coordinates and keeps the current content visible on failure.
		loadDealsDetail(mCouponsId, false);

	}

}
