/*
 * Shows one tab of the user's cash coupons as a pull-to-refresh list that loads ten coupons per
 * page from the getMyCoupons endpoint. The coupon status comes from the arguments in onCreate and
 * is sent with every request. onViewCreated builds the adapter over mData and requests page 1.
 * Refresh requests page 1 again and replaces mData, while load-more requests mCurrentPage + 1 and
 * appends to it. The isLoading flag lets only one request run at a time, and a row click opens the
 * detail screen for that coupon's id.
 */
package com.lanmero.yhzx.me;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.lanmero.api.HttpUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.BaseListFragment;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.CashCoupon;
import com.lanmero.yhzx.http.resp.MyCashCouponList;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.me.adapter.MyCashCouponListAdapter;
import com.lanmero.yhzx.me.e.CashCouponStatus;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * (我的代金券列表) <br/>
 */
public class MyCashCouponFragment extends BaseListFragment implements AdapterView.OnItemClickListener {
    /**
     * Set after each successful page: true while fewer coupons are held than the server's total.
     * It decides whether the load-more gesture is enabled.
     */
    private boolean mHasMore = false;
    /**
     * True from the start of a request until its callback finishes; while it is set, loadListData
     * returns at once, so a refresh and a load-more never overlap.
     */
    private boolean isLoading = false;
    /**
     * Last page that loaded successfully. A failed load-more leaves it unchanged, so the next
     * attempt asks for the same page again.
     */
    private int mCurrentPage = 1;

    /**
     * The adapter reads this same list, so changes made here show once notifyDataSetChanged is
     * called.
     */
    private List<CashCoupon> mData;
    private MyCashCouponListAdapter mAdapter;
    private User mUser;
    
    /**
     * Chooses which coupons the server returns; when it is null, requests send status 0.
     */
    private CashCouponStatus mStatus;
    
    public MyCashCouponFragment() {
        super();
    }
    
