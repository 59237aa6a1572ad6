/*
 * Shows one item's detail page in a bridged web view and answers four named calls from the page's
 * script: add favorite, remove favorite, follow store and share. onCreate reads the item's ids and
 * share text from intent extras, builds the page URL from target_id, the user id, a timestamp and
 * the screen width, and shows a spinner until the view reports the page loaded. Each handler name
 * is bound to a JsInterarciton carrying that name, which routes to the matching method. The
 * favorite and follow methods post to the server and reply to the page through the
 * CallBackFunction with a JSON object holding code and msg, using code 500 when the request fails.
 */
package com.lanmero.yhzx.health;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import com.baidu.navisdk.util.common.NetworkUtils;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.bridgedemo.BridgeHandler;
import com.lanmero.yhzx.bridgedemo.BridgeWebView;
import com.lanmero.yhzx.bridgedemo.CallBackFunction;
import com.lanmero.yhzx.bridgedemo.DefaultHandler;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.me.user.LoginActivity;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.utils.ShareUtils;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.utils.Tools;
import com.lanmero.yhzx.widget.LoadingView;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.activity_infodetail)
public class InfoDetailActivity extends BaseActivity {
	/**
	 * Intent extra keys. FavoriteActivity uses the same literal strings, but it sends no store_id,
	 * so store_id defaults to 0 when opened from there.
	 */
	public static final String TARGET_ID = "target_id";
	public static final String STORE_ID = "store_id";
	public static final String STORE_ICON = "store_icon";
	public static final String STORE_TITLE = "store_title";
	public static final String STORE_SUMMARY = "store_summary";
	
	@ViewInject(R.id.mywebview)
	private BridgeWebView mWebView;
	
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;

	@ViewInject(R.id.layout_load_fail)
	private View mFailLayout;
	
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;

	/**
	 * target_id drives the page URL, the favorite requests and the share link; store_id is used
	 * only by the follow request.
	 */
	private int store_id, target_id;
	private String store_title, store_icon, summery, url = "";
	/**
	 * Social share controller that shareApp passes to ShareUtils.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		setTitleText("详情");
		showBackButton();
		// Missing extras leave the ids at 0 and the strings null.
		target_id = getIntent().getIntExtra(TARGET_ID, 0);
		store_id = getIntent().getIntExtra(STORE_ID, 0);
		store_icon = getIntent().getStringExtra(STORE_ICON);
		store_title = getIntent().getStringExtra(STORE_TITLE);
		summery = getIntent().getStringExtra(STORE_SUMMARY);
		User mUser = AppLoader.getInstance().getUser_2();
		int uid = 0;	
		if(mUser!= null){
			uid = mUser.getUid();
		}
			// uid is 0 when no user is loaded. The timestamp makes each opening's URL different,
			// and the width in dip is passed so the page can size itself to the device.
			url = UrlUtils.getOtherUrl("getInfoDetail", target_id,uid)+"&timstamp="
				+String.valueOf(System.currentTimeMillis())+"&width="+Tools.getDeviceWidthBydip(this);
		mWebView.setDefaultHandler(new DefaultHandler());
		mWebView.setWebChromeClient(new WebChromeClient() {

			// Hidden file chooser callbacks of WebChromeClient
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			}

			// Both longer overloads delegate to the one-argument version, which does nothing, so
			// no chooser is opened and the callback is never invoked.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				openFileChooser(uploadMsg);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				openFileChooser(uploadMsg);
			}

		});
		// The spinner is shown before loading starts; the pageLoaded callback registered below
		// swaps it for the web view.
		showLoading();
		mWebView.loadUrl(url);
		mWebView.setLoaded(new BridgeWebView.OnPageLoaded() {
			
			@Override
			public void pageLoaded() {
				showListView();
			}
		});
		// Each name must match a tag tested in JsInterarciton.handler; a name with no matching
		// branch does nothing.
		mWebView.registerHandler("add_favorite", new JsInterarciton("add_favorite"));
		mWebView.registerHandler("remove_favorite", new JsInterarciton("remove_favorite"));
		mWebView.registerHandler("shared_news", new JsInterarciton("shared_news"));
		mWebView.registerHandler("focus_store", new JsInterarciton("focus_store"));
	}
	
	/**
	 * One instance per registered name; the tag, fixed at registration, selects which method the
	 * page's call reaches.
	 */
	class JsInterarciton implements BridgeHandler {
		private String tag;

