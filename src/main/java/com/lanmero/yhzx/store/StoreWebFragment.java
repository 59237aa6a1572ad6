/*
 * Shows one store's detail page: it reads a saved seller id, gets a location fix, fetches that
 * store's record for the user's car, and fills in the name, rating, distance, coupons, service
 * packages and newest comment. Coupons and packages show two items at first, and expand and
 * collapse handlers swap the displayed list with the full list kept beside it. A separate request
 * reads whether the logged-in user follows the store. The title-bar button then follows, or
 * unfollows after a confirm dialog, and a not-followed store shows a prompt that a background
 * countdown hides. Several click handlers open other screens only once the store record is loaded,
 * and the location fields are shared by the distance label and the navigation start point.
 */
package com.lanmero.yhzx.store;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.navisdk.BNaviPoint;
import com.baidu.navisdk.BaiduNaviManager;
import com.baidu.navisdk.util.common.NetworkUtils;
import com.lanmero.api.BitmapUtils;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.gps.GPS;
import com.lanmero.yhzx.gps.MyLocation;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.CashCoupon;
import com.lanmero.yhzx.http.resp.Comments;
import com.lanmero.yhzx.http.resp.CommentsList;
import com.lanmero.yhzx.http.resp.Followe;
import com.lanmero.yhzx.http.resp.Images;
import com.lanmero.yhzx.http.resp.Products;
import com.lanmero.yhzx.http.resp.Stores;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.me.BNavigatorActivity;
import com.lanmero.yhzx.me.user.LoginActivity;
import com.lanmero.yhzx.preferential.DealsDetailActivity;
import com.lanmero.yhzx.reserve.CommentReserveActivity;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.CancleChoiceDialog;
import com.lanmero.yhzx.widget.LoadingView;
import com.lanmero.yhzx.widget.NoScrollGridView;
import com.lanmero.yhzx.widget.NoScrollListView;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StoreWebFragment extends Fragment {

	/**
	 * Coupons and packages each keep two lists: the m...List one is what the adapter currently
	 * shows (at most two items when collapsed) and the mAll... one is the full server list; the
	 * item click handlers index into the shown list.
	 */
	private List<Products> mProductsList;
	private List<Products> mAllProducts;
	private List<CashCoupon> mCouponsList;
	private List<CashCoupon> mAllCouponsList;
	/**
	 * Seller id read from preferences in onViewCreated; 0 means none was stored, in which case no
	 * store or follow request is sent from there.
	 */
	private int mSellerId;
	private Stores mStoreInfo;
	private CouponsListAdapter mCouponsAdapter;
	private PackListAdapter mPackAdapter;
	private CommentsImagesAdapter mCommentsImagesAdapter;
	private BitmapUtils mBitmapUtils;
	private Comments mComments;
	/**
	 * Last known position, written by the store-loading path and overwritten by navigation; init
	 * measures the distance label from it, and 0 in either coordinate counts as no fix.
	 */
	private double mLongitude;
	private double mLatitude;
	/**
	 * Address text of the latest navigation fix, used as the name of the route start point.
	 */
	private String mAddrStr;
	private User mUser;
	/**
	 * The user's default car, or the first car when none is flagged default; null when there is no
	 * user or no car. Its ids choose the car parameter of the store request and it is handed to
	 * the package screens.
	 */
	private Car mCar;

	@ViewInject(R.id.pack_list)
	private NoScrollListView mPackListView;

	@ViewInject(R.id.coupons_list)
	private NoScrollListView mCouponsListView;

	@ViewInject(R.id.name)
	private TextView mName;

	@ViewInject(R.id.address)
	private TextView mAddress;

	@ViewInject(R.id.tv_dynamic)
	private TextView mTvDynamic;

	@ViewInject(R.id.store_image)
	private ImageView mStoreImage;

	@ViewInject(R.id.imgBtn_title_right)
	private ImageButton mFocus;

	@ViewInject(R.id.comment_reserve)
	private TextView mCommentReserve;

	@ViewInject(R.id.blank_layout1)
	private LinearLayout mBlankLayout1;

	@ViewInject(R.id.blank_layout2)
	private LinearLayout mBlankLayout2;

	@ViewInject(R.id.blank_layout4)
	private LinearLayout mBlankLayout4;

	@ViewInject(R.id.blank_layout5)
	private LinearLayout mBlankLayout5;

	@ViewInject(R.id.pack_layout)
	private LinearLayout mPackLayout;

	@ViewInject(R.id.collapse_layout)
	private LinearLayout mCollapseLayout;

	@ViewInject(R.id.collapse_pack_layout)
	private LinearLayout mCollapsePackLayout;

	@ViewInject(R.id.star)
	private RatingBar mStar;

	@ViewInject(R.id.user_star)
	private RatingBar mUserStar;

	@ViewInject(R.id.time)
	private TextView mTime;

	@ViewInject(R.id.content)
	private TextView mContent;

	@ViewInject(R.id.images_grid)
	private NoScrollGridView mGridView;

	@ViewInject(R.id.coupons_layout)
	private LinearLayout mCouponsLayout;

	@ViewInject(R.id.reply_layout)
	private LinearLayout mReplyLayout;

	@ViewInject(R.id.reply_content)
	private TextView mReplyContent;

	@ViewInject(R.id.num)
	private TextView mNum;

	@ViewInject(R.id.user_name)
	private TextView mUserName;

	@ViewInject(R.id.office_hours)
	private TextView mOfficeHours;

	@ViewInject(R.id.tv_title)
	private TextView mTitle;

	@ViewInject(R.id.tv_distance)
	private TextView mTvDistance;

	@ViewInject(R.id.user_evaluation_layout)
	private LinearLayout mUserEvaluationLayout;

	@ViewInject(R.id.layout_loading)
	private LinearLayout mLayoutLoading;

	@ViewInject(R.id.img_loading)
	protected LoadingView mLoadingView;

	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;

	@ViewInject(R.id.detail_layout)
	private LinearLayout mDetailLayout;

	@ViewInject(R.id.layout_dynamic)
	private LinearLayout mLayoutDynamic;
	
	@ViewInject(R.id.close)
	private ImageView mCloseImage;
	
	@ViewInject(R.id.more_layout)
	private LinearLayout moreLayout;
	
	@ViewInject(R.id.more_item)
	private TextView moreItem;
	
	@ViewInject(R.id.more_pack_layout)
	private LinearLayout morePackLayout;
	
	@ViewInject(R.id.more_pack_item)
	private TextView morePackItem;

	@ViewInject(R.id.focus_layout)
	private RelativeLayout mFocusLayout;
	
	/**
	 * Follow state as last reported or changed through the server; focus() picks unfollow when
	 * true and follow when false.
	 */
	private boolean isFocus = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home_web, container,
				false);
		// Fills every @ViewInject field from the inflated view and binds the @OnClick methods, so
		// none of the view fields can be used before this call.
		ViewUtils.inject(this, view);
		mFocus.setVisibility(View.VISIBLE);
		// The follow button starts visible with the not-followed icon until loadFollow reports
		// otherwise.
		if(isAdded()){
			mFocus.setImageResource(R.drawable.unfocus_icon);
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mSellerId = PreferenceUtils.getInt("key_seller_id", 0);
		Logger.getLogger().d("sellerId: " + mSellerId);
		mBitmapUtils = new BitmapUtils(getActivity(), Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
		mBitmapUtils.configDiskCacheEnabled(true);
		AppLoader instance = AppLoader.getInstance();
		mUser = instance.getUser_2();
		// Picks the first car whose isDefault is 1; if none is flagged, the first car in the list
		// is used, e.g. cars [A(0), B(1)] gives B and [A(0), B(0)] gives A.
		if (mUser != null) {
			List<Car> cars = instance.getCars();
			if (cars != null && cars.size() > 0) {
				boolean isDefault = false;
				for (int i = 0; i < cars.size(); i++) {
					Car car = cars.get(i);
					if (car.getIsDefault() == 1) {
						mCar = car;
						isDefault = true;
						break;
					}
				}
				if (!isDefault && cars.size() > 0) {
					mCar = cars.get(0);
				}
			}
		}

		// A location is fetched before the store request because the request flow ends in init,
		// which needs the coordinates for the distance label; a cached synchronous fix is tried
		// first and an asynchronous request is the fallback.
		if (mSellerId != 0) {
			showLoading();
			// 同步请求地址位置
			MyLocation loaction = GPS.getInstance().syncRequestLocation();
			if (loaction != null && loaction.getBdLoc() != null) {
				// 设置经纬度
				setLoadStoreDetail(loaction.getBdLoc());
			} else {
				// 异步请求地址位置
				GPS.getInstance().requestLocation(
						new GPS.MyLocationListener() {
							@Override
							public void onReceiveLocation(MyLocation loaction) {
								setLoadStoreDetail(loaction.getBdLoc());
							}
						}, true);
			}
			// Follow state is requested at once with the seller id, in parallel with the store
			// load; init asks again with the id from the store record.
			loadFollow(mSellerId);
		} else {
			ToastUtils.show(getActivity(), R.string.store_id_is_empty);
		}
		mCouponsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions map to the currently shown list, which more() and collapse() replace
				// together with the adapter, so the clicked row and the coupon picked always
				// agree.
				CashCoupon cashCoupon = mCouponsList.get(position);
				// Coupons with is_activity 1 open the deals screen with id and name; every other
				// coupon opens the coupon detail screen with the id only.
				if (cashCoupon.getIs_activity() == 1) {
					Intent intent = new Intent(getActivity(),
							DealsDetailActivity.class);
					intent.putExtra("key_coupon_id", cashCoupon.getId());
					intent.putExtra("key_coupon_name", cashCoupon.getName());
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), CouponsDetailActivity.class);
					intent.putExtra("key_coupon_id", cashCoupon.getId());
					startActivity(intent);
				}

			}
		});
		// Built once here because the text does not depend on the store record.
		setCommentReserve();
	}

	private void setLoadStoreDetail(BDLocation location) {
		this.mLongitude = location.getLongitude();
		this.mLatitude = location.getLatitude();
		// Double.MIN_VALUE or 0 in either coordinate counts as no fix. A fresh location request is
		// then started and the store detail is loaded when it answers, with its coordinates when
		// it has them. Otherwise the store detail is loaded with the coordinates at hand.
		if (mLongitude == Double.MIN_VALUE || mLatitude == Double.MIN_VALUE
				|| mLongitude == 0 || mLatitude == 0) {
			// 重新获取经纬度信息
			GPS.getInstance().requestLocation(new GPS.MyLocationListener() {
				// GPS keeps this listener for every later fix; only the first one loads the store.
				private boolean mAnswered = false;

				@Override
				public void onReceiveLocation(MyLocation loaction) {
					if (mAnswered) {
						return;
					}
					mAnswered = true;
					if (loaction != null && loaction.getBdLoc() != null) {
						mLongitude = loaction.getBdLoc().getLongitude();
						mLatitude = loaction.getBdLoc().getLatitude();
					}
					// The store is loaded even when the new fix is missing; the coordinates then
					// keep their earlier values.
					loadStoreDetail(mSellerId);
				}
			}, true);
			return;
		}
		loadStoreDetail(mSellerId);
	}

	private void setNavLoction(BDLocation location) {
		// Hides the spinner that navigation() showed, whatever the outcome below.
		mLoadingView.setVisibility(View.GONE);
		// The route end point needs the store's coordinates and name, so nothing happens before
		// the store record has loaded.
		if (mStoreInfo == null) {
			return;
		}
		this.mLongitude = location.getLongitude();
		this.mLatitude = location.getLatitude();
		this.mAddrStr = location.getAddrStr();
		// 0 in either coordinate is treated as no fix, and the user is told no route can be drawn
		// instead of starting navigation.
		if (this.mLatitude != 0 && this.mLongitude != 0) {
			launchNavigator(mLongitude, mLatitude, mStoreInfo.getLng(),
					mStoreInfo.getLat());
		} else {
			ToastUtils.show(getActivity(), R.string.no_location_to_draw_route);
		}
	}

	private void launchNavigator(double startLng, double startLat,
			double endLng, double endLat) {
		// Both points use the BD09_MC coordinate type; the start point is named with the fix's
		// address text and the end point with the store name.
		BNaviPoint startPoint = new BNaviPoint(startLng, startLat, mAddrStr,
				BNaviPoint.CoordinateType.BD09_MC);
		BNaviPoint endPoint = new BNaviPoint(endLng, endLat,
				mStoreInfo.getName(), BNaviPoint.CoordinateType.BD09_MC);
		BaiduNaviManager.getInstance().launchNavigator(
				getActivity(),
				startPoint,
				endPoint,
				2, // 算路方式
				true, // 真实导航
				1,
				new BaiduNaviManager.OnStartNavigationListener() {

					@Override
					public void onJumpToNavigator(Bundle configParams) {
						// The navigation library supplies a configuration bundle, which is
						// forwarded unchanged as extras to the in-app navigation screen.
						Intent intent = new Intent(getActivity(),
								BNavigatorActivity.class);
						intent.putExtras(configParams);
						startActivity(intent);
					}

					@Override
					public void onJumpToDownloader() {
					}
				});
	}

	private void setCommentReserve() {
		// Only the appended suffix is coloured: the span runs from the base string's length to the
		// total length, so a 4-character base plus the 4-character suffix colours characters 4 to
		// 8.
		String str = getStringTxt(R.string.comment_reserve);
		String totalStr = str + "进行预约";
		SpannableStringBuilder style = new SpannableStringBuilder(totalStr);
		style.setSpan(new ForegroundColorSpan(Color.parseColor("#ffbc30")),
				str.length(), totalStr.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		mCommentReserve.setText(style);
	}

	@OnClick({ R.id.more_layout })
	public void more(View v) {
		// Expands coupons: hides the "more" row, shows the collapse row and rebuilds the adapter
		// over the full list, which becomes the list the click listener indexes.
		moreLayout.setVisibility(View.GONE);
		mCollapseLayout.setVisibility(View.VISIBLE);
		mCouponsList = mAllCouponsList;
		mCouponsAdapter = new CouponsListAdapter(getActivity(), mCouponsList, 0);
		mCouponsListView.setAdapter(mCouponsAdapter);
	}

	/**
	 * 收起下面的优惠券item
	 * 
	 * @param v
	 */
	@OnClick({ R.id.collapse_layout })
	public void collapse(View v) {
		Logger.getLogger().d("mAllCouponsList: " + mAllCouponsList);
		// Rebuilds the shown list from the first two coupons and sets the "more" label to the
		// remaining count, e.g. 5 coupons show 2 and the label gets 3.
		mCouponsList = new ArrayList<CashCoupon>();
		if (mAllCouponsList != null && mAllCouponsList.size() > 2) {
			for (int i = 0; i < 2; i++)
				mCouponsList.add(mAllCouponsList.get(i));
		}
		moreLayout.setVisibility(View.VISIBLE);
		moreItem.setText(String.format(getStringTxt(R.string.more_coupons),
				mAllCouponsList.size() - 2));
		mCollapseLayout.setVisibility(View.GONE);
		mCouponsAdapter = new CouponsListAdapter(getActivity(), mCouponsList, 0);
		mCouponsListView.setAdapter(mCouponsAdapter);
	}

	@OnClick({ R.id.more_pack_layout })
	public void morePack(View v) {
		// Same expand step as more(), for service packages; the adapter also receives the car and
		// store record.
		morePackLayout.setVisibility(View.GONE);
		mCollapsePackLayout.setVisibility(View.VISIBLE);
		mProductsList = mAllProducts;
		mPackAdapter = new PackListAdapter(mProductsList, getActivity(), true,
				mCar, mStoreInfo, 0);
		mPackListView.setAdapter(mPackAdapter);
	}

	/**
	 * 收起下面的服务item
	 * 
	 * @param v
	 */
	@OnClick({ R.id.collapse_pack_layout })
	public void collapsePack(View v) {
		Logger.getLogger().d("mAllProducts: " + mAllProducts);
		// Same collapse step as collapse(), for packages: first two kept, label count is total
		// minus two.
		mProductsList = new ArrayList<Products>();
		if (mAllProducts != null && mAllProducts.size() > 2) {
			for (int i = 0; i < 2; i++)
				mProductsList.add(mAllProducts.get(i));
		}
		morePackLayout.setVisibility(View.VISIBLE);
		morePackItem.setText(String.format(getStringTxt(R.string.more_pack),
				mAllProducts.size() - 2));
		mCollapsePackLayout.setVisibility(View.GONE);
		mPackAdapter = new PackListAdapter(mProductsList, getActivity(), true,
				mCar, mStoreInfo, 0);
		mPackListView.setAdapter(mPackAdapter);
	}

	/**
	 * Returns the most specific non-empty id of the chosen car: model first, then series, then
	 * brand, and "" without a car or when all three are empty; e.g. empty model and series "12"
	 * give "12".
	 */
	private String getBrandId() {
		String id = "";
		if (mCar != null) {
			String modelId = mCar.getModelId();
			if (!TextUtils.isEmpty(modelId)) {
				id = modelId;
			} else {
				String seriesId = mCar.getSeriesId();
				if (!TextUtils.isEmpty(seriesId)) {
					id = seriesId;
				} else {
					String brandId = mCar.getBrandId();
					if (!TextUtils.isEmpty(brandId)) {
						id = brandId;
					}
				}
			}
		}

		return id;
	}

	private void loadStoreDetail(int mSellerId) {
		HttpUtils http = new HttpUtils();
		// The store URL is built from the seller id, the id from getBrandId() and a fixed 0.
		String url = UrlUtils.getUrl("getStore", mSellerId, getBrandId(), 0);
		http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						// Switches to the loading layout on every send, including reloads from the
						// failure layout.
						showLoading();
					}

					@Override
					public void onCancelled() {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Logger.getLogger().d(
								"getStore really data:" + responseInfo.result);
						// The response can arrive after the fragment is detached, when its views
						// and resources can no longer be used, so it is dropped.
						if (!isAdded()) {
							return;
						}
						// The detail layout appears even for an error response; in that case the
						// store sections are hidden below instead of a failure screen being shown.
						showDetailView();
						if (Parser.isSuccess(responseInfo)) {
							mStoreInfo = Parser.toDataEntity(responseInfo,
									Stores.class);
							init(mStoreInfo);
						} else {
							mAddress.setVisibility(View.GONE);
							mOfficeHours.setVisibility(View.GONE);
							mCouponsLayout.setVisibility(View.GONE);
							mBlankLayout4.setVisibility(View.GONE);
							mBlankLayout2.setVisibility(View.GONE);
							mPackLayout.setVisibility(View.GONE);
							moreLayout.setVisibility(View.GONE);
							morePackLayout.setVisibility(View.GONE);

						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// The failure layout is clickable and its handler reload() sends the same
						// request again.
						showLoadFailLayout();
					}
				});
	}
	
	/**
	 * One of three page states: loading, detail and failure; each method sets the visibility of
	 * the layouts that differ between them.
	 */
	protected void showLoading() {
		mLayoutLoading.setVisibility(View.VISIBLE);
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadFailLayout.setVisibility(View.GONE);
		mDetailLayout.setVisibility(View.GONE);
	}
	
	private void showDetailView() {
		mLayoutLoading.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mDetailLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Leaves the detail layout untouched; after showLoading it is still hidden, so only the
	 * failure layout shows.
	 */
	private void showLoadFailLayout() {
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}

	@OnClick({ R.id.layout_load_fail })
	public void reload(View v) {
		// Repeats the whole store request; the car id is worked out again from mCar.
		loadStoreDetail(mSellerId);
	}
	
	@OnClick({ R.id.store_image })
	public void imageDetail(View v) {
		// Opens the picture viewer only when the store has at least one image; the list is passed
		// whole, cast to Serializable so it can be an Intent extra.
		if (mStoreInfo != null) {
			List<Images> images = mStoreInfo.getImages();
			if (images != null && images.size() > 0) {
				Intent intent = new Intent(getActivity(),
						PictureDetailActivity.class);
				intent.putExtra("key_images", (Serializable) images);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * 打电话
	 * 
	 * @param v
	 */
	@OnClick({ R.id.tv_call })
	public void call(View v) {
		if (mStoreInfo != null) {
			String tel = mStoreInfo.getTel();
			Uri uri = Uri.parse("tel:" + tel);
			// ACTION_DIAL opens the dialer with the store number filled in; the user still places
			// the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(intent);
		}
	}

	/**
	 * 查看地址
	 * 
	 * @param v
	 */
	@OnClick({ R.id.address })
	public void address(View v) {
		if (mStoreInfo != null) {
			// The address screen receives the store's name and coordinates as separate extras.
			Intent intent = new Intent(getActivity(), StoreAddressActivity.class);
			intent.putExtra("key_store_name", mStoreInfo.getName());
			intent.putExtra("key_lat", mStoreInfo.getLat());
			intent.putExtra("key_lng", mStoreInfo.getLng());
			startActivity(intent);
		}
	}

	/**
	 * 查看店铺详情
	 * 
	 * @param v
	 */
	@OnClick({ R.id.detail_layout })
	public void storeDetail(View v) {
		if (mStoreInfo != null) {
			Intent intent = new Intent(getActivity(), StoreInfoActivity.class);
			// The whole store record goes to the info screen as one extra.
			intent.putExtra("key_descroption", mStoreInfo);
			startActivity(intent);
		}
	}

	@OnClick({ R.id.navigation })
	public void navigation(View v) {
		// 获取当前位置后启动导航
		mLoadingView.setVisibility(View.VISIBLE);
		// A cached synchronous fix is tried first and an asynchronous request is the fallback;
		// both paths end in setNavLoction, which hides the spinner shown above.
		MyLocation loaction = GPS.getInstance().syncRequestLocation();
		if (loaction != null && loaction.getBdLoc() != null) {
			setNavLoction(loaction.getBdLoc());
		} else {
			GPS.getInstance().requestLocation(new GPS.MyLocationListener() {
				@Override
				public void onReceiveLocation(MyLocation loaction) {
					setNavLoction(loaction.getBdLoc());
				}
			}, true);
		}
	}

	/**
	 * 初始化商店界面
	 * 
	 * @param info
	 */
	void init(Stores info) {
		if (info != null) {
			// Follow state is read again using the id from the store record.
			loadFollow(info.getId());
			String name = info.getName();
			mTitle.setText(info.getName());
			mName.setText(name);
			// 评分除以2后显示在星级控件上
			double star = info.getGrade();
			// US symbols force "." as the decimal point, so Double.valueOf can parse the
			// two-decimal text under any device locale; the value is then halved for the rating
			// bar, e.g. grade 7.456 -> "7.46" -> rating 3.73.
			DecimalFormat sdf = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
			String sformat = sdf.format(star);
			mStar.setRating((float) (Double.valueOf(sformat)/2));
			mAddress.setText(info.getAddr());
			mOfficeHours.setText(String.format(
					getStringTxt(R.string.office_hours),
					info.getOffice_hours()));
			
			// An empty summary hides the dynamic section together with its spacer; otherwise both
			// show and the summary text is set.
			if(TextUtils.isEmpty(info.getSummary())){
				mLayoutDynamic.setVisibility(View.GONE);
				mBlankLayout1.setVisibility(View.GONE);
			}else{
				mLayoutDynamic.setVisibility(View.VISIBLE);
				mBlankLayout1.setVisibility(View.VISIBLE);
				mTvDynamic.setText(info.getSummary());
			}
			// LatLng takes latitude first; the start is the fix from the store-loading path and
			// the end is the store's coordinates.
			LatLng pt1 = new LatLng(mLatitude, mLongitude);
			LatLng pt2 = new LatLng(info.getLat(), info.getLng());
			double distance = DistanceUtil.getDistance(pt1, pt2);
			if (distance > 0 && mLatitude != 0 && mLongitude != 0) {
				// DistanceUtil returns metres and the label shows kilometres with two decimals,
				// e.g. 1234.5 m -> "1.23km". When the distance is 0 or there is no fix the label
				// keeps its layout state.
				distance = distance / 1000.0;
				mTvDistance.setVisibility(View.VISIBLE);
				mTvDistance.setText(String.format("%.2f", +distance) + "km");
			}
			List<Images> images = info.getImages();
			if (images != null && images.size() > 0) {
				// Only the first image is shown as the header photo; without images the view keeps
				// what the layout gives it.
				mBitmapUtils.display(mStoreImage, images.get(0).getUrl());
			}

			mAllCouponsList = info.getCoupons();
			mCouponsList = new ArrayList<CashCoupon>();
			// With more than two coupons only the first two are shown and the "more" row gets the
			// remainder count; with two or fewer all are shown and the row is hidden, e.g. 2
			// coupons show both and 0 give an empty list.
			if(mAllCouponsList != null && mAllCouponsList.size() > 2){
				for (int i = 0; i < 2; i++) {
					mCouponsList.add(mAllCouponsList.get(i));
				}
				moreLayout.setVisibility(View.VISIBLE);
				moreItem.setText(String.format(getStringTxt(R.string.more_coupons),mAllCouponsList.size()-2));
			} else {
				if (mAllCouponsList != null) {
					mCouponsList.addAll(mAllCouponsList);
				}
				moreLayout.setVisibility(View.GONE);
			}
			// The coupon section appears only when the store has at least one coupon; spacer 4 is
			// hidden in both branches.
			if (mAllCouponsList != null && mAllCouponsList.size() > 0) {
				mCouponsLayout.setVisibility(View.VISIBLE);
				mBlankLayout4.setVisibility(View.GONE);
				mCouponsAdapter = new CouponsListAdapter(getActivity(), mCouponsList, 0);
				mCouponsListView.setAdapter(mCouponsAdapter);
			} else {
				mCouponsLayout.setVisibility(View.GONE);
				mBlankLayout4.setVisibility(View.GONE);
				moreLayout.setVisibility(View.GONE);
			}
			
			mAllProducts = info.getProducts();
			mProductsList = new ArrayList<Products>();
			
			// Same two-item rule as coupons, for packages: more than two shows the first two plus
			// a "more" row, otherwise all are shown.
			if(mAllProducts != null && mAllProducts.size() > 2){
				for (int i = 0; i < 2; i++) {
					mProductsList.add(mAllProducts.get(i));
				}
				morePackLayout.setVisibility(View.VISIBLE);
				morePackItem.setText(String.format(getStringTxt(R.string.more_pack),mAllProducts.size()-2));
			} else {
				if (mAllProducts != null) {
					mProductsList.addAll(mAllProducts);
				}
				morePackLayout.setVisibility(View.GONE);
			}

			// The package section appears only with at least one package; spacer 2 is hidden in
			// both branches.
			if (mAllProducts != null && mAllProducts.size() > 0) {
				mPackLayout.setVisibility(View.VISIBLE);
				mBlankLayout2.setVisibility(View.GONE);
				mPackAdapter = new PackListAdapter(mProductsList, getActivity(), true,
						mCar, mStoreInfo, 0);
				mPackListView.setAdapter(mPackAdapter);
			} else {
				mPackLayout.setVisibility(View.GONE);
				mBlankLayout2.setVisibility(View.GONE);
				morePackLayout.setVisibility(View.GONE);
			}

			mPackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The bounds check guards against a position outside the shown list, which
					// morePack() and collapsePack() replace.
					if (mProductsList != null && mProductsList.size() > 0
							&& position < mProductsList.size()) {
						Products products = mProductsList.get(position);
						Intent intent = new Intent(getActivity(),
								PackDetailActivity.class);
						intent.putExtra("key_product_id", products.getId());
						intent.putExtra("key_car", mCar);
						intent.putExtra("key_store", mStoreInfo);
						startActivity(intent);
					}
				}
			});
			// Only the first comment of the list is shown; the section and its spacer hide when
			// there is no comment object or its list is empty.
			mComments = info.getComments();
			if (mComments != null) {
				List<CommentsList> list = mComments.getList();
				if (list != null && list.size() > 0) {
					mUserEvaluationLayout.setVisibility(View.VISIBLE);
					mBlankLayout5.setVisibility(View.VISIBLE);
					CommentsList commentsList = list.get(0);
					mUserName.setText(commentsList.getUser_name());
					double grade = commentsList.getGrade();
					
					DecimalFormat sdf2 = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
					String sformat2 = sdf2.format(grade);
					// Same two-decimal, US-symbol conversion as the store grade, halved for the
					// rating bar.
					mUserStar.setRating((float) (Double.valueOf(sformat2)/2));
					mTime.setText(commentsList.getCreate_time());
					String content = commentsList.getContent();
					if (TextUtils.isEmpty(content)) {
						mContent.setVisibility(View.GONE);
					} else {
						mContent.setVisibility(View.VISIBLE);
						mContent.setText(content);
					}

					String reply_content = commentsList.getReply_content();
					if (TextUtils.isEmpty(reply_content)) {
						mReplyLayout.setVisibility(View.GONE);
						mReplyContent.setVisibility(View.GONE);
					} else {
						mReplyLayout.setVisibility(View.VISIBLE);
						mReplyContent.setVisibility(View.VISIBLE);
						// The reply is placed into a resource format and characters 0 to 6 are
						// coloured blue whatever the reply's length, so the formatted text must be
						// at least six characters long.
						String value = String.format(
								getStringTxt(R.string.store_reply),
								reply_content);
						SpannableStringBuilder builder = new SpannableStringBuilder(
								value);
						builder.setSpan(new ForegroundColorSpan(
								getResources().getColor(R.color.blue)), 0, 6,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						mReplyContent.setText(builder);
					}

					// The count label is set only when the store has more than one comment;
					// everything before the first occurrence of the marker text is coloured red.
					if (mComments.getTotal_num() > 1) {
						String string = String.format(
								getStringTxt(R.string.more_comments),
								mComments.getTotal_num());
						SpannableStringBuilder ssb = new SpannableStringBuilder(
								string);
						int indexOf = string.indexOf("条评论");
						ssb.setSpan(new ForegroundColorSpan(getResources()
								.getColor(R.color.red)), 0, indexOf,
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						mNum.setText(ssb);
					}

					// 评论图片
					List<String> images2 = commentsList.getImages();
					// The comment's pictures go into the grid only when there is at least one;
					// otherwise the grid is hidden.
					if (images2 == null || images2.size() == 0) {
						mGridView.setVisibility(View.GONE);
					} else {
						mGridView.setVisibility(View.VISIBLE);
						mCommentsImagesAdapter = new CommentsImagesAdapter(
								getActivity(), images2);
						mGridView.setAdapter(mCommentsImagesAdapter);
					}
				} else {
					mUserEvaluationLayout.setVisibility(View.GONE);
					mBlankLayout5.setVisibility(View.GONE);
				}

			} else {
				mUserEvaluationLayout.setVisibility(View.GONE);
				mBlankLayout5.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * 预约
	 * 
	 * @param v
	 */
	@OnClick({ R.id.reserve_layout })
	public void reserve(View v) {
		// 跳转到预约
		int userId = PreferenceUtils.getInt("key_user_id");
		// A stored user id of 0 means nobody is logged in, so the login screen opens instead; the
		// store extra is added only when the record has loaded.
		if (userId != 0) {
			Intent intent = new Intent(getActivity(),
					CommentReserveActivity.class);
			if (mStoreInfo != null) {
				intent.putExtra("key_store", mStoreInfo);
			}
			startActivity(intent);
		} else {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
		}

	}

	private void loadFollow(int store_id) {
		// Only a logged-in user (non-zero id) is queried, with 5-second timeouts and a 5-second
		// cache expiry; otherwise the not-followed icon is shown without the prompt.
		int userId = PreferenceUtils.getInt("key_user_id");
		if (userId != 0) {
			HttpUtils http = new HttpUtils();
			http.configCurrentHttpCacheExpiry(5 * 1000);
			http.configSoTimeout(5 * 1000);
			http.configTimeout(5 * 1000);
			String url = UrlUtils.getUrl("isFollowed", userId, store_id);
			http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(),
					new RequestCallBack<String>() {

						@Override
						public void onStart() {

						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// A response that does not parse as success leaves the follow state
							// and views as they were.
							if (Parser.isSuccess(responseInfo)) {
								Followe followe = Parser.toDataEntity(
										responseInfo, Followe.class);

								if (followe != null) {
									int isFollowed = followe.getIs_followed();
									// 已关注
									if (isFollowed == 1) {
										// Followed: the followed icon is set and the follow prompt
										// is not shown.
										mFocus.setVisibility(View.GONE);
										isFocus = true;
										mFocus.setImageResource(R.drawable.focused_icon);
										mFocus.setVisibility(View.VISIBLE);
									// 未关注
									} else {
										// Not followed, or no follow data: the countdown starts
										// and the follow prompt with its close button appears.
										isFocus = false;
										startTiming();
										mFocusLayout.setVisibility(View.VISIBLE);
										mCloseImage.setVisibility(View.VISIBLE);
										mFocus.setImageResource(R.drawable.unfocus_icon);
										mFocus.setVisibility(View.VISIBLE);
									}
								}else {
									isFocus = false;
									startTiming();
									mFocusLayout.setVisibility(View.VISIBLE);
									mCloseImage.setVisibility(View.VISIBLE);
									mFocus.setImageResource(R.drawable.unfocus_icon);
									mFocus.setVisibility(View.VISIBLE);
								}
							}

						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// A network failure is handled like not followed, prompt included.
							startTiming();
							isFocus = false;
							mFocusLayout.setVisibility(View.VISIBLE);
							mCloseImage.setVisibility(View.VISIBLE);
							mFocus.setImageResource(R.drawable.unfocus_icon);
							mFocus.setVisibility(View.VISIBLE);
						}
					});

		} else {
			mFocus.setImageResource(R.drawable.unfocus_icon);
			mFocus.setVisibility(View.VISIBLE);
			isFocus = false;
		}
	}

	/**
	 * 关注
	 * 
	 * @param v
	 */
	@OnClick({ R.id.imgBtn_title_right })
	public void focus(View v) {
		if (this == null || this.getActivity() == null || this.getActivity().isFinishing()) {
			return;
		}
		// Both the follow and unfollow paths need the network, so they are not started without a
		// connection.
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			ToastUtils.show(getActivity(), R.string.network_not_conn);
			return;
		}

		// 取消关注
		if (isFocus) {
			confirmDestroy();
		} else {
			focusStore();
		}

	}

	/**
	 * 提示是否确认取消关注店铺
	 */
	void confirmDestroy() {
		CancleChoiceDialog.Builder builder = new CancleChoiceDialog.Builder(getActivity());
		// Only the item at index 0 unfollows; any other item, or the cancel button, just closes
		// the dialog.
		builder.setItems(R.array.confirm_type,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
						switch (which) {
						case 0:
							destroyFocusStore();
							break;
						}
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		CancleChoiceDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 查看全部评论
	 * 
	 * @param v
	 */
	@OnClick({ R.id.all_layout })
	public void allComments(View v) {
		Intent intent = new Intent(getActivity(), CommentsListActivity.class);
		// The comment list is keyed by the seller id from preferences, not the id in the store
		// record.
		intent.putExtra("key_store_id", mSellerId);
		startActivity(intent);
	}
	
	@OnClick({ R.id.close })
	public void close(View v) {
		synchronized (this) {
			// Zeroed under the same lock the worker uses, so a running countdown ends at its next
			// one-second tick.
			currentRestTime = 0;
		}
		mFocusLayout.setVisibility(View.GONE);
		mCloseImage.setVisibility(View.GONE);
	}

	/**
	 * 关注店铺
	 */
	private void focusStore() {
		int userId = PreferenceUtils.getInt("key_user_id");
		if (userId != 0) {
			HttpUtils http = new HttpUtils();
			http.configSoTimeout(5 * 1000);
			http.configTimeout(5 * 1000);
			ParamUtils params = new ParamUtils();
			params.addBizParam("user_id", PreferenceUtils.getInt("key_user_id"));
			// store_id is sent as 0 when the store record has not loaded yet.
			params.addBizParam("store_id", mStoreInfo == null ? 0 : mStoreInfo.getId() );
			Logger.getLogger().d(UrlUtils.getUrl("createFollow"));
			http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("createFollow"), params.getRequestParams(),
					new RequestCallBack<String>() {

						@Override
						public void onStart() {

						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (Parser.isSuccess(responseInfo)) {
								Logger.getLogger().d(responseInfo.result);
								RespEntity<Object> entity = Parser.toRespEntity(responseInfo, Object.class);
								// A follow counts only when the response parses as success and its
								// code is 0.
								if (entity.getCode() == 0) {
									mFocusLayout.setVisibility(View.GONE);
									mCloseImage.setVisibility(View.GONE);
									mFocus.setVisibility(View.VISIBLE);
									mFocus.setImageResource(R.drawable.focused_icon);
									isFocus = true;
									// The views and the saved preference are updated before the
									// activity check, so only the toast depends on the activity
									// being alive.
									PreferenceUtils.put("key_is_focus", true);
									if (this == null || getActivity() == null || getActivity().isFinishing()) {
										return;
									}
									ToastUtils.show(getActivity(),R.string.focus_success);
								}
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if (getActivity() == null || getActivity().isFinishing()) {
								return;
							}
							ToastUtils.show(getActivity(), R.string.network_error_msg);
						}
					});
		} else {
			if (this == null || getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			ToastUtils.show(getActivity(), getStringTxt(R.string.toast_not_login));
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * 取消关注店铺
	 */
	private void destroyFocusStore() {
		// Mirrors focusStore() with the unfollow endpoint; on code 0 it only switches the icon and
		// the flag, and the prompt is left as it is.
		int userId = PreferenceUtils.getInt("key_user_id");
		if (userId != 0) {
			HttpUtils http = new HttpUtils();
			http.configSoTimeout(5 * 1000);
			http.configTimeout(5 * 1000);
			ParamUtils params = new ParamUtils();
			params.addBizParam("user_id", PreferenceUtils.getInt("key_user_id")); 
			params.addBizParam("store_id", mStoreInfo == null ? 0 : mStoreInfo.getId());
			Logger.getLogger().d(UrlUtils.getUrl("destoryFollow"));
			http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("destoryFollow"), params.getRequestParams(),
					new RequestCallBack<String>() {

						@Override
						public void onStart() {

						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (Parser.isSuccess(responseInfo)) {
								Logger.getLogger().d(responseInfo.result);
								RespEntity<String> entity = Parser.toRespEntity(responseInfo, String.class);
								if (entity.getCode() == 0) {
									mFocus.setImageResource(R.drawable.unfocus_icon);
									mFocus.setVisibility(View.VISIBLE);
									isFocus = false;
									if (this == null || getActivity() == null || getActivity().isFinishing()) {
										return;
									}
									ToastUtils.show(getActivity(), R.string.cancel_focus_success);
								}
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if (getActivity() == null || getActivity().isFinishing()) {
								return;
							}
							ToastUtils.show(getActivity(), R.string.network_error_msg);
						}
					});
		} else {
			if (this == null || getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			ToastUtils.show(getActivity(), getStringTxt(R.string.toast_not_login));
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
		}
	}
	/**
	 * Countdown length in seconds before the follow prompt hides.
	 */
	private int defaultTimeDuration = 5;
	/**
	 * Seconds left on the countdown; 0 means no countdown is active. It is read and written only
	 * while holding the fragment's lock.
	 */
	private int currentRestTime = 0;
	/**
	 * True while a worker thread is still looping, so startTiming does not start a second one.
	 */
	private boolean mTimingRunning = false;
	/**
	 * Bound to the main looper so the worker's hide request runs on the UI thread; arg1 of 1 is
	 * the hide message.
	 */
	private Handler mCountDownHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.arg1 == 1) {
				mFocusLayout.setVisibility(View.GONE);
				mCloseImage.setVisibility(View.GONE);
			}
		};
	};

	/**
	 * Starts the prompt countdown only when none is running (currentRestTime is 0); a worker
	 * still alive after close() is reused. A worker thread counts defaultTimeDuration down once
	 * per second, so with 5 the follow prompt hides about five seconds after it appears.
	 */
	private synchronized void startTiming() {
		if (currentRestTime == 0) {
			currentRestTime = defaultTimeDuration;
			if (mTimingRunning) {
				return;
			}
			mTimingRunning = true;
			new Thread(new Runnable() {

				@Override
				public void run() {
					boolean running;
					do {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						synchronized (StoreWebFragment.this) {
							// Each tick takes one second off, e.g. 5 reaches 0 after five sleeps;
							// the running flag is cleared in the same locked block, so startTiming
							// never sees time left with no worker.
							if (currentRestTime > 0) {
								currentRestTime--;
							}
							running = currentRestTime > 0;
							mTimingRunning = running;
						}
						Logger.getLogger().d(currentRestTime);
					} while (running);
					// The hide message is sent once, after the loop ends, whether the countdown
					// ran out or close() zeroed it.
					if (mCountDownHandler != null) {
						Message msg = mCountDownHandler.obtainMessage();
						msg.arg1 = 1;
						mCountDownHandler.sendMessage(msg);
					}
				}
			}).start();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Page name reported to the analytics page start and end calls.
	 */
	private final String mPageName = "StoreWebFragment";

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName); // 统计页面
		// The follow state is refreshed on every resume, e.g. after coming back from the login
		// screen, using the seller id.
		loadFollow(mSellerId);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends the analytics page timing that onResume started.
		MobclickAgent.onPageEnd(mPageName);
	}

	private String getStringTxt(int resId) {
		// Resolves through the activity, so it may only be called while the fragment is attached.
		return getActivity().getResources().getString(resId);
	}
}
