/*
 * Finishes a WeChat login that was started elsewhere. It reads the SendAuth response from the
 * intent and chains four asynchronous HTTP calls: the auth code is exchanged for an access token,
 * the token for a WeChat profile, the profile's unionid for an app login, and the login for the
 * app's user profile and car list. Each request is sent only from the previous onSuccess callback,
 * so the order is fixed, and the one progress dialog shown at the first request stays up across
 * the chain. mUserInfo carries the profile into the car step, and then user and cars are written
 * to the local database and the AppLoader singleton. Every error, cancel or non-login response
 * shows a toast and finishes the activity.
 */
package com.lanmero.yhzx.wxapi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.lanmero.api.DbUtils;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.exception.DbException;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.db.DbHelper;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.CarInfo;
import com.lanmero.yhzx.http.resp.UserInfo;
import com.lanmero.yhzx.http.resp.WXAccessTokenInfo;
import com.lanmero.yhzx.http.resp.WXUserInfo;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.me.user.LoginActivity;
import com.lanmero.yhzx.me.user.RegisterActivity;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.CustomProgressDialog;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the WeChat SDK's response extras, both on first launch and when an existing instance
 * gets a new intent.
 */
public class WXEntryActivity extends BaseActivity {

	/**
	 * Page name reported to the analytics page start and end calls in onResume and onPause.
	 */
	private final String mPageName = "WXEntryActivity";
	/**
	 * Placeholders are filled in order: app id and secret from manifest meta-data, then the code
	 * from the auth response.
	 */
	private static final String GET_ACCESS_TOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%1$s&secret=%2$s&code=%3$s&grant_type=authorization_code";
	/**
	 * Placeholders are the access token, then the openid from the token response.
	 */
	private static final String GET_USER_INFO = "https://api.weixin.qq.com/sns/userinfo?access_token=%1$s&openid=%2$s";

	/**
	 * One dialog for the whole chain; it cannot be cancelled, so the user cannot dismiss it
	 * mid-chain, and only the ending paths dismiss it.
	 */
	private ProgressDialog mPrgDialog;
	/**
	 * Set by loadUserInfo and completed by loadUserCars; the only state passed between those two
	 * callbacks.
	 */
	private UserInfo mUserInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPrgDialog = new CustomProgressDialog(this);
		mPrgDialog.setCancelable(false);
		mPrgDialog.setCanceledOnTouchOutside(false);