    /**
     * The status also goes in the arguments, so a fragment the system restores through the
     * no-argument constructor gets it back in onCreate. Without one, requests send status 0.
     */
    public MyCashCouponFragment(CashCouponStatus status) {
        this.mStatus = status;
        Bundle args = new Bundle();
        args.putSerializable("key_status", status);
        setArguments(args);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mStatus = (CashCouponStatus) getArguments().getSerializable("key_status");
        }
        // Read once here; loadListData puts its uid into every request URL.
        mUser = AppLoader.getInstance().getUser_2();
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both status values handled here set the same empty text; any other value or a null
        // status leaves the text unchanged.
        if (mStatus != null) {
            switch (mStatus.value) {
            case 1:
                mEmptyView.setText(R.string.no_all_cash_counpon_list);
                break;
            case 2:
                mEmptyView.setText(R.string.no_all_cash_counpon_list);
                break;
            }
        }
        // The adapter must exist before the first load, because the success callback adds to mData
        // and notifies mAdapter.
        initListView();
        // 加载数据
        loadListData(1);
    }

    private void initListView() {
        mData = new ArrayList<CashCoupon>();
        mAdapter = new MyCashCouponListAdapter(getActivity(), R.layout.item_my_cash_coupon, mData);
        mListView.setAdapter(mAdapter);
        // Pull-down and pull-up gestures call back into onRefresh and onLoadMore on this fragment.
        mListView.setXListViewListener(this);
        mListView.setDivider(getResources().getDrawable(R.drawable.drawale_ccc));
        mListView.setDividerHeight(1);
        mListView.setBackgroundColor(Color.WHITE);
        mListView.setPadding(0, 0, 0, 0);
        mListView.setOnItemClickListener(this);
    }

    private void loadListData(int page) {
        if (isLoading) { return; }
        isLoading = true;
        final int status = mStatus != null ? mStatus.value : 0;
        Logger.getLogger().d(UrlUtils.getUrl("getMyCoupons", page, 10,
                                             mUser.getUid(), 0, status));

        HttpUtils http = new HttpUtils();
        // Asks for the given page with a page size of 10 for this user. Only page 1 switches the
        // whole screen between the loading, list and failure states.
        http.send(HttpRequest.HttpMethod.GET,
                  UrlUtils.getUrl("getMyCoupons",
                                  page, 10,
                                  mUser.getUid(), -1, status),
                  ParamUtils.getBaseRequestParams(),
                  new RequestCallBack<String>() {

                      @Override
                      public void onStart() {
                          // Only the first page shows the full-screen loading view; a later page
                          // leaves the current list on screen.
                          if (page == 1) {
                              showLoading();
                          }
                      }

                      @Override
                      public void onCancelled() {
                          if (page == 1) {
                              showLoadFailLayout();
                          }
                          mListView.stopRefresh();
                          mListView.stopLoadMore();
                          isLoading = false;
                      }

                      @Override
                      public void onSuccess(ResponseInfo<String> responseInfo) {

                          if (Parser.isSuccess(responseInfo)) {
                              Logger.getLogger().d(responseInfo.result);
                              if (page == 1) {
                                  showListView();
                              }
                              MyCashCouponList couponList = Parser.toDataEntity(responseInfo, MyCashCouponList.class);
                              // Recorded only after a successful response, so onLoadMore always
                              // continues from the last page that actually arrived.
                              mCurrentPage = page;
                              if (page == 1) {
                                  // Page 1 (initial load or refresh) replaces the list; any later
                                  // page is appended.
                                  mData.clear();
                              }
                              mData.addAll(couponList.getList());
                              if (mData.size() == 0) {
                                  mEmptyView.setVisibility(View.VISIBLE);
                              } else {
                                  mEmptyView.setVisibility(View.GONE);
                              }
                              // Example: with total_num 25, pages 1 and 2 leave 10 and 20 coupons,
                              // so more remain; after page 3 mData holds 25, mHasMore becomes
                              // false and load-more is turned off.
                              if (mData.size() < couponList.getTotal_num()) {
                                  mHasMore = true;
                              } else {
                                  mHasMore = false;
                              }
                              // 更新View
                              fillListView();

                          } else {
                              if (page == 1) {
                                  showLoadFailLayout();
                              }
                              // The error message from the response body is shown as a toast.
                              RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
                              ToastUtils.show(getActivity(), resp.getMsg());
                              mListView.stopRefresh();
                              mListView.stopLoadMore();
                          }
                          // Cleared after either branch so the next refresh or load-more can
                          // start.
                          isLoading = false;
                      }

                      @Override
                      public void onFailure(HttpException error, String msg) {
                          if (page == 1) {
                              showLoadFailLayout();
                          } else {
                              // A failed later page keeps the coupons already shown and only
                              // raises a dialog.
                              showNetworkErrorDialog();
                          }
                          Log.e("getMyCoupons", msg, error);
                          // Stops both indicators, since the request may have come from either
                          // gesture.
                          mListView.stopRefresh();
                          mListView.stopLoadMore();
                          isLoading = false;
                      }
                  });
    }

    private void fillListView() {
        mAdapter.notifyDataSetChanged();
        // The load-more gesture is enabled only while the server reports more coupons than are
        // held.
        if (mHasMore) {
            mListView.setPullLoadEnable(true);
        } else {
            mListView.setPullLoadEnable(false);
        }
        // The refresh time shown is the local time of this successful load.
        mListView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        mListView.stopRefresh();
        mListView.stopLoadMore();
    }

    @Override
    public void onRefresh() {
        loadListData(1);
    }

    @Override
    public void onLoadMore() {
        // Requests the page after the last one that loaded; if a load is already running, this
        // call does nothing.
        loadListData(mCurrentPage + 1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions are one ahead of mData, because position 0 is not a coupon row. Position
        // 3 opens mData.get(2), and positions past the data are ignored.
        if (position > 0 && (position - 1) < mData.size()) {
            CashCoupon coupon = mData.get(position - 1);
            Intent intent = new Intent(getActivity(), MyCashCouponDetailActivity.class);
            intent.putExtra("key_coupon_id", coupon.getId());  
            Logger.getLogger().d("coupon.getId():" + coupon.getId());
            startActivity(intent);
        }
    }

}
