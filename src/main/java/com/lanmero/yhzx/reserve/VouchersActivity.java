/*
 * Shows a paged, pull-to-refresh list of the coupons that are valid for the product, car, store
 * and booking date and time passed in the launching intent, and returns the tapped coupon as the
 * result. onCreate binds mData to a VouchersAdapter, reads the extras and then requests page 1.
 * The callback in loadData clears mData on page 1, appends later pages, and uses has_next_page to
 * decide whether pull-up loading stays enabled. Refresh and the reload button start again at page
 * 1, while load-more asks for mCurrentPage + 1. The show methods switch the screen so that exactly
 * one of the loading, list and failure views is visible.
 */
package com.lanmero.yhzx.reserve;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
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
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.CashCoupon;
import com.lanmero.yhzx.http.resp.MyCashCouponList;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.LoadingView;
import com.lanmero.yhzx.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 选择抵用券
 */
@ContentView(R.layout.activity_vouchers)
public class VouchersActivity extends BaseActivity implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener {

	/*
	 * 总数据集
	 */
	private List<CashCoupon> mData = new ArrayList<CashCoupon>();
	/*
	 * 适配器
	 */
	private VouchersAdapter mAdapter;

	/*
	 * 加载失败页面
	 */
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;
	/*
	 * 没数据显示页面
	 */
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;

	/**
	 * Id of the current user, read from the app-wide user in onCreate and sent with every page
	 * request.
	 */
	private int uid;
	
	/**
	 * Product id from the launch intent, 0 when the extra is missing, and part of every coupon
	 * query.
	 */
	private int prouctid;
	/*
	 * 抵用券列表
	 */
	@ViewInject(R.id.listView_vouchers)
	private XListView mListView;

	/*
	 * 是否有更多
	 */
	private boolean mHasMore;

	/*
	 * 当前页数
	 */
	private int mCurrentPage;
	
	private int defaultTimeDuration = 5;
	private int currentRestTime = 0;
	private String order_date = "";//预约日期
	private String order_time = "";//预约时间
	/**
	 * Only the first coupon on a loaded page whose id equals this value is marked as in use; -1
	 * skips the matching.
	 */
	private int mInitCouponId = -1;//已选中的优惠券id，如果无传-1
	@ViewInject(R.id.layout_loading)
	private LinearLayout mLayoutLoading;
		
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;
	
	/**
	 * Car id and store id come from the intent and go unchanged into the coupon query; storeId
	 * defaults to 0.
	 */
	private String mCarId;
	private int storeId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewUtils.inject(this);
		showBackButton();

		// initView must run before loadData, because the response callback fills mData and
		// refreshes the adapter that initView creates.
		initView();

		uid = AppLoader.getInstance().getUser_2().getUid();
		Intent intent = getIntent();
		prouctid = intent.getIntExtra("key_product_id", 0);
		mCarId = intent.getStringExtra("key_car_id");
		storeId = intent.getIntExtra("key_store_id", 0);
		
