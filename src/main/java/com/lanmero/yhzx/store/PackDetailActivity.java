/*
 * Shows one service package: it picks the user's car, gets a location, fetches the product from
 * the server and fills the page with prices, an HTML description and the first user comment.
 * onCreate, reload and onRefresh all lead to loadPackDetail. On initial load and reload, a
 * location is fetched first and setPackDetail stores the coordinates before the request. On
 * success, init renders the product and WebRulesAsnycTask writes the assembled HTML to a file and
 * loads it into the WebView. Tapping either reserve button checks the car against the product's
 * car list before opening the reservation screen, or sends a logged-out user to login.
 */
package com.lanmero.yhzx.store;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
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
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.gps.GPS;
import com.lanmero.yhzx.gps.MyLocation;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.Cars;
import com.lanmero.yhzx.http.resp.Comments;
import com.lanmero.yhzx.http.resp.CommentsList;
import com.lanmero.yhzx.http.resp.Products;
import com.lanmero.yhzx.http.resp.Stores;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.me.user.LoginActivity;
import com.lanmero.yhzx.reserve.ReserveActivity;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.LayoutScrollView;
import com.lanmero.yhzx.widget.LoadingView;
import com.lanmero.yhzx.widget.NoScrollGridView;
import com.lanmero.yhzx.widget.SwipeRefreshLayout;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * Implements the scroll and refresh listeners so the floating reserve bar can track scrolling and
 * pull-to-refresh can reload without hiding the page.
 */
public class PackDetailActivity extends BaseActivity implements LayoutScrollView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {
	private final String mPageName = "PackDetailActivity";
	@ViewInject(R.id.image)
	private ImageView mImage;

	@ViewInject(R.id.price)
	private TextView mPrice;

	@ViewInject(R.id.original_price)
	private TextView mOriginalPrice;

	@ViewInject(R.id.top_price)
	private TextView mTopPrice;

	@ViewInject(R.id.top_original_price)
	private TextView mTopOriginalPrice;

	@ViewInject(R.id.user_name)
	private TextView mUserName;

	@ViewInject(R.id.user_star)
	private RatingBar mUserStar;

	@ViewInject(R.id.time)
	private TextView mTime;

	@ViewInject(R.id.content)
	private TextView mContent;

	@ViewInject(R.id.images_grid)
	private NoScrollGridView mGridView;
	
	@ViewInject(R.id.reply_content)
	private TextView mReplyContent;

	@ViewInject(R.id.num)
	private TextView mNum;
	
	@ViewInject(R.id.web_rules)
	private WebView mWebRules;

	@ViewInject(R.id.reserve_layout)
	private RelativeLayout mReserveLayout;

	@ViewInject(R.id.top_reserve_layout)
	private LinearLayout mTopReserveLayout;
	
	@ViewInject(R.id.layout_loading)
	private LinearLayout mLayoutLoading;
	
	@ViewInject(R.id.user_evaluation_layout)
	private LinearLayout mUserEvaluationLayout;
	
	@ViewInject(R.id.reply_layout)
	private LinearLayout mReplyLayout;

	@ViewInject(R.id.scrollView)
	private LayoutScrollView mScrollView;
	
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;

	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;

	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;

	/**
	 * Car used for the eligibility check in reserve() and handed to the reservation screen; it
	 * comes from the intent or from the user's car list.
	 */
	private Car mCar;
	private Products mDetail;
	/**
	 * Starts as the intent's store and is replaced by the product's own store in init.
	 */
	private Stores mStores;
	private User mUser;
	private Comments mComments;
	private CommentsImagesAdapter mCommentsImagesAdapter;

	private BitmapUtils mBitmapUtils;
	/**
	 * Both stay 0 until a location arrives; init treats a zero value as no location and skips the
	 * distance.
	 */
	private double mLongitude;
	private double mLatitude;
	/**
	 * 0 means no product to show, so nothing is requested.
	 */
	private int mProductId;
	@ViewInject(R.id.swipe_refresh)
	private SwipeRefreshLayout swipeLayout;

