/*
 * Displays one store's detail page: basic info, rating, distance from the user, a pay-bill entry,
 * cash coupons, product packs, the latest comment and a follow toggle. onCreate works out the
 * store id and the car, then gets a location, either synchronously or by waiting on a GPS
 * callback, and only then calls loadStoreDetail so the distance can be computed. A successful
 * response is stored in mStoreInfo and rendered by init, and most click handlers read that field
 * afterwards. Follow state lives in isFocus, is refreshed by loadFollow on every resume and after
 * each load, and is changed through the create and destroy follow requests. A five-second
 * background countdown hides the follow prompt through a main-thread Handler.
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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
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
import com.lanmero.yhzx.BaseActivity;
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
import com.lanmero.yhzx.http.resp.PayBill;
import com.lanmero.yhzx.http.resp.Products;
import com.lanmero.yhzx.http.resp.Stores;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.me.BNavigatorActivity;
import com.lanmero.yhzx.me.user.LoginActivity;
import com.lanmero.yhzx.preferential.DealsDetailActivity;
import com.lanmero.yhzx.reserve.CommentReserveActivity;
import com.lanmero.yhzx.reserve.PayWaysActivity;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.CancleChoiceDialog;
import com.lanmero.yhzx.widget.LoadingView;
import com.lanmero.yhzx.widget.NoScrollGridView;
import com.lanmero.yhzx.widget.NoScrollListView;
import com.lanmero.yhzx.widget.SwipeRefreshLayout;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Also acts as the pull-to-refresh listener, so a swipe reloads the store without showing the
 * full-page failure view.
 */
