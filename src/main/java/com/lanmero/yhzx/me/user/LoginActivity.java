/*
 * Runs the login screen: it checks the phone number and password, then chains three requests
 * (login, profile, cars) under one progress dialog before storing the user locally. A successful
 * login saves the XMPP credentials, calls startPush, loads the profile into mUserInfo, then loads
 * the cars and passes both to saveUserInfo. saveUserInfo replaces the local User and Car tables
 * and sets the current user in AppLoader and preferences. Registration (request 16) and the
 * PerfectActivity step (request 32) report back through onActivityResult, and the static
 * TMP_RESULT_STATE lets onResume close the screen.
 */
package com.lanmero.yhzx.me.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanmero.api.DbUtils;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.DbException;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.api.view.annotation.event.OnFocusChange;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.NoSwipeBaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.IntentResult;
import com.lanmero.yhzx.db.DbHelper;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.CarInfo;
import com.lanmero.yhzx.http.resp.UserInfo;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.me.VerifyMobileActivity;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.CustomProgressDialog;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_login)
public class LoginActivity extends NoSwipeBaseActivity{
	
	/**
	 * Used both as the analytics page name and as the "key_name" extra passed to PerfectActivity.
	 */
	private final String mPageName = "LoginActivity";
	private static final String WEIXIN_SCOPE = "snsapi_userinfo";
	
	@ViewInject(R.id.tv_title_right)
	private TextView mRegisterView;
	
	@ViewInject(R.id.edit_mobilePhone)
	private EditText mMobileEdit;
	
	@ViewInject(R.id.imgBtn_clearMobile)
	private ImageButton mClearMobileBtn;
	
	@ViewInject(R.id.edit_password)
	private EditText mPasswordEdit;
	
	@ViewInject(R.id.imgBtn_clearPassword)
	private ImageButton mClearPasswordBtn;
	
	@ViewInject(R.id.btn_login)
	private Button mLoginButton;
	
	private UserInfo mUserInfo;
	
	private ProgressDialog mPrgDialog;
	
	private IWXAPI mWxApi;
	
	/**
	 * Pending outcome for onResume to act on; DEFAULT means nothing is pending.
	 */
	public enum ResultState{
		RELOAD_INFO, REG_SUCCESS, DEFAULT
	}
	
	/**
	 * Static, so it outlives this activity instance; onResume resets it to DEFAULT before acting
	 * so each outcome is handled only once.
	 */
	public static ResultState TMP_RESULT_STATE = ResultState.DEFAULT;
	
	private DbUtils db;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		setTitleText(R.string.login);
		showBackButton();
		Drawable closeDrawable = getResources().getDrawable(R.drawable.close);
		closeDrawable.setBounds(0, 0, closeDrawable.getMinimumWidth(), closeDrawable.getMinimumHeight());
		// The back button gets a close icon; setCompoundDrawables needs explicit bounds, which is
		// why setBounds is called first.
		sBackBtn.setCompoundDrawables(closeDrawable, null, null, null);
		mRegisterView.setText(R.string.register);
		mRegisterView.setVisibility(View.VISIBLE);
		mPrgDialog = new CustomProgressDialog(this);
		// Each field gets its own watcher instance, but both check the two fields together.
		mMobileEdit.addTextChangedListener(new LoginButtonEnableListener());
		mPasswordEdit.addTextChangedListener(new LoginButtonEnableListener());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
		