		public JsInterarciton(String tag) {
			this.tag = tag;
		}

		@Override
		public void handler(String data, CallBackFunction function) {
			if ("add_favorite".equals(tag)) {
				addFavorite(data, function);
			} else if ("remove_favorite".equals(tag)) {
				removeFavorite(data, function);
			} else if ("focus_store".equals(tag)) {
				focusStore(data, function);
			}else if ("shared_news".equals(tag)) {
				// The page's data is ignored and the callback is never called, so the page gets no
				// reply for a share.
				shareApp();//分享功能
			}
		}
	}

	/**
	 * The page's data is ignored; the follow request always uses store_id from the intent.
	 */
	public void focusStore(String object, CallBackFunction method) {
		focusStores(method);
	}
	
	/**
	 * An "id" in the page's JSON is used for this request only; shares keep target_id from the
	 * intent. Missing or malformed data sends target_id.
	 */
	public void removeFavorite(String object, CallBackFunction funcation) {
		int id = target_id;
		try {
			JSONObject object2 = new JSONObject(object);
			if (object2.has("id")) {
				id = object2.getInt("id");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		removetFavoites(id, funcation);
	}

	/**
	 * Treats a nonzero stored key_user_id as signed in. Data that is malformed or lacks an id
	 * falls back to target_id, as in removeFavorite.
	 */
	public void addFavorite(String object, CallBackFunction funcation) {
		if (PreferenceUtils.getInt("key_user_id") != 0) {
			int id = target_id;
			try {
				JSONObject object2 = new JSONObject(object);
				if (object2.has("id")) {
					id = object2.getInt("id");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			addfavorites(id, funcation);
		} else {
			toLogin();
		}
	}

	/**
	 * This path checks the loaded User object rather than the stored user id.
	 */
	private void removetFavoites(int id, final CallBackFunction method) {
		User mUser = AppLoader.getInstance().getUser_2();
		if (mUser == null) {
			toLogin();
			return;
		}
		HttpUtils httpUtils = new HttpUtils();
		ParamUtils param = new ParamUtils();
		param.addBizParam("uid", mUser.getUid());
		param.addBizParam("target_id", id);
		// Add and remove send the same fav_type value.
		param.addBizParam("fav_type", 100);
		httpUtils.send(com.lanmero.api.http.client.HttpRequest.HttpMethod.POST, UrlUtils.getUrl("delFavorite"), param.getRequestParams(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The server's code and msg are relayed to the page unchanged and also shown as a
				// toast.
				RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
				Map<Object,Object> map = new HashMap<Object, Object>();
				map.put("msg", resp.getMsg());
				map.put("code", resp.getCode());
				JSONObject object = new JSONObject(map);
				String str = object.toString();
				method.onCallBack(str);
				ToastUtils.show(InfoDetailActivity.this, resp.getMsg());
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Map<Object,Object> map = new HashMap<Object, Object>();
				map.put("msg", "发生错误");
				map.put("code", 500);
				JSONObject object = new JSONObject(map);
				String str = object.toString();
				method.onCallBack(str);
				ToastUtils.show(InfoDetailActivity.this, "发生错误");
			}
		});
	}

	private void addfavorites(int id, final CallBackFunction method) {
		User mUser = AppLoader.getInstance().getUser_2();
		HttpUtils httpUtils = new HttpUtils();
		ParamUtils param = new ParamUtils();
		param.addBizParam("uid", mUser.getUid());
		param.addBizParam("target_id", id);
		param.addBizParam("fav_type", 100);
		httpUtils.send(com.lanmero.api.http.client.HttpRequest.HttpMethod.POST, UrlUtils.getUrl("addFavorites"), param.getRequestParams(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
				// Code 0 counts as success and sets key_is_favorites; FavoriteActivity resets that
				// flag to false in its onCreate.
				if (resp.getCode() == 0) {
					PreferenceUtils.put("key_is_favorites", true);
				}
				Map<Object,Object> map = new HashMap<Object, Object>();
				map.put("code", resp.getCode());
				map.put("msg", resp.getMsg());
				JSONObject object = new JSONObject(map);
				String str = object.toString();
				method.onCallBack(str);
				ToastUtils.show(InfoDetailActivity.this, resp.getMsg());
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Map<Object,Object> map = new HashMap<Object,Object>();
				map.put("code", 500);
				map.put("msg", "发生错误");
				JSONObject object = new JSONObject(map);
				String str = object.toString();
				method.onCallBack(str);
				ToastUtils.show(InfoDetailActivity.this, "发生错误");
			}
		});
	}
	
	private void focusStores(final CallBackFunction method) {
		int uid = PreferenceUtils.getInt("key_user_id");
		if(uid!=0){
			HttpUtils http = new HttpUtils();
			// Follow requests alone use 5-second connect and socket timeouts.
			http.configSoTimeout(5000);
			http.configTimeout(5000);
			ParamUtils params = new ParamUtils();
			params.addBizParam("user_id", PreferenceUtils.getInt("key_user_id"));
			params.addBizParam("store_id", store_id);
			Logger.getLogger().d(UrlUtils.getUrl("createFollow"));
			http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("createFollow"), params.getRequestParams(), new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					RespEntity<Object> respEntity = Parser.toRespEntity(responseInfo, Object.class);
					Map<Object,Object> map = new HashMap<Object,Object>();
					map.put("code", respEntity.getCode());
					map.put("msg", respEntity.getMsg());
					JSONObject object = new JSONObject(map);
					String str = object.toString();
					// The page is answered before the toast, and the toast text is chosen by
					// whether the code is 0.
					method.onCallBack(str);
					if (respEntity.getCode() == 0) {
						PreferenceUtils.put("key_is_focus", true);
						ToastUtils.show(InfoDetailActivity.this, "关注成功");
					} else {
						ToastUtils.show(InfoDetailActivity.this, "关注失败");
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					Map<Object,Object> map = new HashMap<Object,Object>();
					map.put("code", 500);
					map.put("msg", "发生错误");
					JSONObject object = new JSONObject(map);
					String str = object.toString();
					method.onCallBack(str);
					ToastUtils.show(InfoDetailActivity.this, "关注失败");
				}
			});
		}else {
			// When not signed in, a toast appears and LoginActivity opens without the slide
			// animation used by toLogin, and the page gets no reply.
			ToastUtils.show(this, getResources().getString(R.string.toast_not_login));
			Intent intent = new Intent(this, LoginActivity.class);
			this.startActivity(intent);
		}
	}

