/*
 * Shows a server page in a bridge-enabled web view and answers the page's bridge calls with native
 * actions. onCreate builds the load URL in one of two modes, chosen by the "from_activity" extra,
 * then registers nine bridge tags. Each tag gets its own JsInterarciton, which runs its action
 * only while the web view's current URL passes isMyUrl. Favorite and follow actions post to the
 * server and return a {"code","msg"} JSON string to the page through the bridge callback;
 * navigation, scan and share actions start other screens or open the share panel. The mFrom flag
 * and the store fields read in onCreate decide how sharing behaves later.
 */
package com.lanmero.yhzx;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.baidu.navisdk.util.common.NetworkUtils;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.yhzx.bridgedemo.BridgeHandler;
import com.lanmero.yhzx.bridgedemo.BridgeWebView;
import com.lanmero.yhzx.bridgedemo.CallBackFunction;
import com.lanmero.yhzx.bridgedemo.DefaultHandler;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.gps.GPS;
import com.lanmero.yhzx.gps.MyLocation;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.me.user.LoginActivity;
import com.lanmero.yhzx.preferential.DealsDetailActivity;
import com.lanmero.yhzx.store.CouponsDetailActivity;
import com.lanmero.yhzx.store.PackDetailActivity;
import com.lanmero.yhzx.store.StoreDetailActivity;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.utils.ShareUtils;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.utils.Tools;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;
import com.zbar.lib.CaptureActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout comes from the ContentView annotation, and the annotated field below is filled by
 * ViewUtils.inject in onCreate.
 */
@ContentView(R.layout.activity_webview)
public class CustomWebViewActivity extends BaseActivity {
    @ViewInject(R.id.webView)
    private BridgeWebView mWebView;

    private String url;
    /**
     * True when the "from_activity" extra was set; it selects the store-detail URL in onCreate and
     * the store-based share in setShare.
     */
    private boolean mFrom;
    /**
     * Set only in the from_activity mode and left at 0 otherwise, so in the other mode the
     * favorite handlers fall back to id 0 when the page sends no "id".
     */
    private int target_id;
    private String store_icon;
    private String store_title;
    private String summery;
    private final String mPageName = "CustomWebViewActivity";

    /**
     * One share controller for the whole activity; setShare builds messages on it and
     * onActivityResult asks it for the SSO handler.
     */
    final UMSocialService mController = UMServiceFactory
            .getUMSocialService("com.umeng.share");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills mWebView from its annotation, so this has to run before any use of the web view
        // further down.
        ViewUtils.inject(this);
        showBackButton();

        mFrom = getIntent().getBooleanExtra("from_activity", false);

        if (!mFrom) {

            String title = getIntent().getStringExtra("key_title");

            // An empty or missing "key_title" falls back to the app name.
            if (TextUtils.isEmpty(title)) {
                title = getString(R.string.app_name);
            }
            setTitleText(title);

            // When opened with "key_notifier_read", the message id is reported as read; a missing
            // id is sent as 0.
            boolean isNotifierRead = getIntent().getBooleanExtra(
                    "key_notifier_read", false);
            if (isNotifierRead) {
                int messageId = getIntent().getIntExtra("key_message_id", 0);
                readMyMessage(messageId);
            }

            StringBuffer params = new StringBuffer();
            url = getIntent().getStringExtra("key_url");
            if (!url.contains("?")) {
                params.append("?");
            } else {
                params.append("&");
            }
            // The current time in milliseconds makes each load URL different.
            params.append("timstamp=" + String.valueOf(System.currentTimeMillis()));
            params.append("&width=" + Tools.getDeviceWidth(this));
            // A uid of -1 means no user is loaded, and then the uid parameter is left out
            // entirely.
            if (getUid() != -1) {
                params.append("&uid=" + getUid());
            }
            // Each coordinate comes from its own synchronous location request and is 0 when no
            // location is available, e.g. "&lng=0.0&lat=0.0".
            params.append("&lng=" + getLng() + "&lat=" + getLat());
            url = url + params.toString();
        } else {
            // In this mode the page URL comes from the store id in the intent, and the icon, title
            // and summary are kept for shareApp(). Unlike the other mode, the width here comes
            // from getDeviceWidthBydip, and getUid may pass -1.
            setTitleText("详情");
            target_id = getIntent().getIntExtra("target_id", 0);
            store_icon = getIntent().getStringExtra("store_icon");
            store_title = getIntent().getStringExtra("store_title");
            summery = getIntent().getStringExtra("store_summary");
            url = UrlUtils.getOtherUrl("getInfoDetail", target_id, getUid()) + "&timstamp=" + String.valueOf(System.currentTimeMillis()) + "&width=" + Tools.getDeviceWidthBydip(this);


        }
        // Appended in both modes, so a full URL ends like
        // "...&uid=7&lng=116.3&lat=39.9&is_app_installed=1".
        url = url + "&is_app_installed=1";
        mWebView.loadUrl(url);
        mWebView.setDefaultHandler(new DefaultHandler());