	/***
	 * 初始化信息
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pack_detail);
		ViewUtils.inject(this);
		showBackButton();
		setTitleText(R.string.detail);

		AppLoader application = AppLoader.getInstance();
		mUser = application.getUser_2();
		
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.holo_red_light, 
				android.R.color.holo_green_light,
                android.R.color.holo_blue_bright, 
                android.R.color.holo_orange_light);

		Intent intent = getIntent();
		mProductId = intent.getIntExtra("key_product_id", 0);
		mCar = (Car) intent.getSerializableExtra("key_car");

		// Same selection as in onResume: the first car flagged default (value 1), else the first
		// car in the list.
		if (mCar == null && mUser != null) {
			// 如果用户已登录，并且没有车型，取用户车型列表中的默认车型或默认列表中的第一条
			List<Car> cars = application.getCars();
			if (cars != null && cars.size() > 0) {
				for (int i = 0; i < cars.size(); i++) {
					Car car = cars.get(i);
					if (car.getIsDefault() == 1) {
						mCar = car;
						break;
					}
				}
				if (mCar == null) {
					mCar = cars.get(0);
				}
			}
		}
			
		WebSettings settings = mWebRules.getSettings();
		settings.setJavaScriptEnabled(true);
		
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setDefaultTextEncodingName("utf-8");
		
		mWebRules.setBackgroundResource(android.R.color.transparent);

		mStores = (Stores) intent.getSerializableExtra("key_store");
		// 获取页面传递信息
		String action = intent.getAction();
		// A VIEW intent carries the id as a query parameter, which overrides the extra; an empty
		// or non-numeric id shows a toast and finishes.
		if (action != null && action.equals(Intent.ACTION_VIEW)) {
			Uri uri = intent.getData();
			if (uri != null) {
				String id = uri.getQueryParameter("id");
				if (TextUtils.isEmpty(id) || !TextUtils.isDigitsOnly(id)) {
					ToastUtils.show(PackDetailActivity.this, getString(R.string.coupons_id_error));
					finish();
				} else {
					mProductId = Integer.valueOf(id);
				}
			}
		}

		// With no product id the loading state is never shown and no request is made.
		if (mProductId != 0) {
			showLoading();
			// A cached location lets the request start at once; otherwise the detail is loaded
			// only after the asynchronous location callback fires.
			MyLocation location = GPS.getInstance().syncRequestLocation();
			if (location != null && location.getBdLoc() != null) {
				setPackDetail(location.getBdLoc());
			} else {
				GPS.getInstance().requestLocation(new GPS.MyLocationListener() {
					@Override
					public void onReceiveLocation(MyLocation location) {
						setPackDetail(location.getBdLoc());
					}
				}, true);
			}
		}

		mBitmapUtils = new BitmapUtils(this, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_index);// 默认背景图片
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_index);
		mBitmapUtils.configDiskCacheEnabled(true);// 启用磁盘缓存
		mScrollView.setOnScrollListener(this);

		// Layout passes can reset the floating bar's position, so it is re-pinned after every
		// global layout.
		findViewById(R.id.parent_layout).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				onScroll(mScrollView.getScrollY());
			}
		});
		
		setWebViewProperty(mWebRules);
	}
	
	/**
	 * Creates the file if needed and overwrites it with the content as UTF-8. On any exception the
	 * file is deleted, so onPostExecute falls back to loading the HTML string directly.
	 */
	private void writeFile(String filePathAndName, String fileContent) {
        File file = new File(filePathAndName);
        FileOutputStream fos = null;
        try {
        	if (!file.exists()) {
        		file.createNewFile();
        	}
        	
            // 使用UTF-8编码写入
            fos = new FileOutputStream(file);
            OutputStreamWriter write = new OutputStreamWriter(fos, "UTF-8");
            BufferedWriter writer = new BufferedWriter(write);
            writer.write(fileContent);
            // Closing the buffered writer flushes the text; the finally block closes the
            // underlying stream again.
            writer.close();
        } catch (Exception e) {
            System.out.println("写文件内容操作出错");
            e.printStackTrace();
            file.delete();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
	
	private void setWebViewProperty(WebView wv){
		wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		wv.setVerticalScrollBarEnabled(false);
		wv.setVerticalScrollbarOverlay(false);		
		wv.setHorizontalScrollBarEnabled(false);
		wv.setHorizontalScrollbarOverlay(false);
	}

	/**
	 * Stores the coordinates for the distance shown in init, then loads with the failure view
	 * enabled.
	 */
	private void setPackDetail(BDLocation location) {
		mLongitude = location.getLongitude();
		mLatitude = location.getLatitude();
		loadPackDetail(mProductId, true);
	}

	/***
	 * 获取套餐详情，方便预约
	 */
	private void loadPackDetail(int productId, final boolean isShowFailView) {
		HttpUtils http = new HttpUtils();
		PreferenceUtils.getInt("key_user_id");
		// The source extra is part of the request URL and is also passed on to the reservation
		// screen.
		int source = getIntent().getIntExtra("source", 0);
		String url = UrlUtils.getUrl("getProduct", productId, source);
		http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {

			@Override
			public void onStart() {
			}

			@Override
			public void onCancelled() {
				// 调用失败数据显示
				showLoadFailLayout();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				swipeLayout.setRefreshing(false);
				Logger.getLogger().d("getProduct really data:" + responseInfo.result);

				if (Parser.isSuccess(responseInfo)) {
					showDetailView();
					mDetail = Parser.toDataEntity(responseInfo, Products.class);
					init(mDetail);
				} else {
					// 调用失败数据显示
					if (isShowFailView) {
						showLoadFailLayout();
					}
					// On a non-success response the server message is shown as a toast.
					RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
					ToastUtils.show(PackDetailActivity.this, resp.getMsg());
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				swipeLayout.setRefreshing(false);

				// 调用失败数据显示
				if (isShowFailView) {
					showLoadFailLayout();
				}

				showNetworkErrorDialog();
				Log.e("getProduct", msg, error);
			}
		});
	}

	private void showLoading() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.VISIBLE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}
	
	/**
	 * Hides the loading and failure views; the empty view's visibility is left unchanged and only
	 * its text is set.
	 */
	private void showDetailView() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mEmptyView.setText(R.string.no_near_stores);
	}
	