public class StoreDetailActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Pay-bill entry row; setPayBillLayout shows it only when the store has pay-bill enabled.
     */
    @ViewInject(R.id.layout_paybill)
    private View mPayLayout;

    @ViewInject(R.id.tv_bill_detail)
    private TextView mTvBillDetail;

    /**
     * True when the server reported this user follows the store; focus() uses it to choose between
     * the unfollow confirmation and a follow request.
     */
    private boolean isFocus = false;
    /**
     * The coupons currently bound to the list view, either the first two or the full list. The
     * item click handler indexes into this list, so it must always match the adapter's data.
     */
    private List<CashCoupon> mCouponsList;
    @ViewInject(R.id.imgBtn_title_right)
    private ImageButton mFocus;
    /**
     * Products currently bound to the pack list, kept in step with mPackAdapter in the same way as
     * mCouponsList.
     */
    private List<Products> mProductsList;
    private BitmapUtils mBitmapUtils;
    @ViewInject(R.id.name)
    private TextView mName;
    @ViewInject(R.id.star)
    private RatingBar mStar;
    @ViewInject(R.id.address)
    private TextView mAddress;
    @ViewInject(R.id.office_hours)
    private TextView mOfficeHours;
    @ViewInject(R.id.store_image)
    private ImageView mStoreImage;
    @ViewInject(R.id.num)
    private TextView mNum;
    @ViewInject(R.id.close)
    private ImageView mCloseImage;

    @ViewInject(R.id.tv_distance)
    private TextView mTvDistance;

    // 优惠券
    private CouponsListAdapter mCouponsAdapter;
    @ViewInject(R.id.coupons_list)
    private NoScrollListView mCouponsListView;
    @ViewInject(R.id.coupons_layout)
    private LinearLayout mCouponsLayout;
    @ViewInject(R.id.collapse_layout)
    private LinearLayout mCollapseLayout;
    // 优惠券锁定头部更多布局
    @ViewInject(R.id.more_layout)
    private LinearLayout moreLayout;
    @ViewInject(R.id.more_item)
    private TextView moreItem;
    
    // 产品套餐
    private PackListAdapter mPackAdapter;
    @ViewInject(R.id.pack_list)
    private NoScrollListView mPackListView;
    @ViewInject(R.id.pack_layout)
    private LinearLayout mPackLayout;
    @ViewInject(R.id.collapse_pack_layout)
    private LinearLayout mCollapsePackLayout;
    // 产品套餐锁定头部更多布局
    @ViewInject(R.id.more_pack_layout)
    private LinearLayout morePackLayout;
    @ViewInject(R.id.more_pack_item)
    private TextView morePackItem;

    // 用户评价布局
    @ViewInject(R.id.user_evaluation_layout)
    private LinearLayout mUserEvaluationLayout;
    @ViewInject(R.id.detail_layout)
    private LinearLayout mDetailLayout;
    @ViewInject(R.id.user_name)
    private TextView mUserName;
    @ViewInject(R.id.user_star)
    private RatingBar mUserStar;
    @ViewInject(R.id.time)
    private TextView mTime;
    @ViewInject(R.id.content)
    private TextView mContent;

    @ViewInject(R.id.reply_layout)
    private LinearLayout mReplyLayout;
    @ViewInject(R.id.reply_content)
    private TextView mReplyContent;

    // 评价图片宫格
    @ViewInject(R.id.images_grid)
    private NoScrollGridView mGridView;

    // 门店信息实体
    private Stores mStoreInfo;
    /**
     * Store id from the "key_store_id" extra, which a VIEW URI's "id" query parameter replaces; it
     * defaults to 0 when neither is given.
     */
    private int mStoreId;
    // 评论
    private CommentsImagesAdapter mCommentsImagesAdapter;
    private Comments mComments;
    /**
     * Full coupon list from the last successful load; the "more" and "collapse" handlers rebuild
     * the visible list from it.
     */
    private List<CashCoupon> mAllCouponsList;
    private List<Products> mAllProducts;
    /**
     * Car whose model, series or brand id is sent to the server to filter products. It comes from
     * the intent or from the logged-in user's saved cars, and may stay null.
     */
    private Car mCar;

    @ViewInject(R.id.blank_layout1)
    private LinearLayout mBlankLayout1;
    @ViewInject(R.id.blank_layout2)
    private LinearLayout mBlankLayout2;
    @ViewInject(R.id.blank_layout4)
    private LinearLayout mBlankLayout4;
    @ViewInject(R.id.blank_layout5)
    private LinearLayout mBlankLayout5;

    @ViewInject(R.id.focus_layout)
    private RelativeLayout mFocusLayout;

    /**
     * Last known user position. Double.MIN_VALUE or 0.0 in either coordinate is treated as no fix,
     * which hides the distance and triggers a fresh location request.
     */
    private double mLongitude;
    private double mLatitude;
    /**
     * Current address text, used only as the label of the start point when navigating.
     */
    private String mAddrStr;

    @ViewInject(R.id.layout_loading)
    private LinearLayout mLayoutLoading;
    @ViewInject(R.id.layout_load_fail)
    private ViewGroup mLoadFailLayout;
    @ViewInject(R.id.img_loading)
    protected LoadingView mLoadingView;

    @ViewInject(R.id.swipe_refresh)
    private SwipeRefreshLayout swipeLayout;

    @ViewInject(R.id.comment_reserve)
    private TextView mCommentReserve;
    
    /**
     * Logged-in user from the app loader. It is only checked for null, to decide whether to look
     * up the user's default car.
     */
    private User mUser;

    /**
     * Page name passed to the analytics start and end calls in onResume and onPause, so both calls
     * must use the same value.
     */
    private final String mPageName = "StoreDetailActivity";

    /**
     * Order matters here: the content view must be set and the annotated views injected before any
     * field such as swipeLayout is touched. The store load itself is deferred until a location is
     * available.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_detail);

        // Initialises the navigation engine up front so launchNavigator can be called later from
        // the navigation button.
        BaiduNaviManager.getInstance().initEngine(this, Constants.SD_CARD, null, null);
        // Fills every @ViewInject field and binds the @OnClick handlers; any view access before
        // this line would hit null fields.
        ViewUtils.inject(this);
        showBackButton();
        setTitleText(R.string.store_detail);
        Intent intent = getIntent();

        swipeLayout.setOnRefreshListener(this);
        // 设置下拉刷新的颜色
        swipeLayout.setColorScheme(android.R.color.holo_red_light,
                android.R.color.holo_green_light,
                android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light);

        mBitmapUtils = new BitmapUtils(this, Constants.IMG_CACHE_PATH);
        mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
        mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
        mBitmapUtils.configDiskCacheEnabled(true);

        // Falls back to 0 when the extra is absent; a VIEW intent may still replace it below.
        mStoreId = intent.getIntExtra("key_store_id", 0);
        // 参数，根据车型ID加载产品列表
        mCar = (Car) intent.getSerializableExtra("key_car");
        AppLoader appLoader = AppLoader.getInstance();
        mUser = appLoader.getUser_2();
        // 加载最默认车型（本地数据车型）
        if (mCar == null && mUser != null) {
        	// With no car passed in, the user's car marked default (isDefault == 1) wins;
        	// otherwise the first saved car is used. For saved cars [A(0), B(1), C(0)] B is
        	// chosen, and for [A(0), C(0)] A is chosen.
        	List<Car> carList = appLoader.getCars();
            if (carList != null && carList.size() > 0) {
                for (int i = 0; i < carList.size(); i++) {
                    Car car = carList.get(i);
                    if (car.getIsDefault() == 1) {
                        mCar = car;
                        break;
                    }
                }
                if (mCar == null && carList.size() > 0) {
                    mCar = carList.get(0);
                }
            }
        }
        
       

        // 支持用户通过URL方式打开应用
        String action = intent.getAction();
        // Lets the page open from a link; the store id then comes from the URI's "id" query
        // parameter instead of the extra.
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            Uri uri = intent.getData();
            if (uri != null) {
                String id = uri.getQueryParameter("id");
                if (!TextUtils.isEmpty(id) && TextUtils.isDigitsOnly(id)) {
                    // isDigitsOnly has already ruled out signs and letters, so valueOf only parses
                    // plain digits here. A value such as "12a" goes to the else branch and closes
                    // the page instead.
                    mStoreId = Integer.valueOf(id);
                } else {
                    ToastUtils.show(this, getString(R.string.store_unexist));
                    finish();
                }
            }

        }

        // Opening from a notification marks that message as read on the server; this runs
        // independently of the store load.
        boolean isNotifierRead = getIntent().getBooleanExtra("key_notifier_read", false);

        if (isNotifierRead) {
            int messageId = getIntent().getIntExtra("key_message_id", 0);
            readMyMessage(messageId);
        }
        
        // Shows the loading state first; showDetailView or showLoadFailLayout replaces it once the
        // store request finishes.
        showLoading();

        // A cached location with a BDLocation lets setStoreDetail validate the coordinates and
        // load right away. Otherwise the asynchronous request below stores the coordinates and
        // loads without that validation.
        MyLocation location = GPS.getInstance().syncRequestLocation();
        if (location != null && location.getBdLoc() != null) {
        	setStoreDetail(location.getBdLoc());

        } else {
            GPS.getInstance().requestLocation(new GPS.MyLocationListener() {
                @Override
                public void onReceiveLocation(MyLocation location) {
                    mLongitude = location.getBdLoc().getLongitude();
                    mLatitude = location.getBdLoc().getLatitude();
                    loadStoreDetail(mStoreId, true);
                }
            }, true);
        }
        
       


        // 门店优惠券列表点击事件
        mCouponsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // Positions map onto mCouponsList, which holds exactly what the adapter shows,
                // whether collapsed to two items or expanded.
                CashCoupon cashCoupon = mCouponsList.get(position);
                // Activity coupons (is_activity == 1) open the deals page with id and name; all
                // other coupons open the coupon detail page with the id only. Both forward the
                // caller's "source" value.
                if (cashCoupon.getIs_activity() == 1) {
                    Intent intent = new Intent(StoreDetailActivity.this, DealsDetailActivity.class);
                    intent.putExtra("key_coupon_id", cashCoupon.getId());
                    intent.putExtra("key_coupon_name", cashCoupon.getName());
                    intent.putExtra("source", getIntent().getIntExtra("source", 0));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(StoreDetailActivity.this, CouponsDetailActivity.class);
                    intent.putExtra("source", getIntent().getIntExtra("source", 0));
                    intent.putExtra("key_coupon_id", cashCoupon.getId());
                    startActivity(intent);
                }
            }
        });
        
        // Builds the reservation prompt text, which depends only on string resources, so it can
        // run before the store data arrives.
        setCommentReserve();
    }
    
    /**
     * Reports a notification message as read, using the user id stored in preferences and the
     * given message id. Both outcomes are only logged, so a failure here never affects the page.
     */
    private void readMyMessage(int messageId) {
        int uid = PreferenceUtils.getInt("key_user_id");
        ParamUtils params = new ParamUtils();
        params.addBizParam("uid", uid);
        params.addBizParam("mid", messageId);
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("readMyMessage"), params
                .getRequestParams(),
                new RequestCallBack<String>() {
                    public void onStart() {
                    };

                    public void onCancelled() {
                    };

                    @Override
                    public void onSuccess(ResponseInfo<String> arg0) {
                        Log.e("readMyMessage", "success");
                    }

                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        Log.e("readMyMessage", arg1, arg0);
                    }
                });                                      
    }
    
    /**
     * Appends a fixed suffix to the resource text and colours only that suffix. The span starts at
     * part1.length() and ends at total.length(), so the resource part keeps the view's default
     * colour.
     */
    private void setCommentReserve() {
    	String part1 = getString(R.string.comment_reserve);
    	String total = part1 + "进行预约";
    	SpannableStringBuilder builder = new SpannableStringBuilder(total);
    	ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#ffbc30"));
    	// SPAN_EXCLUSIVE_INCLUSIVE makes text inserted at the end of the range take the same
    	// colour.
    	builder.setSpan(redSpan, part1.length(), total.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    	mCommentReserve.setText(builder);
    }

    /**
     * 更多
     *
     * @param v
     */
    @OnClick(R.id.more_layout)
    public void more(View v) {
        // Expands the coupon list. It hides the "more" row, shows the collapse row and binds an
        // adapter over the full list, which makes mCouponsList the same list object as
        // mAllCouponsList.
        moreLayout.setVisibility(View.GONE);
        mCollapseLayout.setVisibility(View.VISIBLE);
        mCouponsList = mAllCouponsList;
        int source = getIntent().getIntExtra("source", 0);
        mCouponsAdapter = new CouponsListAdapter(this, mCouponsList, source);
        mCouponsListView.setAdapter(mCouponsAdapter);
    }

    /**
     * 折叠
     *
     * @param v
     */
    @OnClick(R.id.collapse_layout)
    public void collapse(View v) {
        Logger.getLogger().d("mAllCouponsList: " + mAllCouponsList);
        // Rebuilds the two-item preview. With five coupons the list gets items 0 and 1, and the
        // "more" text is formatted with 5 - 2 = 3.
        mCouponsList = new ArrayList<CashCoupon>();
        if (mAllCouponsList != null && mAllCouponsList.size() > 2) {
            for (int i = 0; i < 2; i++) {
                mCouponsList.add(mAllCouponsList.get(i));
            }
        }

        moreLayout.setVisibility(View.VISIBLE);
        if (mAllCouponsList != null) {
            // Sets the "more" label from the number of coupons hidden by the two-item preview.
            moreItem.setText(String.format(getString(R.string.more_coupons), mAllCouponsList.size() - 2));
        }
        mCollapseLayout.setVisibility(View.GONE);
        int source = getIntent().getIntExtra("source", 0);
        // A new adapter is created rather than updating the old one, so the list view and
        // mCouponsList stay in step.
        mCouponsAdapter = new CouponsListAdapter(this, mCouponsList, source);
        mCouponsListView.setAdapter(mCouponsAdapter);
    }
    
    /**
     * 套餐更多
     *
     * @param v
     */
    @OnClick(R.id.more_pack_layout)
    public void morePack(View v) {
        // Expands the pack list to all products, mirroring more() for coupons.
        morePackLayout.setVisibility(View.GONE);
        mCollapsePackLayout.setVisibility(View.VISIBLE);
        mProductsList = mAllProducts;
        int source = getIntent().getIntExtra("source", 0);
        // The adapter also receives the car, the loaded store and the caller's "source",
        // presumably so each pack row can be tied to this car and store.
        mPackAdapter = new PackListAdapter(mProductsList, this, true, mCar, mStoreInfo, source);
        mPackListView.setAdapter(mPackAdapter);
    }

    /**
     * 套餐折叠
     *
     * @param v
     */
    @OnClick(R.id.collapse_pack_layout)
    public void collapsePack(View v) {
        Logger.getLogger().d("mAllProducts: " + mAllProducts);
        // Rebuilds the two-product preview; with four products it keeps items 0 and 1 and reports
        // 4 - 2 = 2 more.
        mProductsList = new ArrayList<Products>();
        if (mAllProducts != null && mAllProducts.size() > 2) {
            for (int i = 0; i < 2; i++) {
                mProductsList.add(mAllProducts.get(i));
            }
        }

        morePackLayout.setVisibility(View.VISIBLE);
        if (mAllProducts != null) {
            morePackItem.setText(String.format(getString(R.string.more_pack), mAllProducts.size() - 2));
        }

        mCollapsePackLayout.setVisibility(View.GONE);
        int source = getIntent().getIntExtra("source", 0);
        mPackAdapter = new PackListAdapter(mProductsList, this, true, mCar, mStoreInfo, source);
        mPackListView.setAdapter(mPackAdapter);
    }

    /**
     * 车型ID，依次取车款、车系、品牌
     */
    private String getBrandid() {
    	// Returns the most specific non-empty car id: model, then series, then brand. A car with
    	// an empty model id and series id "37" yields "37", and no car at all yields "". The
    	// result becomes a parameter of the getStore URL.
    	String carId = "";
    	if (mCar != null) {
    		String modelId = mCar.getModelId();
    		if (!TextUtils.isEmpty(modelId)) {
        		carId = modelId;
        	} else {
        		String seriesId = mCar.getSeriesId();
        		if (!TextUtils.isEmpty(seriesId)) {
        			carId = seriesId;
        		} else {
        			String brandId = mCar.getBrandId();
        			if (!TextUtils.isEmpty(brandId)) {
        				carId = brandId;
        			}
        		}
        	}
    	}
    	return carId;
    }

    /**
     * Pull-to-refresh reloads with isShowFailView false, so a failed refresh leaves the current
     * content on screen and only shows the network error dialog.
     */
    @Override
    public void onRefresh() {
        loadStoreDetail(mStoreId, false);
    }

    /**
     * Copies the fix into the shared coordinate fields before checking it. An unusable fix
     * (Double.MIN_VALUE or 0.0 in either coordinate) starts an asynchronous location request whose
     * callback stores new coordinates and loads; a usable fix loads at once.
     */
    private void setStoreDetail(BDLocation location) {
        mLongitude = location.getLongitude();
        mLatitude = location.getLatitude();
        if (mLongitude == Double.MIN_VALUE || mLatitude == Double.MIN_VALUE || mLongitude == 0.0 || mLatitude == 0.0) {
            GPS.getInstance().requestLocation(new GPS.MyLocationListener() {
                @Override
                public void onReceiveLocation(MyLocation location) {
                    mLongitude = location.getBdLoc().getLongitude();
                    mLatitude = location.getBdLoc().getLatitude();
                    loadStoreDetail(mStoreId, true);
                }
            }, true);
        } else {
            loadStoreDetail(mStoreId, true);
        }
    }


    /**
     * 根据当前位置发起导航
     *
     * @param location
     */
    private void setNavLocation(BDLocation location) {
        // Hides the spinner that navigation() showed, then stores the new fix and address for
        // launchNavigator. A zero latitude or longitude is treated as having no fix, and a toast
        // is shown instead of starting a route.
        mLoadingView.setVisibility(View.GONE);
        mLongitude = location.getLongitude();
        mLatitude = location.getLatitude();
        mAddrStr = location.getAddrStr();
        if (mLatitude != 0.0 && mLongitude != 0.0) {
            // Route runs from the user's position to the store's coordinates. mStoreInfo must
            // already be loaded for this call to work.
            launchNavigator(mLongitude, mLatitude, mStoreInfo.getLng(), mStoreInfo.getLat());
        } else {
            ToastUtils.show(StoreDetailActivity.this, R.string.no_location_to_draw_route);
        }
    }

    /**
     * Both points are created with the BD09_MC coordinate type. The start point is labelled with
     * the current address and the end point with the store name.
     */
    private void launchNavigator(double sLongitude, double sLatitude, double eLongitude, double eLatitude) {
        BNaviPoint sPoint = new BNaviPoint(sLongitude, sLatitude, mAddrStr, BNaviPoint.CoordinateType.BD09_MC);
        BNaviPoint ePoint = new BNaviPoint(eLongitude, eLatitude, mStoreInfo.getName(), BNaviPoint.CoordinateType.BD09_MC);
        BaiduNaviManager.getInstance().launchNavigator(StoreDetailActivity.this, sPoint, ePoint,
                2, true, 1,
                new BaiduNaviManager.OnStartNavigationListener() {
                    @Override
                    public void onJumpToNavigator(Bundle config) {
                        // The engine passes its configuration as a Bundle, which is forwarded
                        // unchanged to the navigator screen.
                        Intent intent = new Intent(StoreDetailActivity.this, BNavigatorActivity.class);
                        intent.putExtras(config);
                        startActivity(intent);
                    }

                    @Override
                    public void onJumpToDownloader() {
                    }
                });
    }

    /**
     * 加载门店详情
     */
    private void loadStoreDetail(int storeId, final boolean isShowFailView) {
        // Requests the store by id, the car id from getBrandid and the caller's "source", all of
        // which go into the getStore URL. isShowFailView is true for the first load and for
        // reload(), and false for pull-to-refresh.
        HttpUtils http = new HttpUtils();
        int source = getIntent().getIntExtra("source", 0);
        String url = UrlUtils.getUrl("getStore", storeId, getBrandid(), source);
        http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {

            @Override
            public void onStart() {

            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Each outcome stops the refresh spinner, whether the load was started by a swipe
                // or not.
                swipeLayout.setRefreshing(false);
                Logger.getLogger().d("getStore really data:" + responseInfo.result);
                // The detail view is shown even when the response reports an error; the else
                // branch then hides its sections and closes the page.
                showDetailView();
                if (Parser.isSuccess(responseInfo)) {
                    // Stored before init runs because init and the later click handlers (pay,
                    // navigate, reserve, pack adapters) all read mStoreInfo.
                    mStoreInfo = Parser.toDataEntity(responseInfo, Stores.class);
                    init(mStoreInfo);
                } else {
                    // An unsuccessful response means the store does not exist for this request, so
                    // the content sections are hidden before the toast and finish().
                    mAddress.setVisibility(View.GONE);
                    mOfficeHours.setVisibility(View.GONE);
                    mCouponsLayout.setVisibility(View.GONE);
                    mBlankLayout4.setVisibility(View.GONE);
                    mBlankLayout2.setVisibility(View.GONE);
                    mPackLayout.setVisibility(View.GONE);
                    moreLayout.setVisibility(View.GONE);
                    morePackLayout.setVisibility(View.GONE);
                    ToastUtils.show(StoreDetailActivity.this, getString(R.string.store_unexist));
                    finish();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                swipeLayout.setRefreshing(false);
                // The full failure view with its reload button is shown only on first load or
                // reload. A failed refresh keeps what is already displayed.
                if (isShowFailView) {
                    showLoadFailLayout();
                }
                showNetworkErrorDialog();
            }
        });
    }

    /**
     * loading
     */
    protected void showLoading() {
        // Loading state: the spinner is shown, and the failure and detail views are hidden so only
        // one of the three states is visible.
        mLayoutLoading.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadFailLayout.setVisibility(View.GONE);
        mDetailLayout.setVisibility(View.GONE);
    }

    /**
     * Content state, used after any server response whether or not it reports success.
     */
    private void showDetailView() {
        mLayoutLoading.setVisibility(View.GONE);
        mLoadFailLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mDetailLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Failure state; it leaves mDetailLayout as it was, which after a first-load failure is still
     * hidden from showLoading.
     */
    private void showLoadFailLayout() {
        mLayoutLoading.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mLoadFailLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 重新加载
     *
     * @param v
     */
    @OnClick(R.id.layout_reload)
    public void reload(View v) {
    	// Repeats onCreate's location-then-load sequence from the reload button. Here the
    	// asynchronous callback goes through setStoreDetail, so its coordinates are validated
    	// again.
    	showLoading();
        MyLocation location = GPS.getInstance().syncRequestLocation();
        if (location != null && location.getBdLoc() != null) {
        	setStoreDetail(location.getBdLoc());

        } else {
            GPS.getInstance().requestLocation(new GPS.MyLocationListener() {
                @Override
                public void onReceiveLocation(MyLocation location) {
                	setStoreDetail(location.getBdLoc());
                }
            }, true);
        }
    }

    /**
     * 门店图片详情
     *
     * @param v
     */
    @OnClick(R.id.imgView)
    public void imageDetail(View v) {
        // Opens the picture viewer only once the store is loaded and has at least one image; the
        // list is passed as a Serializable extra.
        if (mStoreInfo != null) {
            List<Images> imagesList = mStoreInfo.getImages();
            if (imagesList.size() > 0) {
                Intent intent = new Intent(StoreDetailActivity.this, PictureDetailActivity.class);
                intent.putExtra("key_images", (Serializable) imagesList);
                startActivity(intent);
            }
        }
    }

    /**
     * 拨打门店电话
     *
     * @param v
     */
    @OnClick(R.id.tv_call)
    public void call(View v) {
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call, so
        // no call permission is needed.
        if (mStoreInfo != null) {
            String tel = mStoreInfo.getTel();
            Uri uri = Uri.parse("tel:" + tel);
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            startActivity(intent);
        }
    }

    /**
     * 门店地址
     *
     * @param v
     */
    @OnClick(R.id.address)
    public void address(View v) {
        // Sends the store name and coordinates to the map page; nothing happens before the store
        // has loaded.
        if (mStoreInfo != null) {
            Intent intent = new Intent(StoreDetailActivity.this, StoreAddressActivity.class);
            intent.putExtra("key_store_name", mStoreInfo.getName());
            intent.putExtra("key_lat", mStoreInfo.getLat());
            intent.putExtra("key_lng", mStoreInfo.getLng());
            startActivity(intent);
        }
    }

    /**
     * 门店详情
     *
     * @param v
     */
    @OnClick(R.id.tv_info)
    public void storeDetail(View v) {
        // Passes the whole store object under "key_descroption", so the receiving page must read
        // that exact key.
        if (mStoreInfo != null) {
            Intent intent = new Intent(StoreDetailActivity.this, StoreInfoActivity.class);
            intent.putExtra("key_descroption", mStoreInfo);
            startActivity(intent);
        }
    }

    /**
     * 导航
     *
     * @param v
     */
    @OnClick(R.id.navigation)
    public void navigation(View v) {
    	// Uses only a location that is already available synchronously; unlike loading, it does
    	// not wait for an asynchronous fix and shows a toast instead.
    	mLoadingView.setVisibility(View.VISIBLE);
        MyLocation location = GPS.getInstance().syncRequestLocation();
        if (location != null && location.getBdLoc() != null) {
            setNavLocation(location.getBdLoc());
        } else {
            mLoadingView.setVisibility(View.GONE);
            ToastUtils.show(StoreDetailActivity.this, R.string.no_location_to_draw_route);
        }
    }

    /**
     * 初始化数据
     *
     * @param info
     */
    void init(Stores info) {
        // Renders a loaded store into every section and sets the visibility of each. It also
        // starts the follow-state query and rebuilds the coupon and pack adapters, so a refresh
        // replaces their contents entirely. A null store leaves the page unchanged.
        if (info != null) {
            loadFollow(info.getId());
            String name = info.getName();
            mName.setText(name);

            // Grade is rounded to two decimals and halved for the rating bar, so 8.456 becomes
            // "8.46" and then 4.23 stars. Locale.US keeps '.' as the decimal separator so that
            // Double.valueOf can parse the formatted text.
            double star = info.getGrade();
            DecimalFormat sdf   =   new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
            String sformat      =   sdf.format(star);
            mStar.setRating((float)((Double.valueOf(sformat)/2)));

            mAddress.setText(info.getAddr());
            mOfficeHours.setText(String.format(getString(R.string.office_hours),
                    info.getOffice_hours()));

            // 买单
            setPayBillLayout(info.getPay_bill());

            // 计算距离
            if (mLatitude == Double.MIN_VALUE || mLongitude == Double.MIN_VALUE || mLongitude == 0.0 || mLatitude == 0.0) {
                mTvDistance.setVisibility(View.INVISIBLE);
            } else {
                LatLng pointA = new LatLng(mLatitude, mLongitude);
                LatLng pointB = new LatLng(info.getLat(), info.getLng());
                // The result is treated as metres and converted to kilometres with two decimals,
                // so 2345.6 is shown as "2.35km". A zero distance leaves the text view as it was.
                double distance = DistanceUtil.getDistance(pointA, pointB);
                if (distance > 0) {
                    distance = distance / 1000;
                    mTvDistance.setVisibility(View.VISIBLE);
                    mTvDistance.setText(String.format("%.2f", distance) + "km");
                }
            }

            String icon = info.getIcon();
            mBitmapUtils.display(mStoreImage, icon);
            // 券
            mAllCouponsList = info.getCoupons();
            mCouponsList = new ArrayList<CashCoupon>();
            if (mAllCouponsList != null && mAllCouponsList.size() > 2) {
                for (int i = 0; i < 2; i++) {
                    mCouponsList.add(mAllCouponsList.get(i));
                }
                moreLayout.setVisibility(View.VISIBLE);
                // The pack section is hidden here in both branches, but the product block further
                // down sets its final visibility, so this call must stay before that block.
                mPackLayout.setVisibility(View.GONE);
                moreItem.setText(String.format(getString(R.string.more_coupons), mAllCouponsList.size() - 2));

            } else {
                if (mAllCouponsList != null) {
                    mCouponsList.addAll(mAllCouponsList);
                }
                moreLayout.setVisibility(View.GONE);
                mPackLayout.setVisibility(View.GONE);
            }
            
            // The coupons section and its spacer appear only for a non-empty list; an empty or
            // null list also hides the "more" row.
            if (mAllCouponsList != null && mAllCouponsList.size() > 0) {
            	mCouponsLayout.setVisibility(View.VISIBLE);
            	mBlankLayout4.setVisibility(View.VISIBLE);
            	int source = getIntent().getIntExtra("source", 0);
            	mCouponsAdapter = new CouponsListAdapter(this, mCouponsList, source);
                mCouponsListView.setAdapter(mCouponsAdapter);
            } else {
                mCouponsLayout.setVisibility(View.GONE);
                mBlankLayout4.setVisibility(View.GONE);
                moreLayout.setVisibility(View.GONE);
            }

            // Products use the same two-item preview as coupons, with morePackLayout and the
            // collapse row starting hidden when everything already fits.
            mAllProducts = info.getProducts();
            mProductsList = new ArrayList<Products>();
            if (mAllProducts != null && mAllProducts.size() > 2) {
                for (int i = 0; i < 2; i++) {
                    mProductsList.add(mAllProducts.get(i));
                }
                morePackLayout.setVisibility(View.VISIBLE);
                mCollapsePackLayout.setVisibility(View.GONE);
                morePackItem.setText(String.format(getString(R.string.more_pack),  mAllProducts.size() - 2));

            } else {
                if (mAllProducts != null) {
                    mProductsList.addAll(mAllProducts);
                }
                morePackLayout.setVisibility(View.GONE);
                mCollapsePackLayout.setVisibility(View.GONE);
            }
            //套餐
            if (mAllProducts != null && mAllProducts.size() > 0) {
            	mPackLayout.setVisibility(View.VISIBLE);
            	mBlankLayout2.setVisibility(View.VISIBLE);
            	int source = getIntent().getIntExtra("source", 0);
            	mPackAdapter = new PackListAdapter(mProductsList, this, true, mCar, mStoreInfo, source);
                mPackListView.setAdapter(mPackAdapter);
            } else {
            	mPackLayout.setVisibility(View.GONE);
            	mBlankLayout2.setVisibility(View.GONE);
            	morePackLayout.setVisibility(View.GONE);
            	int source = getIntent().getIntExtra("source", 0);
            	if (PreferenceUtils.getInt("key_user_id") != 0 && source > 0) {
            		ToastUtils.show(this, "没有符合您车型的活动套餐！");
            	}
            }
            
            // The bounds check guards against positions outside mProductsList, which holds only
            // the items currently displayed. The chosen product opens with its id, the car and the
            // store.
            mPackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                    if (mProductsList != null && mProductsList.size() > 0 && position < mProductsList.size()) {
                    	Products product = mProductsList.get(position);
                        Intent intent = new Intent(StoreDetailActivity.this, PackDetailActivity.class);
                        intent.putExtra("key_product_id", product.getId());
                        intent.putExtra("key_car", mCar);
                        intent.putExtra("key_store", mStoreInfo);
                        intent.putExtra("source", getIntent().getIntExtra("source", 0));
                        startActivity(intent);
                    }
                }
            });

            // 最新评价
            mComments = info.getComments();
            if (mComments != null) {
                List<CommentsList> commentsList = mComments.getList();
                if (commentsList != null && commentsList.size() > 0) {
                    mUserEvaluationLayout.setVisibility(View.VISIBLE);
                    mBlankLayout5.setVisibility(View.VISIBLE);
                    
                    CommentsList comment = commentsList.get(0);
                    mUserName.setText(comment.getUser_name());

                    // Same two-decimal, halved scale as the store rating, so a grade of 7.0 shows
                    // 3.5 stars.
                    double grade = comment.getGrade();
                    DecimalFormat df    =   new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
                    String format       =   df.format(grade);
                    mUserStar.setRating((float)((Double.valueOf(format) / 2)));
                    mTime.setText(comment.getCreate_time());
					
					String content = comment.getContent();
					// An empty comment body hides the text view instead of leaving a blank line.
					if(TextUtils.isEmpty(content)){
						mContent.setVisibility(View.GONE);
					}else{
						mContent.setVisibility(View.VISIBLE);
						mContent.setText(content);
					}
					

                    // 设置评论回复内容
                    String replyContent = comment.getReply_content();
                    if (TextUtils.isEmpty(replyContent)) {
                        mReplyLayout.setVisibility(View.GONE);
                    } else {
                        mReplyLayout.setVisibility(View.VISIBLE);
                        // The reply is placed into the store_reply format string, and a fixed
                        // leading range of the result gets the blue span.
                        String store = String.format(getResources().getString(R.string.store_reply), replyContent);
                        SpannableStringBuilder spanStore = new SpannableStringBuilder(store);
                        int storeColor = getResources().getColor(R.color.blue);
                        spanStore.setSpan(new ForegroundColorSpan(storeColor), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mReplyContent.setText(spanStore);
                    }


                    // The "more comments" text is set only when there are at least two comments.
                    // The red span runs from the start of the string up to the "条评论" suffix, so it
                    // covers the count in front of that suffix.
                    if (mComments.getTotal_num() > 1) {
                        String num = String.format(getResources().getString(R.string.more_comments),
                                mComments.getTotal_num());

                        SpannableStringBuilder spanNum = new SpannableStringBuilder(num);
                        int index = num.indexOf("条评论");
                        int numColor = getResources().getColor(R.color.red);
                        spanNum.setSpan(new ForegroundColorSpan(numColor), 0, index, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        mNum.setText(spanNum);
                    }

                    // 评价图片网格
                    List<String> imagesUrls = comment.getImages();
                    // Images from the shown comment fill the grid; a null or empty list hides the
                    // grid.
                    if (imagesUrls == null || imagesUrls.size() == 0) {
                        mGridView.setVisibility(View.GONE);
                    } else {
                        mGridView.setVisibility(View.VISIBLE);
                        mCommentsImagesAdapter = new CommentsImagesAdapter(this, imagesUrls);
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
     * Shows the pay-bill row and its spacer only when pay-bill data exists and store_enable is 1,
     * and uses sale_desc as the row text. A null PayBill hides both.
     */
    private void setPayBillLayout(PayBill payBill) {
        if (payBill != null && payBill.getStore_enable() == 1) {
            mPayLayout.setVisibility(View.VISIBLE);
            mBlankLayout1.setVisibility(View.VISIBLE);
            mTvBillDetail.setText(payBill.getSale_desc());
        } else {
            mPayLayout.setVisibility(View.GONE);
            mBlankLayout1.setVisibility(View.GONE);
        }
    }
    
    /**
     * Logged-in users (a non-zero stored user id) go to the payment page with the store name, the
     * id and the pay_bill flag. Everyone else is sent to login.
     */
    @OnClick(R.id.layout_paybill)
    public void pay(View v) {
    	if (PreferenceUtils.getInt("key_user_id") != 0) {
            Intent intent = new Intent();
            intent.setClass(this, PayWaysActivity.class);
            intent.putExtra("key_store_name", mStoreInfo.getName());
            intent.putExtra("key_store_id", mStoreId);
            intent.putExtra("pay_bill", true);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 预约
     *
     * @param v
     */
    @OnClick(R.id.reserve_layout)
    public void reserve(View v) {
        // Requires a stored user id. The store is attached only once it has loaded, while "source"
        // is always forwarded.
        if (PreferenceUtils
                .getInt("key_user_id") != 0) {
            Intent intent= new Intent(this,CommentReserveActivity.class);
            if(mStoreInfo!=null){
                intent.putExtra("key_store",mStoreInfo);
            }
            intent.putExtra("source", getIntent().getIntExtra("source", 0));
            startActivity(intent);
        } else {
            Intent intent = new Intent(StoreDetailActivity.this, LoginActivity.class);
            startActivity(intent);
        }
    }


    /**
     * 是否关注门店
     */
    private void loadFollow(int store_id) {
        // Queries follow state only for a logged-in user; without one the icon shows "not
        // followed". Called from init and onResume, so the state is refreshed each time the page
        // returns to the foreground.
        int uid = PreferenceUtils.getInt("key_user_id");
        if (uid != 0) {
            HttpUtils http = new HttpUtils();
            // Short five-second limits for cache expiry and timeouts, so a slow follow check is
            // not left hanging for long.
            http.configCurrentHttpCacheExpiry(5000);
            http.configSoTimeout(5000);
            http.configTimeout(5000);
            String url = UrlUtils.getUrl("isFollowed", (Object) uid, (Object) store_id);
            http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {

                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    if (Parser.isSuccess(responseInfo)) {
                        Followe followe = Parser.toDataEntity(responseInfo, Followe.class);
                        if (followe != null) {
                            int isFollowed = followe.getIs_followed();
                            // A followed store shows the followed icon and sets isFocus, so the
                            // next tap asks before unfollowing.
                            if (isFollowed == 1) {
                                mFocus.setVisibility(View.GONE);
                                StoreDetailActivity.this.isFocus = true;
                                mFocus.setImageResource(R.drawable.focused_icon);
                                mFocus.setVisibility(View.VISIBLE);
                            } else {
                                // isShowFocus makes the follow prompt appear at most once per
                                // activity instance, across repeated resumes. The "key_is_show"
                                // preference, set by close(), suppresses it for good, but
                                // isShowFocus is set either way.
                                if (!isShowFocus) {
                                    StoreDetailActivity.this.isFocus = false;
                                    if(!PreferenceUtils.getBoolean("key_is_show")){
                                        startTiming();
                                        mFocusLayout.setVisibility(View.VISIBLE);
                                        mCloseImage.setVisibility(View.VISIBLE);
                                    }
                                    isShowFocus = true;
                                }

                                mFocus.setImageResource(R.drawable.unfocus_icon);
                                mFocus.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A successful response without a Followe entity is handled like "not
                            // followed".
                            if (!isShowFocus) {
                                StoreDetailActivity.this.isFocus = false;
                                if(!PreferenceUtils.getBoolean("key_is_show")){
                                    startTiming();
                                    mFocusLayout.setVisibility(View.VISIBLE);
                                    mCloseImage.setVisibility(View.VISIBLE);
                                }
                                isShowFocus = true;
                            }

                            mFocus.setImageResource(R.drawable.unfocus_icon);
                            mFocus.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    // A failed check also falls back to "not followed", including the one-time
                    // prompt, so the icon is always made visible.
                    if (!isShowFocus) {
                        if(!PreferenceUtils.getBoolean("key_is_show")){
                            startTiming();
                            mFocusLayout.setVisibility(View.VISIBLE);
                            mCloseImage.setVisibility(View.VISIBLE);
                        }
                        isShowFocus = true;
                    }

                    mFocus.setImageResource(R.drawable.unfocus_icon);
                    mFocus.setVisibility(View.VISIBLE);
                    isFocus = false;
                }
            });
        } else {
            mFocus.setImageResource(R.drawable.unfocus_icon);
            mFocus.setVisibility(View.VISIBLE);
            isFocus = false;
        }
    }

    @OnClick({ R.id.focus_layout, R.id.imgBtn_title_right })
    public void focus(View v) {
    	// Skips the action while the activity is closing, so no dialog or request starts on a page
    	// being torn down.
    	if (isFinishing()) {
    		return;
    	}

        if (!NetworkUtils.isNetworkAvailable(StoreDetailActivity.this)) {
        	ToastUtils.show(StoreDetailActivity.this, R.string.network_not_conn);
        } else {
            // Toggles by the last known state: following asks for confirmation before unfollowing,
            // and not following sends the follow request directly.
            if (isFocus) {
                confirmDestroy();
            } else {
                focusStore();
            }
        }
    }

    /**
     * 门店取消关注确认dialog
     */
    void confirmDestroy() {
        // Only choice 0 of R.array.confirm_type triggers the unfollow; every other choice, and the
        // negative button, just closes the dialog.
        CancleChoiceDialog.Builder builder = new CancleChoiceDialog.Builder(this);
        builder.setItems(R.array.confirm_type, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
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
     * Opens the full comment list for this store's id; it works even before the store details have
     * loaded.
     */
    @OnClick(R.id.all_layout)
    public void allComments(View v) {
        Intent intent = new Intent(this, CommentsListActivity.class);
        intent.putExtra("key_store_id", mStoreId);
        startActivity(intent);
    }

    /**
     * 定义一个handler用于接受Runnable的消息
     */
    private Handler mCountDownHandler = new Handler(Looper.getMainLooper()) {
        // Bound to the main looper so the views can be changed from the countdown thread's
        // message. Only arg1 == 1 hides the prompt; other messages are ignored.
        public void handleMessage(Message msg) {
            if (msg.arg1 == 1) {
                // 进行具体的UI操作，不能进行耗时的操作
                mFocusLayout.setVisibility(View.GONE);
                mCloseImage.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Countdown length in seconds for the follow prompt.
     */
    private int defaultTimeDuration = 5;
    /**
     * Seconds left in the countdown; 0 means no countdown is running, which startTiming and close
     * both depend on.
     */
    private int currentRestTime = 0;
    /**
     * Set after the first follow-state result so the prompt and countdown are not started again
     * for this activity instance.
     */
    private boolean isShowFocus = false;

    /**
     * 开始倒计时
     */
    private void startTiming() {
        // Starts a countdown only when none is running. A background thread counts down once per
        // second from five, then posts arg1 = 1 so the handler hides the prompt on the main
        // thread.
        if (currentRestTime == 0) {
            currentRestTime = defaultTimeDuration;
            new Thread(new Runnable() {
                @Override
                public void run() {

                    do {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Because close() can set the counter to 0 during a sleep, the decrement
                        // can reach -1; the loop condition is "> 0", so it still ends.
                        currentRestTime--;
                        Logger.getLogger().d(currentRestTime);
                    } while (currentRestTime > 0);

                    if (mCountDownHandler != null) {
                        Message message = mCountDownHandler.obtainMessage();
                        message.arg1 = 1;
                        mCountDownHandler.sendMessage(message);
                    }
                }
            }).start();
        }
    }

    /**
     * Hides the prompt at once, zeroes the countdown so a running thread finishes after its
     * current sleep, and stores "key_is_show" so later visits never show the prompt again.
     */
    @OnClick(R.id.close)
    public void close(View v) {
        currentRestTime = 0;
        mFocusLayout.setVisibility(View.GONE);
        mCloseImage.setVisibility(View.GONE);
        PreferenceUtils.put("key_is_show", true);
    }

    /**
     * 关注门店
     */
    private void focusStore() {
        // Posts the user id and store id to create a follow; the store id is 0 when the store has
        // not loaded. Only a parsed response with code 0 changes the UI, so any other code leaves
        // the current state silently.
        int uid = PreferenceUtils.getInt("key_user_id");
        if (uid != 0) {
            HttpUtils httpUtils = new HttpUtils();
            httpUtils.configSoTimeout(5000);
            httpUtils.configTimeout(5000);
            ParamUtils params = new ParamUtils();
            params.addBizParam("user_id", PreferenceUtils.getInt("key_user_id"));
            params.addBizParam("store_id", mStoreInfo == null ? 0 : mStoreInfo.getId());
            Logger.getLogger().d(UrlUtils.getUrl("createFollow"));
            httpUtils.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("createFollow"), params.getRequestParams(), new RequestCallBack<String>() {

                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    if (Parser.isSuccess(responseInfo)) {
                        Logger.getLogger().d(responseInfo.result);
                        RespEntity<Object> respEntity = Parser.toRespEntity(responseInfo, Object.class);
                        int code = respEntity.getCode();
                        // On success the prompt closes, the icon and isFocus switch to followed,
                        // and "key_is_focus" is stored in preferences.
                        if (code == 0) {
                            mFocusLayout.setVisibility(View.GONE);
                            mCloseImage.setVisibility(View.GONE);
                            mFocus.setVisibility(View.VISIBLE);
                            mFocus.setImageResource(R.drawable.focused_icon);
                            isFocus = true;
                            PreferenceUtils.put("key_is_focus", true);
                            if (!isFinishing()) {
                                ToastUtils.show(StoreDetailActivity.this, R.string.focus_success);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    // Network errors show a dialog unless the page is already closing.
                    if (!isFinishing()) {
                        showNetworkErrorDialog();
                    }
                }
            });
        } else {
            // With no stored user id the follow attempt becomes a prompt to log in.
            if (!isFinishing()) {
                ToastUtils.show(StoreDetailActivity.this, getResources().getString(R.string.toast_not_login));
                Intent intent = new Intent(StoreDetailActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * 解关注门店
     */
    private void destroyFocusStore() {
        // Reverse of focusStore: posts to destoryFollow, and on code 0 switches the icon and
        // isFocus back to "not followed". A missing store still sends id 0, and being logged out
        // redirects to login.
        int uid = PreferenceUtils.getInt("key_user_id");
        if (uid != 0) {
            HttpUtils httpUtils = new HttpUtils();
            httpUtils.configSoTimeout(5000);
            httpUtils.configTimeout(5000);
            ParamUtils params = new ParamUtils();
            params.addBizParam("user_id", PreferenceUtils.getInt("key_user_id"));
            params.addBizParam("store_id", mStoreInfo == null ? 0 : mStoreInfo.getId());
            Logger.getLogger().d(UrlUtils.getUrl("destoryFollow"));
            httpUtils.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("destoryFollow"), params.getRequestParams(), new RequestCallBack<String>() {

                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    if (Parser.isSuccess(responseInfo)) {
                        Logger.getLogger().d(responseInfo.result);
                        RespEntity<String> respEntity = Parser.toRespEntity(responseInfo, String.class);
                        int code = respEntity.getCode();
                        if (code == 0) {
                            mFocus.setImageResource(R.drawable.unfocus_icon);
                            mFocus.setVisibility(View.VISIBLE);
                            isFocus = false;
                            if (!isFinishing()) {
                                ToastUtils.show(StoreDetailActivity.this, R.string.cancel_focus_success);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    if (!isFinishing()) {
                        showNetworkErrorDialog();
                    }
                }
            });
        } else {
            if (!isFinishing()) {
                ToastUtils.show(StoreDetailActivity.this, getResources().getString(R.string.toast_not_login));
                Intent intent = new Intent(StoreDetailActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Resuming starts analytics page tracking and re-runs loadFollow, so a change made on another
     * screen, such as logging in, is reflected in the icon.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(this);
        loadFollow(mStoreId);
    }

    /**
     * Ends the analytics page session that onResume started, using the same page name.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
    }
}