		order_date = intent.getStringExtra("key_order_date");
		order_time = intent.getStringExtra("key_order_time");
		mInitCouponId = intent.getIntExtra("key_coupon_id", -1);
		// The extras are read before this call because loadData builds its request URL from them.
		loadData(1, true);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		setTitleText(R.string.choosevoucher);
		// The adapter is given this same list, so later code must clear and fill mData in place
		// rather than assign a new list, or the view would stop showing updates.
		mData = new ArrayList<CashCoupon>();
		mAdapter = new VouchersAdapter(this, R.layout.item_my_coupon_choose, mData);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
		
	}

	/**
	 * 加载分页数据
	 */
	private void loadData(final int page, final boolean isCache) {
		
		// Requests one page of ten coupons, filtered by product, user, car, store and booking
		// slot.
		String url = UrlUtils.getUrl("getValidCoupons", prouctid, uid, page,10,mCarId,storeId,order_date,order_time);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						// Only the first page swaps the screen for the loading view; later pages
						// keep the list on screen while they load.
						if (page == 1) {
							showLoading();
						}
					}

					@Override
					public void onCancelled() {
						if (page == 1) {
							showLoadFailLayout();
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						if (Parser.isSuccess(responseInfo)) {

							if (page == 1) {// 有数据时显示
								showListView();
							}

							MyCashCouponList temp = Parser.toDataEntity(
									responseInfo, MyCashCouponList.class);

							// mCurrentPage advances only after a successful response, so a failed
							// load-more asks for the same next page when tried again.
							mCurrentPage = page;

							if (page == 1) {
								mData.clear();
							}
							//关联已选中的优惠券
							if(mInitCouponId != -1){
								for(CashCoupon coupon:temp.getList()){
									if(coupon.getId() == mInitCouponId){
										coupon.isUse = true;
										break;
									}
								}
							}
							mData.addAll(temp.getList());

							if (mData.size() == 0) {// 显示没数据界面
								mEmptyView.setVisibility(View.VISIBLE);
							} else {
								mEmptyView.setVisibility(View.GONE);
							}

							// A has_next_page of 1 enables pull-up loading in fillListView, and
							// any other value disables it.
							if (temp.getHas_next_page() == 1) {
								mHasMore = true;
							} else {
								mHasMore = false;
							}

							fillListView();

						} else {// 显示加载失败界面

							// On a rejected response the first page switches to the failure view,
							// while a later page only ends the load-more state and keeps the rows
							// already shown; both cases toast the server message.
							if (page == 1) {
								showLoadFailLayout();
							} else {
								mListView.stopLoadMore();
							}

							RespEntity<String> entity = Parser.toRespEntity(
									responseInfo, String.class);

							ToastUtils.show(VouchersActivity.this,
									entity.getMsg());
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {

						// A network failure on a later page keeps the existing rows and shows the
						// network error dialog instead of the failure view.
						if (page == 1) {
							showLoadFailLayout();
						} else {
							mListView.stopLoadMore();
							showNetworkErrorDialog();
						}

					}
				});

	}

	/**
	 * Runs only after mData and mHasMore are updated, so the redrawn rows and the pull-load flag
	 * come from the same page; it also stamps the refresh time and ends both the refresh and
	 * load-more states.
	 */
	@SuppressLint("SimpleDateFormat")
	private void fillListView() {

		mAdapter.notifyDataSetChanged();

		if (mHasMore) {
			mListView.setPullLoadEnable(true);
		} else {
			mListView.setPullLoadEnable(false);
		}

		mListView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date()));
		mListView.stopRefresh();
		mListView.stopLoadMore();

	}
	

	
	/**
	 * 显示加载进度条
	 */
	protected void showLoading() {
		mListView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		
		mLayoutLoading.setVisibility(View.VISIBLE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
		
		
	}
	
	/**
	 * 显示数据List界面(联网成功时)
	 */
	protected void showListView() {
		mLoadFailLayout.setVisibility(View.GONE);
		
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * 显示加载失败试图
	 */
	protected void showLoadFailLayout() {
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
		
	}

	@Override
	public void onRefresh() {
		loadData(1, false);
	}

	@Override
	public void onLoadMore() {
		// Asks for the page after the last one that loaded successfully; for example, once pages 1
		// and 2 have loaded, mCurrentPage is 2 and this requests page 3.
		loadData(mCurrentPage + 1, false);
	}


	@OnClick(R.id.layout_reload)
	public void reloadClick(View v) {
		onRefresh();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the list header, so list position n maps to mData index n - 1; tapping
		// position 3, for example, picks mData.get(2). Positions out of range are ignored.
		if(position<=0 || position-1>=mData.size()) return;//headerview
		CashCoupon coupon = mData.get(position-1);
		
		// The tapped coupon's flag is flipped, so tapping the already selected coupon returns it
		// with isUse false, and tapping any other coupon returns it with isUse true.
		if(coupon.isUse){
			coupon.isUse = false;
		}else{ 
			coupon.isUse = true;
		}
		
		// The whole CashCoupon object is returned under key_coupon_id, and the screen closes at
		// once with RESULT_OK.
		Intent intent = new Intent();
		intent.putExtra("key_coupon_id", coupon);
		setResult(RESULT_OK, intent);
		finish();
		
	}

}