        // The file chooser overloads are not overrides of the public API and so carry no
        // annotation.
        mWebView.setWebChromeClient(new WebChromeClient() {
            // Hidden file chooser callbacks, not part of the public SDK

            public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                        String acceptType, String capture) {
                // The three-argument and two-argument forms drop their extra arguments and
                // delegate to the single-argument form.
                openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                        String acceptType) {
                openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {

            }
        });

        // Lets the hardware back key walk the page history before it leaves the activity.
        mWebView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down event of the back key is handled; the key-up event and other
                // keys fall through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                        return true;
                    }
                }
                // Returning false when there is no history lets the activity's normal back
                // handling close it.
                return false;
            }
        });


        // Each tag gets its own handler instance, which remembers the tag and dispatches on it in
        // handler().
        mWebView.registerHandler("add_favorite", new JsInterarciton("add_favorite"));
        mWebView.registerHandler("remove_favorite", new JsInterarciton("remove_favorite"));
        mWebView.registerHandler("shared_news", new JsInterarciton("shared_news"));
        mWebView.registerHandler("focus_store", new JsInterarciton("focus_store"));
        mWebView.registerHandler("go_couponsdetail", new JsInterarciton("go_couponsdetail"));
        mWebView.registerHandler("go_packdetail", new JsInterarciton("go_packdetail"));
        mWebView.registerHandler("go_storedetail",new JsInterarciton("go_storedetail"));
        mWebView.registerHandler("scan_code", new JsInterarciton("scan_code"));
        mWebView.registerHandler("go_grabsdetail", new JsInterarciton("go_grabsdetail"));
    }


    /*按标签分发js桥接调用，仅限自家页面*/
    class JsInterarciton implements BridgeHandler {
        /**
         * The bridge tag this instance was registered under; it is fixed for the life of the
         * instance.
         */
        private String tag;

        public JsInterarciton(String tag) {
            this.tag = tag;
        }

        /**
         * Runs the action for this tag with the raw JSON string from the page; data may be empty
         * or malformed, and each action handles that its own way.
         */
        @Override
        public void handler(String data, CallBackFunction function) {
            if (mWebView == null) {
                return;
            }
            // The URL is read at the time of the call, so after the user navigates inside the web
            // view the check applies to the new page, not to the URL loaded in onCreate.
            String url = mWebView.getUrl();
            if (!isMyUrl(url)) {
                return;
            }
            // shared_news, scan_code and the go_* tags never answer through function; only the
            // favorite and follow actions do.
            if ("add_favorite".equals(tag)) {
                addFavorite(data, function);
            } else if ("remove_favorite".equals(tag)) {
                removeFavorite(data, function);
            } else if ("focus_store".equals(tag)) {
                focusStore(data, function);
            } else if ("shared_news".equals(tag)) {
                setShare(data);
            } else if ("scan_code".equals(tag)) {
                goScan();
            } else if ("go_storedetail".equals(tag)) {
                goStoredetail(data);
            } else if ("go_couponsdetail".equals(tag)) {
                goCounponsdetail(data);
            } else if ("go_packdetail".equals(tag)) {
                goPackdetail(data);
            } else if ("go_grabsdetail".equals(tag)) {
                goGrabsdetail(data);
            }
        }
    }


    /**
     * Returns the loaded user's uid, or -1 when no user is loaded; onCreate uses -1 to leave uid
     * out of the URL.
     */
    private int getUid() {
        AppLoader loader = AppLoader.getInstance();
        User user = loader.getUser_2();
        return user != null ? user.getUid() : -1;
    }

    /**
     * Falls back to 0 when there is no location or no Baidu location inside it.
     */
    private double getLat() {
        MyLocation loc = GPS.getInstance().syncRequestLocation();
        return loc != null && loc.getBdLoc() != null ? loc.getBdLoc().getLatitude() : 0;
    }

    private double getLng() {
        MyLocation loc = GPS.getInstance().syncRequestLocation();
        return loc != null && loc.getBdLoc() != null ? loc.getBdLoc().getLongitude() : 0;
    }

    /**
     * Accepts only http or https URLs whose host, once lowercased, ends in one of three listed
     * domain suffixes or equals one of two fixed IP hosts.
     */
    private boolean isMyUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Any other scheme, such as file, javascript or a missing scheme, is rejected before the
        // host is checked.
        if (scheme == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return false;
        }
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        // Locale.US keeps lowercasing independent of the device language.
        host = host.toLowerCase(java.util.Locale.US);
        return host.endsWith(".yhzx-one.example") || host.endsWith(".yhzx-two.example")
                || host.endsWith(".yhzx-three.example") || host.equals("203.0.113.252") || host.equals("203.0.113.243");

    }

    /**
     * Picks one of three share sources: the store fields in from_activity mode, the app's fixed
     * share text when the page sends nothing, or the fields the page sends.
     */
    private void setShare(String object) {
        if (mFrom) {
            shareApp();
        } else {
            try {
                // An empty payload gives the app-wide share and not the page's share.
                if (TextUtils.isEmpty(object)) {
                    setCommonShare();
                } else {
                    // Keys that are missing stay "", so {"title":"T"} shares with an empty
                    // summary, link and image; the key read for the summary is "summery".
                    // Malformed JSON only prints a stack trace and opens no share.
                    JSONObject object2 = new JSONObject(object);
                    String title = "";
                    String summery = "";
                    String url = "";
                    String imgUrl = "";

                    if (object2.has("title")) {
                        title = object2.getString("title");
                    }
                    if (object2.has("summery")) {
                        summery = object2.getString("summery");
                    }
                    if (object2.has("url")) {
                        url = object2.getString("url");
                    }
                    if (object2.has("imgurl")) {
                        imgUrl = object2.getString("imgurl");
                    }
                    // The argument order is summary, title, image, link, which differs from the
                    // order the ShareUtils setters use inside shareApp.
                    shareApp(summery, title, imgUrl, url);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Shares the app's own share link with the share_content text on every channel; without
     * network it shows a toast instead.
     */
    private void setCommonShare() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.show(this, R.string.network_not_conn);
        } else {
            ShareUtils shareUtils = ShareUtils.getInstance();
            shareUtils.setWeixinMsg(getStringTxt(R.string.share_content), "", UrlUtils.getShareAppUrl(), "");
            shareUtils.setCircleMsg(getStringTxt(R.string.share_content), getStringTxt(R.string.share_content), UrlUtils.getShareAppUrl(), "");
            // The general share text joins content, app name and link with "#", e.g.
            // "content#name#link".
            shareUtils.setShareMsg(mController, this, getStringTxt(R.string.share_content) + "#" + getStringTxt(R.string.app_name) + "#" + UrlUtils.getShareAppUrl(), getStringTxt(R.string.share_content), UrlUtils.getShareAppUrl(), "");
            shareUtils.openShare(mController, this);
        }
    }

    /**
     * Hands results back to the share controller so a single-sign-on login started from the share
     * panel can finish.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /**
         * 使用SSO授权必须添加如下代码 */
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
                requestCode);
        // Request codes that do not belong to an SSO handler get null and are ignored here.
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /*打开品牌包详情界面*/
    private void goPackdetail(String object) {
        // The page sends {"id":n} with an optional "source" that defaults to 0; a payload with no
        // "id" does nothing and shows no toast.
        try {


            JSONObject object2 = new JSONObject(object);
            if (object2.has("id")) {
                int productid = object2.getInt("id");
                int source = 0;
                if (object2.has("source")) {
                    source = object2.getInt("source");
                }
                Intent intent = new Intent(CustomWebViewActivity.this, PackDetailActivity.class);
                intent.putExtra("key_product_id", productid);
                intent.putExtra("source", source);
                startActivity(intent);
            }
        } catch (Exception e) {
            // Any failure, such as null or malformed JSON or a non-numeric id, shows a generic
            // error toast.
            ToastUtils.show(this, "未知的异常");
        }

    }

    /*自动优惠详情*/
    private void goGrabsdetail(String object) {
        // Unlike goPackdetail, a missing "id" still opens the screen, with id 0.
        try {


            JSONObject object2 = new JSONObject(object);
            int id = 0;
            int source = 0;

            if (object2.has("id")) {
                id = object2.getInt("id");
            }
            if (object2.has("source")) {
                source = object2.getInt("source");
            }
            // The deals screen gets its id under "key_coupon_id", the same key the coupon screen
            // uses.
            Intent intent = new Intent(this, DealsDetailActivity.class);
            intent.putExtra("key_coupon_id", id);
            intent.putExtra("source", source);
            startActivity(intent);
        } catch (Exception e) {
            ToastUtils.show(this, "未知的异常");
        }
    }

    /*打开代金券详情*/
    private void goCounponsdetail(String object) {
        // Same rules as goGrabsdetail: both "id" and "source" default to 0, and the screen opens
        // even when "id" is missing.
        try {

            JSONObject object2 = new JSONObject(object);
            int id = 0;
            int source = 0;
            if (object2.has("id")) {
                id = object2.getInt("id");
            }
            if (object2.has("source")) {
                source = object2.getInt("source");
            }
            Intent intent = new Intent(this, CouponsDetailActivity.class);
            intent.putExtra("key_coupon_id", id);
            intent.putExtra("source", source);
            startActivity(intent);
        } catch (Exception e) {
            ToastUtils.show(this, "未知的异常");
        }
    }

    /*打开门店详情*/
    private void goStoredetail(String objecet) {
        // A payload without "id" shows the error toast and opens nothing, as a parse failure does.
        try {
            JSONObject object2 = new JSONObject(objecet);
            if (object2.has("id")) {
                int id = object2.getInt("id");
                int source = 0;
                if (object2.has("source")) {
                    source = object2.getInt("source");
                }
                Intent intent = new Intent();
                intent.putExtra("key_store_id", id);
                intent.putExtra("source", source);
                intent.setClass(this, StoreDetailActivity.class);
                startActivity(intent);
            } else {
                ToastUtils.show(this, "未知的异常");
            }
        } catch (Exception e) {
            ToastUtils.show(this, "未知的异常");
        }


    }

    /*打开扫描二维码界面*/
    private void goScan() {
        // Opens the QR scanner; the page gets no callback and learns nothing of the scan result
        // from this method.
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivity(intent);
    }

    /**
     * js调用关注门店
     *
     * @method focusStore
     */
    public void focusStore(String object, CallBackFunction function) {

        // Every exception, malformed JSON included, is swallowed here with no toast and no
        // callback to the page.
        try {
            // With an empty payload nothing happens at all, so the page's callback is never
            // called.
            if (!TextUtils.isEmpty(object)) {
                JSONObject object2 = new JSONObject(object);
                int id = 0;

                if (object2.has("id")) {
                    id = object2.getInt("id");
                }
                // A missing "id" sends 0 as the store id; the login check happens inside
                // focusStores.
                focusStores(id, function);
            }


        } catch (Exception e) {
        }
    }

    /**
     * js调用取消收藏
     */
    public void removeFavorite(String object, CallBackFunction function) {
        // Login is decided by the stored user id preference being non-zero, while the request
        // itself takes the uid from AppLoader's user.
        if (PreferenceUtils.getInt("key_user_id") != 0) {
            int id = target_id;
            try {
                JSONObject object2 = new JSONObject(object);
                if (object2.has("id")) {
                    // Uses a local id so the shared field target_id is left alone. If "id" is
                    // missing, the value of target_id is sent.
                    id = object2.getInt("id");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Malformed JSON is caught above, so the request still goes out with target_id as the
            // id.
            removetFavoites(id, function);
        } else {
            toLogin();
        }
    }

    /**
     * js调用收藏资讯
     */
    public void addFavorite(String object, CallBackFunction function) {
        // Same rules as removeFavorite: the preference decides login, and the id is kept in a
        // local variable.
        if (PreferenceUtils.getInt("key_user_id") != 0) {

            // Starts from the field so that a payload without "id", or one that fails to parse,
            // still sends target_id.
            int id = target_id;
            try {
                JSONObject object2 = new JSONObject(object);
                if (object2.has("id")) {
                    id = object2.getInt("id");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            addfavorites(id, function);
        } else {
            toLogin();
        }
    }


    /**
     * 取消收藏
     */
    private void removetFavoites(int id, final CallBackFunction function) {
        // The uid comes from AppLoader's user, and the request always uses fav_type 100.
        User mUser = AppLoader.getInstance().getUser_2();
        HttpUtils httpUtils = new HttpUtils();
        ParamUtils param = new ParamUtils();
        param.addBizParam("uid", mUser.getUid());
        param.addBizParam("target_id", id);
        param.addBizParam("fav_type", 100);
        httpUtils.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("delFavorite"), param.getRequestParams(), new RequestCallBack<String>() {

            @Override
            public void onSuccess(com.lanmero.api.http.ResponseInfo<String> responseInfo) {
                // The page gets the server's own code and message, so a rejected request reaches
                // the page with a non-zero code and not 500.
                RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
                Map map = new HashMap();
                map.put("msg", resp.getMsg());
                map.put("code", resp.getCode());
                JSONObject object = new JSONObject(map);
                String str = object.toString();
                function.onCallBack(str);
                ToastUtils.show(CustomWebViewActivity.this, resp.getMsg());
            }

            @Override
            public void onFailure(com.lanmero.api.exception.HttpException error, String msg) {
                Map map = new HashMap();
                map.put("msg", "发生错误");
                // Network or HTTP failures are reported to the page with the fixed code 500.
                map.put("code", 500);
                JSONObject object2 = new JSONObject(map);
                String str = object2.toString();
                function.onCallBack(str);
                ToastUtils.show(CustomWebViewActivity.this, "发生错误");
            }
        });

    }

    /**
     * 收藏资讯
     *
     * @method addfavorites
     */
    private void addfavorites(final int id, final CallBackFunction function) {

        // Posts the same uid, target_id and fav_type 100 fields as the removal, to addFavorites
        // instead of delFavorite.
        User mUser = AppLoader.getInstance().getUser_2();
        HttpUtils httpUtils = new HttpUtils();

        ParamUtils param = new ParamUtils();
        param.addBizParam("uid", mUser.getUid());
        param.addBizParam("target_id", id);
        param.addBizParam("fav_type", 100);

        httpUtils.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("addFavorites"),
                param.getRequestParams(), new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(
                            com.lanmero.api.http.ResponseInfo<String> responseInfo) {

                        RespEntity<String> resp = Parser.toRespEntity(responseInfo,
                                String.class);

                        // The favorite flag is stored only on code 0; the page receives the result
                        // either way.
                        if (resp.getCode() == 0) {
                            PreferenceUtils.put("key_is_favorites", true);
                        }
                        Map map = new HashMap();
                        map.put("code", resp.getCode());
                        map.put("msg", resp.getMsg());
                        JSONObject object = new JSONObject(map);
                        String str = object.toString();
                        function.onCallBack(str);
                        ToastUtils.show(CustomWebViewActivity.this,
                                resp.getMsg());
                    }

                    @Override
                    public void onFailure(
                            com.lanmero.api.exception.HttpException error,
                            String msg) {
                        Map map = new HashMap();
                        map.put("code", 500);
                        map.put("msg", "发生错误");
                        JSONObject object = new JSONObject(map);
                        String str = object.toString();
                        function.onCallBack(str);
                        ToastUtils.show(CustomWebViewActivity.this, "发生错误");
                    }

                });
    }

    /**
     * 关注门店
     */
    private void focusStores(final int id, final CallBackFunction function) {
        // Unlike the favorite requests, the user id sent here is read from the preference and not
        // from AppLoader's user.
        int uid = PreferenceUtils.getInt("key_user_id");
        if (uid != 0) {
            HttpUtils http = new HttpUtils();
            // Both the socket and the connection timeouts are 5000 ms, so a stalled request ends
            // in onFailure.
            http.configSoTimeout(5000);
            http.configTimeout(5000);
            ParamUtils params = new ParamUtils();
            params.addBizParam("user_id", PreferenceUtils.getInt("key_user_id"));
            params.addBizParam("store_id", id);
            Logger.getLogger().d(UrlUtils.getUrl("createFollow"));
            http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("createFollow"),
                    params.getRequestParams(), new RequestCallBack<String>() {


                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            // The callback is answered before the toast, with the server's code
                            // and message; only code 0 stores the follow flag and shows the
                            // success text.
                            RespEntity<Object> respEntity = Parser.toRespEntity(
                                    responseInfo, Object.class);
                            Map map = new HashMap();
                            map.put("code", respEntity.getCode());
                            map.put("msg", respEntity.getMsg());
                            JSONObject object = new JSONObject(map);
                            String str = object.toString();
                            function.onCallBack(str);
                            if (respEntity.getCode() == 0) {
                                PreferenceUtils.put("key_is_focus", true);
                                ToastUtils.show(CustomWebViewActivity.this, "关注成功");
                            } else {

                                ToastUtils.show(CustomWebViewActivity.this, "关注失败");
                            }


                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            // Failures reach the page as code 500 and show the same failure toast
                            // as a non-zero server code.
                            Map map = new HashMap();
                            map.put("code", 500);
                            map.put("msg", "发生错误");
                            JSONObject object = new JSONObject(map);
                            String str = object.toString();
                            function.onCallBack(str);
                            ToastUtils.show(CustomWebViewActivity.this, "关注失败");
                        }
                    });

        } else {
            // When not logged in, the page's callback is never called and the login screen opens
            // without the slide animation toLogin uses.
            ToastUtils.show(this, getResources().getString(R.string.toast_not_login));
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }

    }

    /**
     * Opens login with a bottom slide-in; the page's callback is left uncalled.
     */
    private void toLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // The transition has to be set right after startActivity for it to apply to that launch.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.alpha_hide);
    }

    /**
     * Opens the share panel with the fields the page sent; without network it shows a toast and
     * shares nothing.
     */
    private void shareApp(String summery, String title, String imgUrl, String url) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.show(this, R.string.network_not_conn);
        } else {
            ShareUtils shareUtils = ShareUtils.getInstance();
            User mUser = AppLoader.getInstance().getUser_2();
            int uid = 0;
            if (mUser != null) {
                uid = mUser.getUid();
            }

            shareUtils.setWeixinMsg(summery, title, url, imgUrl);
            shareUtils.setCircleMsg(summery, title, url, imgUrl);
            shareUtils.setShareMsg(mController, CustomWebViewActivity.this, summery + "#" + title + "#" + url, summery, url, imgUrl);
            shareUtils.openShare(mController, CustomWebViewActivity.this);
        }
    }

    /**
     * Shares the store passed in with the intent, with a link built from target_id and the current
     * uid.
     */
    private void shareApp() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.show(this, R.string.network_not_conn);
        } else {
            ShareUtils shareUtils = ShareUtils.getInstance();
            User mUser = AppLoader.getInstance().getUser_2();
            // Here a missing user becomes uid 0, not the -1 that getUid returns.
            int uid = 0;
            if (mUser != null) {
                uid = mUser.getUid();
            }

            // The share link is built from target_id, which is set in onCreate.
            shareUtils.setWeixinMsg(summery, store_title, UrlUtils
                    .getOtherUrl("getSharedetail", target_id, uid), store_icon);
            shareUtils.setCircleMsg(summery, store_title, UrlUtils
                    .getOtherUrl("getSharedetail", target_id, uid), store_icon);
            shareUtils.setShareMsg(mController, CustomWebViewActivity.this, summery + "#" + store_title + "#"
                    + UrlUtils.getOtherUrl("getSharedetail", target_id, uid), summery, UrlUtils.getOtherUrl("getSharedetail", target_id, uid), store_icon);
            shareUtils.openShare(mController, CustomWebViewActivity.this);
        }
    }

    /**
     * Reports a message as read for the stored user id, which is 0 when no user is stored; the
     * result is only logged and never shown.
     */
    private void readMyMessage(int messageId) {
        int uid = PreferenceUtils.getInt("key_user_id");
        ParamUtils params = new ParamUtils();
        params.addBizParam("uid", uid);
        params.addBizParam("mid", messageId);

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("readMyMessage"), params.getRequestParams(),
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onCancelled() {
                    }


                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Success is logged at error level with a fixed text, and the response
                        // body is not read.
                        Log.e("readMyMessage", "success");
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        Log.e("readMyMessage", msg, error);
                    }
                });
    }

    /**
     * Page tracking starts here and is ended in onPause under the same page name.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(this);
    }

    /**
     * Must stay paired with onResume so each page start gets its page end.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
    }

    /**
     * Shorthand for reading a string resource, used when building the share text.
     */
    private String getStringTxt(int id) {
        return getResources().getString(id);
    }

}
