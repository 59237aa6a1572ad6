/*
 * Shows the stored user's coin count, with pull-to-refresh and a button that opens
 * AboutCoinsActivity. onCreate sets the layout, injects the views, and may report a message as
 * read. It then shows the loading layout and calls loadUserCoins, which onRefresh calls again.
 * loadUserCoins reads the stored user id and fetches the coin info. On success it swaps in the
 * coin view, and every response ends the refresh spinner.
 */
package com.lanmero.yhzx.me;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.resp.CoinsInfo;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.widget.LoadingView;
import com.lanmero.yhzx.widget.SwipeRefreshLayout;

public class CoinsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    @ViewInject(R.id.tv_coins_num)
    private TextView mTvCoinsNum;
    @ViewInject(R.id.layout_loading)
    private LinearLayout mLayoutLoading;
    @ViewInject(R.id.layout_load_fail)
    private ViewGroup mLoadFailLayout;
    @ViewInject(R.id.img_loading)
    protected LoadingView mLoadingView;
    @ViewInject(R.id.swipe_refresh)
    private SwipeRefreshLayout swipeLayout;

    @ViewInject(R.id.btn_about)
    private Button mBtnAbout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before ViewUtils.inject because this class has no @ContentView, and
        // the injected ids must already be in the view tree.
        setContentView(R.layout.activity_coins);

        ViewUtils.inject(this);
        showBackButton();
        setTitleText(R.string.coins);

        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(android.R.color.holo_red_light, android.R.color.holo_green_light,
                android.R.color.holo_blue_bright, android.R.color.holo_orange_light);
        
        // When key_notifier_read is true, the page marks message key_message_id as read. A missing
        // id defaults to 0 and is still sent.
        boolean isNotifierRead = getIntent().getBooleanExtra("key_notifier_read", false);
        
        if (isNotifierRead) {// 从推送那儿启动页面
        	int messageId = getIntent().getIntExtra("key_message_id", 0);
        	
        	readMyMessage(messageId);
        }
        
        showLoading();
        
        loadUserCoins();
    }
    
    /**
     * Posts the stored user id and the message id as uid and mid. The outcome is only logged and
     * never changes the screen.
     */
    private void readMyMessage(int messageId) {
    	int uid = PreferenceUtils.getInt("key_user_id");
    	ParamUtils params = new ParamUtils();
    	params.addBizParam("uid", uid);
    	params.addBizParam("mid", messageId);
    	
		HttpUtils http = new HttpUtils();
		String url = UrlUtils.getUrl("readMyMessage");

		http.send(HttpRequest.HttpMethod.POST, url, params.getRequestParams(), new RequestCallBack<String>() {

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

    private void loadUserCoins() {
        int uid = PreferenceUtils.getInt("key_user_id");

        HttpUtils http = new HttpUtils();

        String url = UrlUtils.getUrl("getUserCoins", uid);

        http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {

            @Override
            public void onStart() {
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
            	swipeLayout.setRefreshing(false);
                // Every response stops the refresh indicator, here and in onFailure. A response
                // that Parser.isSuccess rejects changes nothing else, so whatever layout was
                // visible before the request stays.
                Logger.getLogger().d("loadUserCoins really data:" + responseInfo.result);
                if (Parser.isSuccess(responseInfo)) {
                    CoinsInfo info = Parser.toDataEntity(responseInfo, CoinsInfo.class);
                    showCoinsView();

                    // The cast to int, then the empty-string append, give the text shown in
                    // mTvCoinsNum.
                    int coins = (int) info.getCoins();
                    mTvCoinsNum.setText(coins + "");

                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
            	swipeLayout.setRefreshing(false);
                showNetworkErrorDialog();
                // showLoadFailLayout leaves swipeLayout and the about button as they were, so a
                // failed refresh shows the failure layout beside the old count.
                showLoadFailLayout();
            }
        });
    }

    private void showCoinsView() {
        mLayoutLoading.setVisibility(View.GONE);
        mLoadFailLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        swipeLayout.setVisibility(View.VISIBLE);
        mBtnAbout.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike the other show methods, this one also hides the about button and the swipe layout.
     * This class calls it only once, in onCreate, never on refresh.
     */
    protected void showLoading() {
        mLayoutLoading.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadFailLayout.setVisibility(View.GONE);
        swipeLayout.setVisibility(View.GONE);
        mBtnAbout.setVisibility(View.GONE);
    }

    private void showLoadFailLayout() {
        mLayoutLoading.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mLoadFailLayout.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.btn_about)
    public void about(View v) {
        Intent intent = new Intent(this, AboutCoinsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        loadUserCoins();
    }
}
