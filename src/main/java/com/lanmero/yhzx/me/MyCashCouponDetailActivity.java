/*
 * Shows the detail of one cash coupon the user owns, identified by the "key_coupon_id" extra. The
 * device location is resolved first (cached fix or an async request), and setLocation then starts
 * the GET request, so the coupon loads only once coordinates exist. On success init fills two
 * copies of the name and price (one in a header pinned by onScroll), the store with its distance
 * from the user, validity, car models and an HTML description whose images come from a disk cache
 * or are downloaded and re-rendered. Three show* methods switch between loading, failed and
 * content states; the store row and the phone button open the store page or the dialer.
 */
package com.lanmero.yhzx.me;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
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
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.gps.GPS;
import com.lanmero.yhzx.gps.MyLocation;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.dl.DownloadManager;
import com.lanmero.yhzx.http.resp.Cars;
import com.lanmero.yhzx.http.resp.CashCoupon;
import com.lanmero.yhzx.http.resp.Stores;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.store.StoreDetailActivity;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.LayoutScrollView;
import com.lanmero.yhzx.widget.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

/**
 * 	我的现金券详情
 */
@ContentView(R.layout.activity_my_cash_coupon_detail)
public class MyCashCouponDetailActivity extends BaseActivity implements LayoutScrollView.OnScrollListener{
	
	private User mUser;
	private CashCoupon mCoupon;
	private int mCouponId;
	
	/**
	 * Placeholder inside the scroll content; its top is where the pinned header rests until
	 * scrolling passes it.
	 */
	@ViewInject(R.id.grab_layout)
	private RelativeLayout mGrabLayout;//记录抢账单布局在父布局的Top值
	/**
	 * Header holding the mTop* views, moved by onScroll.
	 */
	@ViewInject(R.id.top_grab_layout)
	private RelativeLayout mTopGrablayout;//该布局为抢账单布局
	
	@ViewInject(R.id.cashname)
	private TextView mcashName;//现金券名name
	@ViewInject(R.id.top_cashname)
	private TextView mTopCashname;
	@ViewInject(R.id.price)
	private TextView mPrice;//现价
	@ViewInject(R.id.top_price)
	private TextView mTopPrice;
	@ViewInject(R.id.top_original_price)
	private TextView mTopOriginalPrice;
	@ViewInject(R.id.original_price)
	private TextView mOriginPrice;//原价
	@ViewInject(R.id.number)
	private TextView mNumber;//编号
	@ViewInject(R.id.endstatue)
	private TextView mEndStatue;//使用状态
	@ViewInject(R.id.tv_name)
	private TextView mTvStoreName;//名字
	@ViewInject(R.id.tv_address)
	private TextView mTvAddress;//位子
	@ViewInject(R.id.tv_distance)
	private TextView mTvDistance;//距离
	@ViewInject(R.id.tv_validity)
	private TextView mTvValidaity;//有效期
	@ViewInject(R.id.tv_models)
	private TextView mTvModels;//适用车型
	@ViewInject(R.id.tv_detail)
	private TextView mTvDetail;//优惠券详情
	@ViewInject(R.id.store_layout)
	private LinearLayout mStorelayout;//店铺信息布局
	
	@ViewInject(R.id.layout_loading)
	private LinearLayout mLayoutLoading; //正在加载数据提示
	
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;	//正在加载数据的图片

	
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout; //加载失败提示
	
	@ViewInject(R.id.scrollView)
	private LayoutScrollView mContentLayout;

	/**
	 * Stay 0 until a location arrives; 0 makes init skip the distance.
	 */
	private double mLongitude,mLatitude;//经度，纬度
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//注入
		ViewUtils.inject(this);
		setTitleText(R.string.coupons_detail);
		//显示返回键
		showBackButton();
		
		mUser = AppLoader.getInstance().getUser_2();
		mCouponId = getIntent().getIntExtra("key_coupon_id", 0);
		
		// 0 is the intent default, so a missing extra closes the screen before any location or
		// network work.
		if (mCouponId == 0) {
			ToastUtils.show(this, R.string.coupon_id_is_empty);
			finish();
			return;
		}
		
		mContentLayout.setOnScrollListener(this);
		