	private void showLoadFailLayout() {
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}

	@SuppressWarnings("deprecation")
	void init(Products detail) {
		// The product's store replaces any store passed in the intent, and reserve() passes this
		// one on.
		mStores = detail.getStore();

		mBitmapUtils.display(mImage, detail.getImage());

		mPrice.setText("￥" + detail.getPrice());
		mTopPrice.setText("￥" + detail.getPrice());

		double original_price = detail.getOriginal_price();
		// The crossed-out original price appears only when it is positive; 0 or a negative value
		// hides both copies.
		if (original_price > 0) {
			mOriginalPrice.setVisibility(View.VISIBLE);
			mTopOriginalPrice.setVisibility(View.VISIBLE);
			
			mOriginalPrice.setText("￥" + original_price);
			// OR-ing in the strike-through flag keeps the paint's existing flags.
			mOriginalPrice.getPaint().setFlags(mOriginalPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			
			mTopOriginalPrice.setText("￥" + original_price);
			mTopOriginalPrice.getPaint().setFlags(mTopOriginalPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			mOriginalPrice.setVisibility(View.GONE);
			mTopOriginalPrice.setVisibility(View.GONE);
		}

		String restitution = detail.getRestitution();
		
		// Loads the store-info HTML template and replaces the "xxx" placeholder with an asset icon
		// path.
		InputStream inputStreamText = getResources().openRawResource(R.raw.storeinfo);
	    String temp = convertStreamToString(inputStreamText).trim();
	    temp = temp.replace("xxx", "file:///android_asset/icon_dh.png");
	    
	    // A second template whose "%1$d" placeholder is replaced with a fixed heading text; it is
	    // inserted before the notice.
	    InputStream input = getResources().openRawResource(R.raw.replace1);
	    String url1 = convertStreamToString(input);
	    String replace1 = "使用须知";
	    url1 = url1.replace("%1$d", replace1);
	    
		
		// $sd1, $sd2 and $sd4 receive the HTML-escaped store name, address and phone. Without a
		// store, or without a location, the placeholders stay in the text.
		if (mStores != null) {
			temp = temp.replace("$sd1", TextUtils.htmlEncode(mStores.getName()));
			temp = temp.replace("$sd2", TextUtils.htmlEncode(mStores.getAddr()));
			temp = temp.replace("$sd4", TextUtils.htmlEncode(mStores.getTel()));
			if (mLatitude != 0 && mLongitude != 0) {
				LatLng pt1 = new LatLng(mLatitude, mLongitude);
				LatLng pt2 = new LatLng(mStores.getLat(), mStores.getLng());
				double distance = DistanceUtil.getDistance(pt1, pt2);
				String replace2 = "";
				// Dividing by 1000 turns the metre figure into kilometres with two decimals, e.g.
				// 1534.2 gives "1.53km"; a zero distance leaves $sd3 empty.
				if (distance > 0) {
					distance = distance / 1000;
					replace2 = String.format("%.2f", distance)+"km";
				}
				temp = temp.replace("$sd3", replace2);
			}
		}
		
		// Joins refund text, store info and product detail; the heading template and notice are
		// appended only when the notice is non-empty.
		String detail1;
		if(!TextUtils.isEmpty(mDetail.getNotice())){
			detail1 = restitution+temp+detail.getDetail()+url1+mDetail.getNotice();
		}else{
			detail1 = restitution+temp+detail.getDetail();
		}			
		
		if(!TextUtils.isEmpty(detail1)){
			mWebRules.setVisibility(View.VISIBLE);
			// The HTML is written to a file off the main thread, then loaded in onPostExecute.
			new WebRulesAsnycTask().execute(detail1);
		}else{	
			mWebRules.setVisibility(View.GONE);
		}

		//评论
		mComments = detail.getComments();
		if (mComments != null) {
			List<CommentsList> commentsList = mComments.getList();
			if (commentsList != null && commentsList.size() > 0) {
				mUserEvaluationLayout.setVisibility(View.VISIBLE);
				
				// Only the first comment in the list is shown here; the rest are reached through
				// allComments.
				CommentsList comment = commentsList.get(0);
				mUserName.setText(comment.getUser_name());
				
				double grade = comment.getGrade();
				// Locale.US keeps '.' as the decimal separator so Double.valueOf can parse the
				// result. The grade is halved for the star bar, e.g. 7.456 gives "7.46" and 3.73
				// stars.
				DecimalFormat format = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
				
				String aFormat = format.format(grade);
				mUserStar.setRating((float) (Double.valueOf(aFormat) / 2));
				mTime.setText(comment.getCreate_time());

				String content = comment.getContent();
				if (TextUtils.isEmpty(content)) {
					mContent.setVisibility(View.GONE);
				} else {
					mContent.setVisibility(View.VISIBLE);
					mContent.setText(content);
				}
				
				String reply_content = comment.getReply_content();
				if (TextUtils.isEmpty(reply_content)) {
					mReplyLayout.setVisibility(View.GONE);
					mReplyContent.setVisibility(View.GONE);
				} else {
					mReplyLayout.setVisibility(View.VISIBLE);
					mReplyContent.setVisibility(View.VISIBLE);
					
					String reply = String.format(getString(R.string.store_reply), reply_content);
					SpannableStringBuilder ssb = new SpannableStringBuilder(reply);

					ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.blue));
					// Colours only the first six characters of the formatted reply.
					ssb.setSpan(colorSpan1, 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					mReplyContent.setText(ssb);
				}

				// The count line is updated only when more than one comment exists.
				if (mComments.getTotal_num() > 1) {
					String more = String.format(getString(R.string.more_comments), mComments.getTotal_num());
					SpannableStringBuilder builder = new SpannableStringBuilder(more);
					
					int index = more.indexOf("条评论");
					ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.red));
					// Colours from the start of the text up to the position where the counter word
					// begins.
					builder.setSpan(colorSpan, 0, index, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					mNum.setText(builder);
				}

				List<String> list = comment.getImages();
				if (list == null || list.size() == 0) {
					mGridView.setVisibility(View.GONE);
				} else {
					mGridView.setVisibility(View.VISIBLE);
					mCommentsImagesAdapter = new CommentsImagesAdapter(this, list);
					mGridView.setAdapter(mCommentsImagesAdapter);
				}
			} else {
				mUserEvaluationLayout.setVisibility(View.GONE);
			}
		} else {
			mUserEvaluationLayout.setVisibility(View.GONE);
		}
	}

