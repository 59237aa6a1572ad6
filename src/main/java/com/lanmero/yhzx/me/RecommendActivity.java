/*
 * Fetches the user's recommendation data from "getMyCode" by uid, then shows its picture, message
 * and code, switching between loading, content and failure panels while it waits. The response is
 * kept in myCode, which the share button later reads for the share text and picture. Copying takes
 * the code as displayed in the text view and puts it on the clipboard. Sharing goes through
 * ShareUtils with the mController social service. onActivityResult passes returning results back
 * to that service's sign-on handler so that an authorization started by sharing can complete.
 */
package com.lanmero.yhzx.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.resp.MyCode;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.ShareUtils;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.LoadingView;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

public class RecommendActivity extends BaseActivity {

    @ViewInject(R.id.tv_msg)
    private TextView mTvMsg;

    @ViewInject(R.id.image_share_pic)
    private ImageView mImageSharePic;

    @ViewInject(R.id.tv_recommend_code)
    private TextView mTvRecommendCode;

    @ViewInject(R.id.layout_content)
    private LinearLayout mContentLayout;

    @ViewInject(R.id.layout_loading)
    private LinearLayout mLayoutLoading;

    @ViewInject(R.id.img_loading)
    private LoadingView mLoadingView;

    @ViewInject(R.id.layout_load_fail)
    private ViewGroup mLoadFailLayout;

    private MyCode myCode;
    private User mUser;
    private BitmapUtils mBitmapUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend);
        ViewUtils.inject(this);
        super.showBackButton();

        setTitleText(R.string.recommend);
        mUser = AppLoader.getInstance().getUser_2();

        // Images are cached on disk under Constants.IMG_CACHE_PATH, and the same ad_default2
        // drawable stands in both while loading and when loading fails.
        mBitmapUtils = new BitmapUtils(this, Constants.IMG_CACHE_PATH);
        mBitmapUtils.configDefaultLoadingImage(R.drawable.ad_default2);
        mBitmapUtils.configDefaultLoadFailedImage(R.drawable.ad_default2);
        mBitmapUtils.configDiskCacheEnabled(true);
        
        loadRecommentDetail();
    }

    private void loadRecommentDetail() {
        HttpUtils http = new HttpUtils();
        String url = UrlUtils.getUrl("getMyCode", mUser.getUid());
        // Each outcome maps to one panel: onStart shows the loading view, a successful parse shows
        // the content, and cancellation, failure or a rejected response show the failure view with
        // its reload target.
        http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {

            @Override
            public void onStart() {
                showLoadingView();
            }

            @Override
            public void onCancelled() {
                showLoadFailView();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (Parser.isSuccess(responseInfo)) {
                    Logger.getLogger().d(responseInfo.result);
                    showContentView();
                    // Stored in the field as well as passed on, since shareOnClick reads myCode
                    // for its text and picture.
                    myCode = Parser.toDataEntity(responseInfo, MyCode.class);
                    setupViews(myCode);
                } else {
                    showLoadFailView();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                showLoadFailView();
            }
        });
    }

    private void setupViews(MyCode myCode) {
        // The picture goes through mBitmapUtils, so the ad_default2 placeholder covers both the
        // loading and the failed case.
        mBitmapUtils.display(mImageSharePic, myCode.getPic());
        mTvMsg.setText(myCode.getMsg());
        mTvRecommendCode.setText(myCode.getCode());
    }

    private String getStringTxt(int id) {
        return getResources().getString(id);
    }

    private void showLoadingView() {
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

    @OnClick(R.id.btn_copy_recommend_code)
    public void copyCode(View v) {
        ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        String recommendCode = mTvRecommendCode.getText().toString();
        // The code is read from the text view, so before a successful load it is empty and nothing
        // is copied or toasted.
        if (!TextUtils.isEmpty(recommendCode)) {
            clip.setText(recommendCode);
            ToastUtils.show(RecommendActivity.this, "已复制到剪贴板");
        }
    }

    @OnClick(R.id.layout_reload)
    public void reload(View v) {
        // Calls the same loader as onCreate; its onStart switches back to the loading view.
        loadRecommentDetail();
    }
    
    @OnClick(R.id.btn_share)
    public void shareOnClick(View v) {
        // With no connection a toast is shown and no share is attempted.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.show(this, R.string.network_not_conn);
        } else {
            ShareUtils shareUtils = ShareUtils.getInstance(); 
            // The setWeixinMsg and setCircleMsg messages both get share_msg with three empty
            // strings; the text-only share pairs share_msg with the app share URL from UrlUtils
            // and the share_pic image.
            shareUtils.setWeixinMsg(myCode.getShare_msg(), "", "", "");
            shareUtils.setCircleMsg(myCode.getShare_msg(), "", "", "");
            shareUtils.setShareOnlyTextMsg(mController, this, myCode.getShare_msg(), UrlUtils.getShareAppUrl(), myCode.getShare_pic());
            shareUtils.openShare(mController, this);
        } 
    }
    
    /**
     * Created with the "com.umeng.share" descriptor when the activity is constructed; the same
     * instance goes to the share calls and to onActivityResult, so returning results reach the
     * service that started them.
     */
    final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // A null handler means none is registered for this request code, and the result is not
      // forwarded.
      UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
      if(ssoHandler != null){
         ssoHandler.authorizeCallBack(requestCode, resultCode, data);
      }
  }


}