		// Re-runs onScroll after each layout pass so the header is placed right even before any
		// scroll.
		findViewById(R.id.coupons_detail_parent).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				onScroll(mContentLayout.getScrollY());
			}
		});
		
		showLoading();
		
		//获取缓存过的地址
		MyLocation myLocation = GPS.getInstance().syncRequestLocation();
		// Uses a cached fix at once when there is one; otherwise the callback fires later and
		// triggers the same load.
		if (myLocation != null && myLocation.getBdLoc() != null) {
			setLocation(myLocation.getBdLoc());
		} else {
			GPS.getInstance().requestLocation(new GPS.MyLocationListener() {
				
				@Override
				public void onReceiveLocation(MyLocation myLocation) {
					setLocation(myLocation.getBdLoc());
				}
			}, true);
		}
	}
	
	private void loadCouponDetail() {
		
		HttpUtils http = new HttpUtils();
		// The request uses the user's uid and the coupon id.
		http.send(HttpRequest.HttpMethod.GET,
				UrlUtils.getUrl("getMyCoupon", mUser.getUid(), mCouponId),
				ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onCancelled() {
						showLoadFailView();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (Parser.isSuccess(responseInfo)) {
							// Content is shown before parsing; if the body has no coupon the fail
							// view hides it again.
							showContentView();
							mCoupon = Parser.toDataEntity(responseInfo,
									CashCoupon.class);
							if (mCoupon != null) {
								init();
							} else {
								RespEntity<String> respEntity = Parser
										.toRespEntity(responseInfo,
												String.class);
								ToastUtils.show(
										MyCashCouponDetailActivity.this,
										respEntity.getMsg());

								showLoadFailView();
							}

						} else {
							RespEntity<String> respEntity = Parser.toRespEntity(
									responseInfo, String.class);
							ToastUtils.show(MyCashCouponDetailActivity.this,
									respEntity.getMsg());
							showLoadFailView();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						showLoadFailView();
						Log.e("getMyCoupon", msg, error);
					}

				});

	}

	//经度纬度
	private void setLocation(BDLocation loc) {
		// Saves the coordinates for init's distance, then starts the request.
		mLongitude = loc.getLongitude();
		mLatitude = loc.getLatitude();
		
		loadCouponDetail();
	}
	
	private void init() {
		
		String price = "￥" + String.valueOf(mCoupon.getPrice());
		mPrice.setText(price);
		mTopPrice.setText(price);
		
		mcashName.setText(mCoupon.getName());
		mTopCashname.setText(mCoupon.getName());

		// The original price and its strike-through appear only when it is above 0, else those
		// views keep their layout text.
		if (mCoupon.getOriginal_price() > 0.0) {
			price = "￥" + String.valueOf(mCoupon.getOriginal_price());
			mOriginPrice.setText(price);
			mOriginPrice.getPaint().setFlags(mOriginPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

			mTopOriginalPrice.setText(price);
			mTopOriginalPrice.getPaint().setFlags(mTopOriginalPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
		
		mNumber.setText(mCoupon.getNo());
		
		String statue = "";
		// Maps status 0 unused, 1 used, 2 expired; any other value leaves the label empty.
		if (mCoupon.getStatus() == 0) {
			statue = "未使用";
		} else if (mCoupon.getStatus() == 1) {
			statue = "已使用";
		} else if (mCoupon.getStatus() == 2) {
			statue = "已过期";
		}
		mEndStatue.setText(statue);

		mTvStoreName.setText(mCoupon.getStore_name());
		
		// The store block shows only when the coupon names a store and the store list exists; the
		// list is scanned for the entry with the same id.
		if(mCoupon.getStore_id() > 0 && mCoupon.getStores() != null){
			mStorelayout.setVisibility(View.VISIBLE);
			//遍历附近店铺，找到与已购买的优惠券对应的店铺地址
			for(Stores stores : mCoupon.getStores()){
				if(mCoupon.getStore_id() == stores.getId()){
					mTvAddress.setText(stores.getAddr());
					
					if(mLatitude != 0 && mLongitude != 0){
						//计算和当前位置的距离
						LatLng l1 = new LatLng(mLatitude, mLongitude);
						LatLng l2 = new LatLng(stores.getLat(), stores.getLng());
						// DistanceUtil returns meters; for example 1534.7 becomes "1.53km" after
						// dividing by 1000 and formatting with two decimals. A distance of 0
						// leaves the view as laid out.
						double dis = DistanceUtil.getDistance(l1, l2);
						
						if (dis > 0) {
							dis = dis / 1000;
							
							String distance = String.format("%.2f",dis) + "km";
							mTvDistance.setVisibility(View.VISIBLE);
							mTvDistance.setText(distance);
						}
					}
					
					break;
				}
			}
		}else{
			mStorelayout.setVisibility(View.GONE);
		}

		String statime = mCoupon.getStart_time();
		String endtime = mCoupon.getEnd_time();	
		String limit = statime+ "至" + endtime;		
		mTvValidaity.setText(limit);
		
		String content = mCoupon.getContent();		
		List<Cars> carslist = mCoupon.getCars();
		StringBuffer carbuffer = new StringBuffer();
		// Joins names with " , ", leaving a trailing separator.
		for (int i = 0; i < carslist.size(); i++) {
			Cars car = carslist.get(i);
			carbuffer.append(car.getName());
			carbuffer.append(" , ");
		}
		
		// No cars means the coupon fits every model.
		if(TextUtils.isEmpty(carbuffer)){
			carbuffer.append("所有车型");
			mTvModels.setText(carbuffer);
		}else{
			String carbuffers = carbuffer.toString();
			// Cuts the last two characters, so "A , B , " becomes "A , B ".
			String c = carbuffers.substring(0, carbuffers.length() - 2);
			mTvModels.setText(c);
		}
		if (!TextUtils.isEmpty(content)) {
			// mImageGetter resolves each img tag in the HTML.
			mTvDetail.setText(Html.fromHtml(content, mImageGetter, null));
		}
		
	}
	
	// 根据url读取图片
	final Html.ImageGetter mImageGetter = new Html.ImageGetter() {

		@Override
		public Drawable getDrawable(String source) {

			// The text after the last "/" names the cached file, so two URLs ending in the same
			// name share one file.
			String logoName = source.substring(
					source.lastIndexOf("/") + 1, source.length());

			String path = Constants.IMG_CACHE_PATH + logoName;

			Drawable drawable = null;
			Log.i("DEBUG", "" + path);
			Log.i("DEBUG", "" + source);

			File file = new File(path);
			if (file.exists()) {
				Log.i("DEBUG", path + "  eixts");
				// 获取SDCard指定目录下的图片
				drawable = Drawable.createFromPath(path);
				// 设置图片宽高
				if (drawable != null) {
					// Bounds set to the intrinsic size so the image is drawn at its natural size
					// in the text.
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
				}

			} else {
				Log.i("DEBUG", path + " Do not eixts");
				// Returns null for now and downloads to the cache path; when done the content is
				// rendered again, and this getter then finds the file.
				DownloadManager dm = new DownloadManager(
						MyCashCouponDetailActivity.this);
				String target = Constants.IMG_CACHE_PATH + logoName;
				try {
					dm.addNewDownload(source, target, logoName, false, false,
							new RequestCallBack<File>() {

								@Override
								public void onSuccess(
										ResponseInfo<File> responseInfo) {

									// Guarded because the re-render happens later from the
									// download callback.
									if (mCoupon != null) {
										String content = mCoupon.getContent();

										if (!TextUtils.isEmpty(content)) {
											mTvDetail.setText(Html.fromHtml(
													content, mImageGetter,
													null));
										}
									}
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
	
	@OnClick(R.id.store_layout)
	public void goStore(View view){
		
		// Re-reads the user, since login state may have changed after onCreate.
		AppLoader app = AppLoader.getInstance();
		mUser = app.getUser_2();
		
		Car carDetail = null;
		
		if (mUser != null) {
			List<Car> carlist = app.getCars();
			if (carlist != null && carlist.size() > 0) {
				for (int i = 0; i < carlist.size(); i++) {
					Car car = carlist.get(i);
					// Uses the car flagged default (isDefault 1), else the first car; without a
					// user or cars nothing opens.
					if (car.getIsDefault() == 1) {
						carDetail = car;
						break;
					}
				}
				if (carDetail == null) {
					if (carlist.size() > 0) {
						carDetail = carlist.get(0);
					}
				}
			}
		}
		if (carDetail != null) {
			
			Intent intent = new Intent(this, StoreDetailActivity.class);
			intent.putExtra("key_store_id", mCoupon.getStore_id());
			intent.putExtra("key_car", carDetail);
			// The store page gets the store id, the chosen car and the coupon's service value.
			intent.putExtra("key_service", mCoupon.getService_power());
			startActivity(intent);
		}

	}
	
	@OnClick(R.id.tell)
	public void tell(View view){
		// Does nothing until the coupon has loaded.
		if(mCoupon != null){
			
			for(Stores stores : mCoupon.getStores()){
				if(mCoupon.getStore_id() == stores.getId()){
					String store_tell = stores.getTel();
					if(!TextUtils.isEmpty(store_tell)){
						Uri number = Uri.parse("tel:" + store_tell);
						// ACTION_DIAL only opens the dialer with the number filled in; the user
						// still places the call.
						Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
						startActivity(callIntent);
					}
					break;
				}
			}
			
		}
	}
	
	/**
	 * Each of the three show methods leaves exactly one of loading, fail or content visible.
	 */
	private void showLoading() {
		mContentLayout.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.VISIBLE);
		mLoadingView.setVisibility(View.VISIBLE);

		mLoadFailLayout.setVisibility(View.GONE);
	}

	private void showLoadFailView() {
		mContentLayout.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);

		mLoadFailLayout.setVisibility(View.VISIBLE);
	}

	private void showContentView() {
		mContentLayout.setVisibility(View.VISIBLE);
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);

		mLoadFailLayout.setVisibility(View.GONE);
	}

	@OnClick(R.id.layout_reload)
	public void reloadClick(View view) {
		showLoading();
		loadCouponDetail();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	// 页面统计使用的页面名称
	private final String mPageName = "MyCashCouponDetailActivity";
	
	@Override
	public void onResume() {
		super.onResume();
		// Starts page timing on resume and ends it on pause, both under mPageName, so each visit
		// is counted once.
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
	 * Scroll发生时，获取主界面抢订单 滚动到指定位置后，固定在主界面Top的距离
	 */
	@Override
	public void onScroll(int y) {
		// Places the header at the larger of scroll offset and placeholder top; with the
		// placeholder at 300, scrollY 120 gives 300 and scrollY 450 gives 450, so once scrolled
		// past it the header follows the offset.
		int grabLayoutTop2ParentTop = Math.max(y, mGrabLayout.getTop());
		mTopGrablayout.layout(0, grabLayoutTop2ParentTop,
				mTopGrablayout.getWidth(),
				grabLayoutTop2ParentTop + mTopGrablayout.getHeight());
	}
	
	
}
