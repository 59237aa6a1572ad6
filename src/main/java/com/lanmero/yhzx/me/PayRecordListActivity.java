/*
 * Shows the signed-in user's payment records as a paged list of ten per page, fetched from the
 * "payOrders" URL and appended into mData, which the adapter reads directly. onCreate builds the
 * list, marks an opened notification message as read when asked to, then loads page 1.
 * Pull-to-refresh reloads page 1, and load-more asks for mCurrentPage + 1. Page 1 switches between
 * the loading overlay, the list and the failure layout, while later pages keep the list on screen
 * and report errors in a dialog. Tapping a row opens PayRecordDetailActivity with that record's
 * id.
 */
package com.lanmero.yhzx.me;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.PayRecord;
import com.lanmero.yhzx.http.resp.PayRecordList;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.me.adapter.PayRecordListAdapter;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.LoadingView;
import com.lanmero.yhzx.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PayRecordListActivity extends BaseActivity implements XListView.IXListViewListener,
        AdapterView.OnItemClickListener {

    @ViewInject(R.id.listView)
    protected XListView mListView;

    @ViewInject(R.id.tv_empty)
    protected TextView mEmptyView;

    @ViewInject(R.id.layout_loading)
    private LinearLayout mLayoutLoading;

    @ViewInject(R.id.img_loading)
    private LoadingView mLoadingView;

    @ViewInject(R.id.layout_load_fail)
    private ViewGroup mLoadFailLayout;
    
    /**
     * The adapter holds this same list object, so it is only cleared and appended in place and
     * then notifyDataSetChanged is called; assigning a new list here would leave the adapter
     * showing the old one.
     */
    private List<PayRecord> mData = new ArrayList<PayRecord>();
    /**
     * True while a page request is in flight; every callback of loadListData resets it, and calls
     * made in the meantime are dropped.
     */
    private boolean isLoading = false;
    private PayRecordListAdapter mAdapter;
    /**
     * Last page that loaded successfully; it only advances in onSuccess, so a failed load-more
     * retries the same next page.
     */
    private int mCurrentPage = 1;
    private User mUser;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_record_list);
        ViewUtils.inject(this);
        super.showBackButton();
        super.setTitleText(R.string.pay_record);
        
        mUser = AppLoader.getInstance().getUser_2();
        
        // Only a launch carrying key_notifier_read set to true reports the message as read; a
        // missing key_message_id falls back to 0.
        boolean isNotifierRead = getIntent().getBooleanExtra("key_notifier_read", false);
        if(isNotifierRead) {
            int messageId = getIntent().getIntExtra("key_message_id", 0);
            readMyMessage(messageId);
        }
        
        // 就为listview设置adapter,在加载完数据后调用adapter.nofityDataSetChanged
        initListView();
        loadListData(1);
    }

    /**
     * Fire-and-forget POST: the user id comes from preferences rather than mUser, and the outcome
     * is only logged, so it never affects the list.
     */
    private void readMyMessage(int messageId) {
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

    /** 初始化list */
    private void initListView() {
        mAdapter = new PayRecordListAdapter(this, R.layout.item_pay_record, mData);
        mListView.setAdapter(mAdapter);
        mListView.setXListViewListener(this);
        mListView.setOnItemClickListener(this);
    }

    private void loadListData(final int page) {

        // A second call while a request is pending, such as load-more during a refresh, returns
        // without doing anything.
        if (!isLoading) {
            isLoading = true;
            // 请求页面数据
            String url = UrlUtils.getUrl("payOrders", page, 10, mUser.getUid(), 0);
            HttpUtils http = new HttpUtils();
            http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {

                @Override
                public void onStart() {
                    // Later pages show no overlay, so the list stays visible with the XListView's
                    // own indicator.
                    if (page == 1)
                        showLoading();
                }

                @Override
                public void onCancelled() {
                    if (page == 1)
                        showLoadFailLayout();
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    isLoading = false;
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {

                    if (Parser.isSuccess(responseInfo)) {
                        Logger.getLogger().d(responseInfo.result);
                        if (page == 1)
                            showListView();
                        PayRecordList payRecordList = Parser.toDataEntity(responseInfo, PayRecordList.class);
                        // Set before the data is merged, so after page 2 succeeds the next
                        // load-more requests page 3.
                        mCurrentPage = page;
                        if (page == 1) {
                            mData.clear(); // 第一次加载的时候清空数据
                        }
                        // A null result or null list adds nothing, so a page 1 like that leaves
                        // mData empty and the empty text shows.
                        if (payRecordList != null && payRecordList.getList() != null && payRecordList.getList().size() > 0) {
                            mData.addAll(payRecordList.getList());
                        }
                        
                        if (mData.size() == 0) {
                            mEmptyView.setVisibility(View.VISIBLE);
                        } else {
                            mEmptyView.setVisibility(View.GONE);
                        }

                        // For example, a first page of 7 records, or a second page of 3 (13 in
                        // all), turns load-more off; 0 records also shows the empty text.
                        if (mData.size() < page * 10) { // 不足一页时认为没有更多数据
                            mListView.setPullLoadEnable(false); // false为没有加载更多的数据了
                            if (mData.size() == 0) {
                                mEmptyView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            mEmptyView.setVisibility(View.GONE);
                            mListView.setPullLoadEnable(true); // true为允许加载更多
                        }

                        // 填充相应地listview
                        fillListView();
                    } else {
                        // The server's rejection message is shown as a toast; fillListView is not
                        // reached on this path, so the refresh and load-more indicators are
                        // stopped here.
                        if (page == 1)
                            showLoadFailLayout();
                        RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
                        ToastUtils.show(PayRecordListActivity.this, resp.getMsg());
                        mListView.stopRefresh();
                        mListView.stopLoadMore();
                    }

                    isLoading = false;
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // Page 1 has nothing to show yet and gets the failure layout with its reload
                    // target; a failed later page keeps the loaded rows and shows the shared
                    // network error dialog instead.
                    if (page == 1) {
                        showLoadFailLayout();
                    } else {
                        showNetworkErrorDialog();
                    }
                    Log.e("getMyCoupons", msg, error);
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    isLoading = false;
                }

            });
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void fillListView() {
        mAdapter.notifyDataSetChanged();
        mListView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        mListView.stopRefresh();
        mListView.stopLoadMore();
    }

    @OnClick(R.id.layout_reload)
    public void reload(View v) {
        showLoading();
        onRefresh();
    }

    /** 显示加载动画 */
    protected void showLoading() {
        mListView.setVisibility(View.GONE);
        mLoadFailLayout.setVisibility(View.GONE);
        mLayoutLoading.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
    }

    /** 显示list列表 */
    protected void showListView() {
        mLoadFailLayout.setVisibility(View.GONE);
        mLayoutLoading.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    /** 显示加载失败界面 */
    protected void showLoadFailLayout() {
        mLayoutLoading.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mLoadFailLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        loadListData(1);
    }

    @Override
    public void onLoadMore() {
        loadListData(mCurrentPage + 1);
    }
    
    /**
     * listview的点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // Position 0 is skipped and rows map one place down, so position 3 opens mData.get(2); the
        // upper check ignores positions past the loaded data.
        if (position > 0 && position - 1 < mData.size()) {
            PayRecord payRecord = mData.get(position - 1);

            Intent intent = new Intent(this, PayRecordDetailActivity.class);
            intent.putExtra("key_order_id", payRecord.getId());
            startActivity(intent);
        }
    }

}