	private void toLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		// Login slides in from the bottom while this screen fades.
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.alpha_hide);

	}
	
	public void shareApp(){

		// Sharing is refused while offline. The share link is built from target_id and the current
		// uid, which is 0 when no user is loaded.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			ToastUtils.show(this, R.string.network_not_conn);
		} else {
			ShareUtils shareUtils = ShareUtils.getInstance();
			int uid = 0;
			User mUser = AppLoader.getInstance().getUser_2();
			if(mUser!= null){
				uid = mUser.getUid();
			}
			shareUtils.setWeixinMsg(summery,store_title,UrlUtils.getOtherUrl("getSharedetail", target_id,uid),store_icon);
			shareUtils.setCircleMsg(summery,store_title, UrlUtils.getOtherUrl("getSharedetail", target_id,uid), store_icon);
			// The share text joins summary, title and link with '#'.
			shareUtils.setShareMsg(mController, this, summery+"#"+store_title+"#"+UrlUtils.getOtherUrl("getSharedetail", target_id,uid), summery, UrlUtils.getOtherUrl("getSharedetail", target_id,uid), store_icon);
			shareUtils.openShare(mController, this);
		}
	}
	
	private void showListView() {
		// Hides the fail layout and spinner and shows the web view; it runs once the page reports
		// it has loaded.
		mFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mWebView.setVisibility(View.VISIBLE);
	}

	private void showLoading() {
		// The empty view is hidden as well, and nothing here shows it again.
		mWebView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}

	
}