		// A pending outcome closes the screen only if a user id is stored and AppLoader holds a
		// user, so a partial result does nothing.
		switch (TMP_RESULT_STATE) {
		case REG_SUCCESS:
			TMP_RESULT_STATE = ResultState.DEFAULT;
			if(PreferenceUtils.getInt("key_user_id") != 0 && AppLoader.getInstance().getUser_2()!=null){
				setResult(IntentResult.REG_SUCCESS);
				finish();
			}
			break;
		case RELOAD_INFO:
			TMP_RESULT_STATE = ResultState.DEFAULT;
			if(PreferenceUtils.getInt("key_user_id") != 0 && AppLoader.getInstance().getUser_2()!=null){
				setResult(IntentResult.RE_LOAD);
				finish();
			}
			break;
		case DEFAULT:
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 16 is registration; a successful sign-up goes straight to the PerfectActivity
		// step with type 0.
		if(requestCode == 16 && resultCode == IntentResult.REG_SUCCESS ){
			jump2Perfect(0);
		}
		
		// Request 32 is the PerfectActivity step; either a reload or registration result from it
		// is passed on to the caller as RE_LOAD.
		if(requestCode == 32 && (resultCode == IntentResult.RE_LOAD || resultCode == IntentResult.REG_SUCCESS)){
			setResult(IntentResult.RE_LOAD);
			finish();
		}
		
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.alpha_show,R.anim.slide_out_bottom);
	}
	
	@OnClick(R.id.tv_title_right)
	public void registerClick(View v){
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivityForResult(intent, 16);
	}
	
	@OnClick(R.id.btn_login)
	public void loginClick(View v){
		// verifyMobile runs first, so a bad phone number shows only its own toast and the password
		// check is skipped.
		if(verifyMobile() && verifyPassword()){
		
			HttpUtils http = new HttpUtils();
			// Both connect and socket timeouts are 5000 ms.
			http.configTimeout(5000);
			http.configSoTimeout(5000);
			ParamUtils params = new ParamUtils();
			params.addBizParam("login_type", 1);
			// parseLong cannot fail here because verifyMobile has already required exactly 11
			// digits, which always fits in a long.
			params.addBizParam("mt", Long.parseLong(mMobileEdit.getText().toString()));
			params.addBizParam("psw", mPasswordEdit.getText().toString());
			params.setSecret(true);
			http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("userLogin"), params.getRequestParams(), new RequestCallBack<String>() {
				
				@Override
				public void onStart() {
					// The dialog opened here stays up through loadUserInfo and loadUserCars; each
					// later failure path and the final car response are where it is dismissed.
					mPrgDialog.setMessage(getResources().getString(R.string.is_login));
					mPrgDialog.show();
				}

				@Override
                public void onCancelled() {
					if(mPrgDialog.isShowing()){
						mPrgDialog.dismiss();
					}
                }
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					RespEntity<UserInfo> resp = Parser.toRespEntity(responseInfo, UserInfo.class);
					// A code of 0 means success; any other code shows the server message and ends
					// the chain.
					if(resp.getCode() == 0){
						UserInfo user = resp.getData();
						
						// The XMPP account is committed before startPush is called, so the push
						// step can read it from "client_preferences".
						SharedPreferences sharedPrefs = getSharedPreferences("client_preferences", MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPrefs.edit();
						editor.putString("XMPP_USERNAME", user.getXmpp_user());
						editor.putString("XMPP_PASSWORD", user.getXmpp_pwd());
						editor.commit();
						
						startPush();
						
						// The next request in the chain; the dialog is left open on purpose.
						loadUserInfo(user.getUser_id());
					}else{
						if(mPrgDialog.isShowing()){
							mPrgDialog.dismiss();
						}
						ToastUtils.show(LoginActivity.this, resp.getMsg());
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					if(mPrgDialog.isShowing()){
						mPrgDialog.dismiss();
					}
					Log.e("userLogin", msg, error);
					showNetworkErrorDialog();
				}
			});
		}
	}
	
	@OnClick(R.id.tv_forgetPassword)
	public void forgetPasswordClick(View v){
		Intent intent = new Intent(this, VerifyMobileActivity.class);
		startActivity(intent);
	}
	
	@OnClick(R.id.imgBtn_weixinLogin)
	public void wxLoginClick(View v){
		// The app id comes from manifest meta-data and may be null if the key is missing.
		String appId = getMetaValue("weixin_appid");
		// The API object is created once and reused on later taps.
		if(mWxApi == null){
			mWxApi = WXAPIFactory.createWXAPI(this, appId, false);
		}
		if(!mWxApi.isWXAppInstalled()){
			ToastUtils.show(this, R.string.wx_not_installed);
		}else{
			mWxApi.registerApp(appId);
			
			// A request for the "snsapi_userinfo" scope is sent to the installed WeChat app.
			SendAuth.Req req = new SendAuth.Req();
			req.scope = WEIXIN_SCOPE;
			req.state = "wechat_login_state";
			mWxApi.sendReq(req);
		}
	}
	
	@OnClick(R.id.imgBtn_clearMobile)
	public void clearMobile(View v){
		Editable editable = mMobileEdit.getEditableText();
		editable.clear();
		// Puts the cursor back at the start once the text is gone.
		mMobileEdit.setSelection(0);
	}
	
	@OnClick(R.id.imgBtn_clearPassword)
	public void clearPassword(View v){
		Editable editable = mPasswordEdit.getEditableText();
		editable.clear();
		mPasswordEdit.setSelection(0);
	}
	
	@OnFocusChange(R.id.edit_mobilePhone)
	public void mobileFocusChanged(View view, boolean isFocus) {
		if (isFocus) {
			mClearMobileBtn.setVisibility(View.VISIBLE);
		} else {
			mClearMobileBtn.setVisibility(View.GONE);
		}
	}
	
	@OnFocusChange(R.id.edit_password)
	public void passwordFocusChanged(View view, boolean isFocus){
		if(isFocus){
			mClearPasswordBtn.setVisibility(View.VISIBLE);
		}else{
			mClearPasswordBtn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reads a string from this app's manifest meta-data and returns null when the lookup fails.
	 */
	private String getMetaValue(String metaKey) {
		String wxAppId = null;
		try {
			wxAppId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString(metaKey);
		} catch (PackageManager.NameNotFoundException e) {
			// own package is always present; falls back to null
		}
		return wxAppId;
	}
	
	/**
	 * Second step of the login chain: it fetches the profile for userId, then hands off to
	 * loadUserCars.
	 */
	private void loadUserInfo(int userId){
		HttpUtils http = new HttpUtils();
		// The HTTP cache for this request expires after 5000 ms.
		http.configCurrentHttpCacheExpiry(5000L);
		http.configTimeout(5000);
		http.configSoTimeout(5000);
		http.send(HttpRequest.HttpMethod.GET, UrlUtils.getUrl("getUserInfo", userId), ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {

			@Override
			public void onCancelled() {
				if(mPrgDialog.isShowing()){
					mPrgDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				RespEntity<UserInfo> resp = Parser.toRespEntity(responseInfo, UserInfo.class);
				if (resp.getCode() == 0) {
					mUserInfo = resp.getData();
					// Copies the id from the login response onto the profile so that saveUserInfo
					// stores it as the uid.
					mUserInfo.setUser_id(userId);
					loadUserCars(userId);
				}else {
					if(mPrgDialog.isShowing()){
						mPrgDialog.dismiss();
					}
					ToastUtils.show(LoginActivity.this, resp.getMsg());
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if(mPrgDialog.isShowing()){
					mPrgDialog.dismiss();
				}
				Log.e("getUserInfo", msg, error);
				showNetworkErrorDialog();
			}
		});
	}
	
	/**
	 * Last step of the chain: it dismisses the dialog, stores the user, then either closes the
	 * screen with RE_LOAD or opens PerfectActivity.
	 */
	private void loadUserCars(int userId) {
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(5000L);
		http.configTimeout(5000);
		http.configSoTimeout(5000);
		http.send(HttpRequest.HttpMethod.GET, UrlUtils.getUrl("getMyCars", userId), ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {

			@Override
			public void onCancelled() {
				if(mPrgDialog.isShowing()){
					mPrgDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The dialog is dismissed before the success check, so it also closes when the
				// server reports an error.
				if(mPrgDialog.isShowing()){
					mPrgDialog.dismiss();
				}
				if (Parser.isSuccess(responseInfo)) {
					List<CarInfo> carInfos = Parser.toListEntity(responseInfo, CarInfo.class);
					mUserInfo.setCars(carInfos);
					try {
						saveUserInfo(mUserInfo);
					} catch (DbException e) {
						Log.e("LoginActivity", e.getMessage(), e);
					}
					// With at least one car the login is complete; with none the user is sent to
					// PerfectActivity with type 2, and its result arrives as request 32.
					if (carInfos != null && carInfos.size() > 0) {
						setResult(IntentResult.RE_LOAD);
						finish();
					}else {
						System.out.println("没有获取到车辆信息，跳转完善信息");
						jump2Perfect(2);
					}
					
					// The success toast is shown on both branches, after the screen has been
					// closed or PerfectActivity has been opened.
					ToastUtils.show(LoginActivity.this, R.string.login_success);
				}else {
					RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
					ToastUtils.show(LoginActivity.this, resp.getMsg());
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if(mPrgDialog.isShowing()){
					mPrgDialog.dismiss();
				}
				Log.e("getMyCars", msg, error);
				showNetworkErrorDialog();
			}
		});
	}
	
	/**
	 * Opens PerfectActivity for request 32; the type value is passed through unchanged.
	 */
	private void jump2Perfect(int type){
		Intent intent = new Intent(this, PerfectActivity.class);
		intent.putExtra("key_activity_type", type);
		intent.putExtra("key_name", mPageName);
		startActivityForResult(intent, 32);
	}
	
	/**
	 * Keeps only one local user: it drops the User table before saving, so the previous account's
	 * row goes away.
	 */
	private void saveUserInfo(UserInfo userInfo) throws DbException{
		if(db == null){
			// The handle is created lazily here and closed and cleared at the end, so each call
			// opens a fresh one.
			db = DbUtils.create(DbHelper.getDaoConfig(LoginActivity.this));
		}
		if(db.tableIsExist(User.class)){
			db.dropTable(User.class);
		}
		User user = new User();
		user.setUid(userInfo.getUser_id());
		user.setMobile(String.valueOf(userInfo.getMt()));
		user.setNickname(userInfo.getNickname());
		user.setPortrait(userInfo.getPortrait());
		user.setSex(userInfo.getSex());
		user.setAreaCode(userInfo.getArea_code());
		user.setSummary(userInfo.getMemo());
		
		db.save(user);
		List<CarInfo> carInfos = userInfo.getCars();
		// The Car table is rebuilt only when the new list has cars; with an empty or null list the
		// stored cars and AppLoader's car list stay as they were.
		if(carInfos != null && carInfos.size() > 0){
			List<Car> cars = new ArrayList<Car>();
			for(CarInfo carInfo : carInfos){
				Car car = new Car();
				car.setUid(userInfo.getUser_id());
				car.setBrandId(carInfo.getBrand_id());
				car.setBrandName(carInfo.getBrand_name());
				car.setSeriesId(carInfo.getSeries_id());
				car.setSeriesName(carInfo.getSeries_name());
				car.setModelId(carInfo.getModel_id());
				car.setModelName(carInfo.getModel_name());
				car.setIsDefault(carInfo.getIs_default());
				car.setIcon(carInfo.getIcon());
				
				cars.add(car);
			}
			if(db.tableIsExist(Car.class)){
				db.dropTable(Car.class);
			}
			db.saveAll(cars);
			
			// Reading the rows back gives AppLoader the cars as they are stored in the database,
			// not the objects that were just built.
			List<Car> dbCars = db.findAll(Car.class);
			AppLoader.getInstance().setCars(dbCars);
		}
		
		db.close();
		db = null;
		
		//update the current user
		PreferenceUtils.put("key_user_id", user.getUid());
		AppLoader.getInstance().setUser(user);
	}
	
	/**
	 * The length is checked before the digits, so "1381234567" (10 characters) gets the length
	 * message and "1381234567a" (11 characters) gets the format message.
	 */
	private boolean verifyMobile(){
		if(mMobileEdit.length() != 11){
			ToastUtils.show(this, R.string.error_mobile_length);
			return false;
		}else if(!TextUtils.isDigitsOnly(mMobileEdit.getText().toString())){
			ToastUtils.show(this, R.string.error_mobile_format);
			return false;
		}else{
			return true;
		}
	}
	
	private boolean verifyPassword(){
		// Only a minimum of 6 characters is enforced; there is no maximum and no check on which
		// characters are used.
		if(mPasswordEdit.length() < 6){
			ToastUtils.show(this, R.string.error_password_length);
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Keeps the login button enabled only while both fields are non-empty. The full length and
	 * format checks still run in loginClick.
	 */
	class LoginButtonEnableListener implements TextWatcher{
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Both fields are read on every change, so it does not matter which field triggered
			// the call.
			if(!TextUtils.isEmpty(mMobileEdit.getText().toString()) && !TextUtils.isEmpty(mPasswordEdit.getText().toString())){
				mLoginButton.setEnabled(true);
			}else{
				mLoginButton.setEnabled(false);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
		
	}

}