	@OnClick(R.id.reserve)
	public void reserve(View view) {
		reserve();
	}

	@OnClick(R.id.top_reserve)
	public void TopReserve(View view) {
		reserve();
	}

	/**
	 * Logged-out users (id 0) go to login. With no product loaded yet, the tap does nothing.
	 */
	private void reserve() {
		int userId = PreferenceUtils.getInt("key_user_id");
		if (userId != 0) {
			boolean isExist = false;
			if (mDetail == null) {
				return;
			}
			List<Cars> cars = mDetail.getCars();
			for(int i = 0; i < cars.size(); i++) {
				Cars car = cars.get(i);
				if (car != null) {
					String id = car.getId();
					// "-1" marks the product as fitting every car; the loop still continues, but
					// it breaks only on a specific match below.
					if (id.equals("-1")) {
						isExist = true;
					}
					
					// The id length selects the level: 3 characters match the brand, 6 the series,
					// 9 the model. Any other length is only checked against "-1".
					if (id.length() == 3) {//品牌
						if (mCar != null && id.equals(mCar.getBrandId())) {
							isExist = true;
							break;
						}
					} else if (id.length() == 6) {//车系
						if (mCar != null && id.equals(mCar.getSeriesId())) {
							isExist = true;
							break;
						}
					} else if (id.length() == 9) {//车型
						if (mCar != null && id.equals(mCar.getModelId())) {
							isExist = true;
							break;
						}
					}
				}
			}
			
			if (isExist) {
				Intent intent = new Intent(this, ReserveActivity.class);
				intent.putExtra("key_car", mCar);
				intent.putExtra("key_store", mStores);
				intent.putExtra("key_product", mDetail);
				// Bill and online-payment flags come from the product's store set in init.
				intent.putExtra("isbills", mStores.getIs_has_bill());
				intent.putExtra("paytype", mStores.getIs_online_pay());

				intent.putExtra("source", getIntent().getIntExtra("source", 0));
				startActivity(intent);
			} else {
				// When no entry fits the user's car, a toast is shown and the page closes.
				ToastUtils.show(PackDetailActivity.this, "您的车型不在服务套餐适用车型范围内，您可直接进行店铺预约");
				finish();
			}
		} else {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * 查看该店铺所有评论信息
	 * 
	 * @param view
	 */
	@OnClick(R.id.all_layout)
	public void allComments(View view) {
		if (mDetail != null) {
			Stores store = mDetail.getStore();
			if (store != null) {
				Intent intent = new Intent(this, CommentsListActivity.class);
				intent.putExtra("key_store_id", store.getId());
				intent.putExtra("key_product_id", mDetail.getId());
				startActivity(intent);
			}
		}
	}

	@Override
	public void onScroll(int scrollY) {
		int mGrabLayout2ParentTop = Math.max(scrollY, mReserveLayout.getTop());
		mTopReserveLayout.layout(0, mGrabLayout2ParentTop, mTopReserveLayout.getWidth(), mGrabLayout2ParentTop + mTopReserveLayout.getHeight());
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
		
		// The user may have logged in on another screen, so the user and the car are refreshed
		// each time the page resumes.
		AppLoader application = AppLoader.getInstance();
		mUser = application.getUser_2();
		
		if (mCar == null && mUser != null) {
			// 如果用户已登录，并且没有车型，取用户车型列表中的默认车型或默认列表中的第一条
			List<Car> cars = application.getCars();
			if (cars != null && cars.size() > 0) {
				for (int i = 0; i < cars.size(); i++) {
					Car car = cars.get(i);
					if (car.getIsDefault() == 1) {
						mCar = car;
						break;
					}
				}
				if (mCar == null) {
					mCar = cars.get(0);
				} 
			}
		} 
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	/**
	 * Same location-then-load sequence as in onCreate, triggered from the failure layout.
	 */
	@OnClick(R.id.layout_reload)
	public void reload(View view) {
		if (mProductId != 0) {
			showLoading();
			MyLocation location = GPS.getInstance().syncRequestLocation();
			if (location != null && location.getBdLoc() != null) {
				setPackDetail(location.getBdLoc());
			} else {
				GPS.getInstance().requestLocation(new GPS.MyLocationListener() {
					@Override
					public void onReceiveLocation(MyLocation location) {
						setPackDetail(location.getBdLoc());
					}
				}, true);
			}
		}
	}

	/**
	 * Skips the location step and reuses the stored coordinates.
	 */
	@Override
	public void onRefresh() {
		loadPackDetail(mProductId, false);
	}
	
	/**
	 * The "\A" delimiter matches only at the start of input, so one token is the whole stream; an
	 * empty stream yields "".
	 */
	private static String convertStreamToString(InputStream is) {
	    Scanner s = new Scanner(is).useDelimiter("\\A");
	    String result = s.hasNext() ? s.next() : "";
	    s.close();
	    return result;
	}
	
	/**
	 * Writes the HTML to rules.html in the app files directory in the background, then loads it
	 * into the WebView on the main thread.
	 */
	private class WebRulesAsnycTask extends AsyncTask<String,String,String>{
		 @Override
	     protected String doInBackground(String... urls) {
			 String data = urls[0];
			 File file = getFilesDir();
			 String filePath = file.getAbsolutePath()+"/rules.html";
			 writeFile(filePath, data);
	         return data;
		 }
		 
		 @Override
	     protected void onPostExecute(String data) {
			File file = getFilesDir();
			String filePath = file.getAbsolutePath()+"/rules.html";
			File ruleFile = new File(filePath);
			// Loading from the file is preferred; if writeFile deleted it after an error, the HTML
			// string is loaded directly instead.
			if (ruleFile.exists()) {
				mWebRules.loadUrl("file://" + filePath); 
			} else {
				mWebRules.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);    
			}
			mWebRules.invalidate();
		 }
	 }
	

}