		// The dialog must exist before this, because the auth path shows it.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A reused instance processes the new response too; the dialog from onCreate is reused.
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// errCode alone selects the branch: 0 continues, -2 and every other code finish straight
		// away.
		SendAuth.Resp resp = new SendAuth.Resp(intent.getExtras());
		switch (resp.errCode) {
		case -2: // user cancelled
			ToastUtils.show(this, R.string.wx_errcode_cancel);
			finish();
			break;

		case 0: // ok
			// The state string tells a login response from other successful responses. A null or
			// different state is treated as a share and no request is sent.
			if (resp.state != null && resp.state.equals("wechat_login_state")) {
				ToastUtils.show(this, R.string.wx_errcode_success);
				reqAuthAccessToken(resp.code);
			} else {
				ToastUtils.show(this, R.string.wx_share_success);
				finish();
			}
			break;

		default:
			ToastUtils.show(this, R.string.wx_errcode_deny);
			finish();
			break;
		}
	}

	/**
	 * Reads a String from the application's manifest meta-data. The empty-string default survives
	 * only when the package lookup throws.
	 */
	private String getMetaValue(String metaKey) {
		String apiKey = "";
		try {
			apiKey = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString(metaKey);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return apiKey;
	}

	/**
	 * Common cancel handler for all four request callbacks.
	 */
	private void authCancel() {
		if (mPrgDialog.isShowing()) {
			mPrgDialog.dismiss();
		}
		ToastUtils.show(this, R.string.wx_errcode_cancel);
		finish();
	}

	/**
	 * Common handler for errors the server reports in a successful HTTP response; the server's
	 * message is shown as the toast.
	 */
	private void authFail(String message) {
		if (mPrgDialog.isShowing()) {
			mPrgDialog.dismiss();
		}
		ToastUtils.show(this, message);
		finish();
	}

	/**
	 * First step: trades the one-time auth code for an access token and openid.
	 */
	private void reqAuthAccessToken(String code) {
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, String.format(GET_ACCESS_TOKEN, getMetaValue("weixin_appid"), getMetaValue("weixin_appsecret"), code),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						// Only this request shows the dialog; later requests have no onStart and
						// rely on it still being visible.
						mPrgDialog.show();
					}

					@Override
					public void onCancelled() {
						authCancel();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Logger.getLogger().d("GET_ACCESS_TOKEN");
						Gson gson = new Gson();
						WXAccessTokenInfo info = gson.fromJson(responseInfo.result, WXAccessTokenInfo.class);
						// An empty token counts as failure, and the response's errmsg is shown.
						if (TextUtils.isEmpty(info.getAccess_token())) {
							authFail(info.getErrmsg());
						} else {
							reqWXUserInfo(info.getAccess_token(), info.getOpenid());
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Network failures log the exception and show a generic string instead of
						// a server message.
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
						Log.e("GET_ACCESS_TOKEN", msg, error);
						ToastUtils.show(WXEntryActivity.this, R.string.wx_errcode_fail);
						finish();
					}
				});
	}

	private void reqWXUserInfo(String accessToken, String openId) {
		HttpUtils http = new HttpUtils();
		// Second step: fetches the WeChat profile using the token and openid from step one.
		http.send(HttpRequest.HttpMethod.GET, String.format(GET_USER_INFO, accessToken, openId), new RequestCallBack<String>() {

			@Override
			public void onCancelled() {
				authCancel();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Logger.getLogger().d("GET_USER_INFO:" + responseInfo.result);
				Gson gson = new Gson();
				WXUserInfo info = gson.fromJson(responseInfo.result, WXUserInfo.class);
				// The unionid is needed, not just the openid, because the unionid is the id sent
				// to the app server at login.
				if (TextUtils.isEmpty(info.getUnionid())) {
					authFail(info.getErrmsg());
				} else {
					userLogin(info);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (mPrgDialog.isShowing()) {
					mPrgDialog.dismiss();
				}
				Log.e("GET_USER_INFO", msg, error);
				ToastUtils.show(WXEntryActivity.this, R.string.wx_errcode_fail);
				finish();
			}
		});
	}

	/**
	 * Hands the WeChat profile to the registration screen as an extra, then closes this screen.
	 */
	private void userRegist(WXUserInfo userInfo) {
		Intent intent = new Intent(this, RegisterActivity.class);
		intent.putExtra("key_weixin_userinfo", userInfo);
		startActivity(intent);
		finish();
	}

	private void userLogin(final WXUserInfo userInfo) {
		HttpUtils http = new HttpUtils();
		// 5000 ms connect and socket timeouts, so a stalled login fails within seconds.
		http.configTimeout(5000);
		http.configSoTimeout(5000);
		ParamUtils params = new ParamUtils();
		params.addBizParam("login_type", 4);
		// The WeChat unionid is the account key sent to the app server with login_type 4.
		params.addBizParam("open_web_uid", userInfo.getUnionid());
		params.setSecret(true);
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("userLogin"), params.getRequestParams(), new RequestCallBack<String>() {

			@Override
			public void onCancelled() {
				authCancel();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Logger.getLogger().d("userLogin");
				RespEntity<UserInfo> entity = Parser.toRespEntity(responseInfo, UserInfo.class);
				// Code 0 logs in, code 302 sends the user to registration, and any other code
				// fails with the server message.
				if (entity.getCode() == 0) {
					final UserInfo userData = entity.getData();
					// 保存XMPP用户名和密码
					SharedPreferences config = getSharedPreferences("client_preferences",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor configEditor = config.edit();
					configEditor.putString("XMPP_USERNAME", userData.getXmpp_user());
					configEditor.putString("XMPP_PASSWORD", userData.getXmpp_pwd());
					// commit writes synchronously, so the XMPP values are stored before startPush
					// runs.
					configEditor.commit();
					// 启动推送服务
					startPush();
					// 登陆成功
					loadUserInfo(userData.getUser_id());
				} else if (entity.getCode() == 302) {
					// Registration ends the chain here, so the dialog is dismissed before the
					// hand-off.
					if (mPrgDialog.isShowing()) {
						mPrgDialog.dismiss();
					}
					userRegist(userInfo);
				} else {
					authFail(entity.getMsg());
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (mPrgDialog.isShowing()) {
					mPrgDialog.dismiss();
				}
				Log.e("userLogin", msg, error);
				ToastUtils.show(WXEntryActivity.this, R.string.wx_errcode_fail);
				finish();
			}
		});
	}

	private void loadUserInfo(final int userId) {
		HttpUtils http = new HttpUtils();
		// A 5 second cache expiry means a repeated GET within that time may be answered from the
		// HTTP cache.
		http.configCurrentHttpCacheExpiry(5 * 1000);
		http.configTimeout(5000);
		http.configSoTimeout(5000);
		http.send(HttpRequest.HttpMethod.GET, UrlUtils.getUrl("getUserInfo", userId), ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>() {

					@Override
					public void onCancelled() {
						authCancel();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Logger.getLogger().d("getUserInfo:" + responseInfo.result);
						RespEntity<UserInfo> entity = Parser.toRespEntity(responseInfo, UserInfo.class);
						if (entity.getCode() == 0) {
							mUserInfo = entity.getData();
							// The id from the login response is set on the profile, so later steps
							// and the database row use it whatever the profile body holds.
							mUserInfo.setUser_id(userId);
							loadUserCars(userId);
						} else {
							authFail(entity.getMsg());
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
						Log.e("getUserInfo", msg, error);
						ToastUtils.show(WXEntryActivity.this, R.string.wx_errcode_fail);
						finish();
					}
				});
	}

	private void loadUserCars(final int userId) {
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(5 * 1000);
		http.configTimeout(5000);
		http.configSoTimeout(5000);
		http.send(HttpRequest.HttpMethod.GET, UrlUtils.getUrl("getMyCars", userId), ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>() {

					@Override
					public void onCancelled() {
						authCancel();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Dismissed first because every branch below ends the chain.
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
						Logger.getLogger().d("getMyCars:" + responseInfo.result);
						// Success is checked with Parser.isSuccess here, not a code field. On
						// failure the body is parsed again as RespEntity<String> just to read the
						// message.
						if (Parser.isSuccess(responseInfo)) {
							List<CarInfo> carInfos = Parser.toListEntity(responseInfo, CarInfo.class);
							mUserInfo.setCars(carInfos);
							try {
								saveUserInfo(mUserInfo);
								ToastUtils.show(WXEntryActivity.this, R.string.login_success);
								// Static flag for LoginActivity, set only after saveUserInfo
								// returns without a DbException.
								LoginActivity.TMP_RESULT_STATE = LoginActivity.ResultState.RELOAD_INFO;
								finish();
							} catch (DbException e) {
								Log.e("WXEntryActivity", e.getMessage(), e);
								authFail(e.getMessage());
							}
						} else {
							RespEntity<String> entity = Parser.toRespEntity(responseInfo, String.class);
							authFail(entity.getMsg());
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
						Log.e("getMyCars", msg, error);
						ToastUtils.show(WXEntryActivity.this, R.string.wx_errcode_fail);
						finish();
					}
				});
	}

	/**
	 * Replaces the locally stored user: the User table is dropped and one row saved, so only the
	 * latest login is kept.
	 */
	private void saveUserInfo(UserInfo userInfo) throws DbException {
		DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
		if (db.tableIsExist(User.class)) {
			db.dropTable(User.class);
		}
		User user = new User();
		user.setUid(userInfo.getUser_id());
		// The mobile number is stored as the string form of getMt.
		user.setMobile(String.valueOf(userInfo.getMt()));
		user.setNickname(userInfo.getNickname());
		user.setPortrait(userInfo.getPortrait());
		user.setSex(userInfo.getSex());
		user.setAreaCode(userInfo.getArea_code());
		user.setSummary(userInfo.getMemo());
		db.save(user);
		List<CarInfo> carInfos = userInfo.getCars();
		// Cars are replaced only when the list is non-empty. A null or empty list leaves the
		// previous Car table and AppLoader cars unchanged.
		if (carInfos != null && carInfos.size() > 0) {
			List<Car> cars = new ArrayList<Car>();
			for (CarInfo carInfo : carInfos) {
				Car car = new Car();
				car.setUid(userInfo.getUser_id());
				car.setBrandId(carInfo.getBrand_id());
				car.setBrandName(carInfo.getBrand_name());
				car.setSeriesId(carInfo.getSeries_id());
				car.setSeriesName(carInfo.getSeries_name());
				car.setModelId(carInfo.getModel_id());
				car.setModelName(carInfo.getModel_name());
				car.setIsDefault(carInfo.getIs_default());
				cars.add(car);
			}
			// The old Car table is dropped only after the new rows are built, right before they
			// are saved.
			if (db.tableIsExist(Car.class)) {
				db.dropTable(Car.class);
			}
			db.saveAll(cars);
			AppLoader.getInstance().setCars(cars);
		}
		// The preference key and AppLoader user are set after the database is closed, so a
		// DbException above leaves both unchanged.
		db.close();
		// 用户登录
		PreferenceUtils.put("key_user_id", user.getUid());
		AppLoader.getInstance().setUser(user);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page-level and session-level analytics are started together and ended together in
		// onPause.
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}
}
