/*
 * Runs a phone-number registration screen. It validates the mobile number, verification code and
 * password, requests a code by POST while counting down 120 seconds on the send button, then POSTs
 * the registration. When the WXUserInfo extra is present, the same form completes that account
 * instead, adding its unionid, nickname and head image URL. A successful registration stores the
 * returned XMPP credentials, calls startPush, then fetches the full user record by id, replaces
 * the local User table with it and finishes. The countdown thread and the main-thread handler
 * share currentRestTime, and setting it to 0 from any callback ends the countdown at the next
 * tick.
 */
package com.lanmero.yhzx.me.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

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
import com.lanmero.api.view.annotation.event.OnCompoundButtonCheckedChange;
import com.lanmero.api.view.annotation.event.OnFocusChange;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.NoSwipeBaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.IntentResult;
import com.lanmero.yhzx.db.DbHelper;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.UserInfo;
import com.lanmero.yhzx.http.resp.WXUserInfo;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.me.UserAgreementActivity;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

@ContentView(R.layout.activity_register)
public class RegisterActivity extends NoSwipeBaseActivity {
	@ViewInject(R.id.edit_mobilePhone)
	private EditText mMobileEdit;
	@ViewInject(R.id.imgBtn_clearMobile)
	private ImageButton mClearMobileBtn;
	@ViewInject(R.id.edit_verifyCode)
	private EditText mVerifyCodeEdit;
	@ViewInject(R.id.edit_password)
	private EditText mPasswordEdit;
	@ViewInject(R.id.chk_userAgreement)
	private CheckBox mUserAgreementChkBox;
	@ViewInject(R.id.btn_register)
	private Button mRegisterButton;
	@ViewInject(R.id.btn_sendVerifyCode)
	private Button mSendVerifyCodeButton;
	
	/**
	 * Passed to onPageStart in onResume and onPageEnd in onPause, so both analytics events name
	 * the same page.
	 */
	private final String mPageName = "RegisterActivity";
	
	private ProgressDialog mPrgDialog;
	/**
	 * Set only from the intent extra in onCreate. Null means a plain registration; non-null
	 * changes the titles, adds extra request params and changes how success is reported back.
	 */
	private WXUserInfo mWxUserInfo;
	
	/* =========================== 计时相关属性 ================================ */
    private int defaultTimeDuration = 120;
    /**
     * Seconds left on the send-code countdown; 0 or below means idle. The countdown thread
     * decrements it, and the network callbacks and registerSuccess reset it to 0.
     */
    private int currentRestTime = 0;
    private Thread mCountDownThread;
    
    /**
     * Bound to the main looper, so messages posted by the countdown thread update the button on
     * the UI thread. arg1 1 disables the button and shows the seconds in arg2, 2 re-enables it as
     * resend, and any other value restores the original send label.
     */
    private Handler mCountDownHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if(msg.arg1 == 1) {
				mSendVerifyCodeButton.setEnabled(false);
				mSendVerifyCodeButton.setText(String.format(getResources().getString(R.string.auth_code_count_down), msg.arg2));
			} else if(msg.arg1 == 2) {
				mSendVerifyCodeButton.setEnabled(true);
				mSendVerifyCodeButton.setText(R.string.resend);
			} else {
				mSendVerifyCodeButton.setEnabled(true);
				mSendVerifyCodeButton.setText(R.string.send_auth_code);
			}
		}
	};
    /* =========================================================================== */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);		
		mWxUserInfo = (WXUserInfo)this.getIntent().getSerializableExtra("key_weixin_userinfo");
		if(mWxUserInfo == null) {
			this.setTitleText(R.string.register);
			mRegisterButton.setText(R.string.register);
		} else {
			this.setTitleText(R.string.perfect_your_login_info);
			mRegisterButton.setText(R.string.submit);
		}
		this.showBackButton();
		
		// One dialog instance is reused by the registration and user-info requests, each setting
		// its own message before showing it.
		mPrgDialog = new CustomProgressDialog(this);
	}
	
	@OnCompoundButtonCheckedChange(R.id.chk_passwordInputType)
	public void onPasswordTypeCheckedChanged(CompoundButton button, boolean isChecked) {
		if(isChecked) {
			mPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		} else {
			mPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		// Changing the transformation method moves the cursor, so it is put back at the end of the
		// text.
		mPasswordEdit.setSelection(mPasswordEdit.length());	
	}

	@OnClick(R.id.btn_sendVerifyCode)
	public void sendVerifyCode(View view) {
		// Only an 11-character all-digit number passes, so the parseLong below cannot throw or
		// overflow a long.
		if(verifyMobile()) {
			Logger.getLogger().d("verifyMobile is true");
			HttpUtils httpUtils = new HttpUtils();
			// This request uses timeouts of 5000 and 10000 ms; the registration request below uses
			// 5000 for both.
			httpUtils.configSoTimeout(5000);
			httpUtils.configTimeout(10000);
			
			ParamUtils requestParams = new ParamUtils();
			requestParams.addBizParam("mt", Long.parseLong(mMobileEdit.getText().toString()));
			requestParams.addBizParam("src", 1);
			requestParams.setSecret(true);
			
			// The request is asynchronous: startTiming runs as soon as it is queued, not after the
			// reply. If the server returns a nonzero code or the request fails, the callbacks zero
			// currentRestTime, so the running countdown stops at its next tick and offers resend.
			httpUtils.send(HttpRequest.HttpMethod.POST, 
					UrlUtils.getUrl("postMoAuthCode"),
					requestParams.getRequestParams(),
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							RespEntity<String> response = Parser.toRespEntity(responseInfo, String.class);
							if(response.getCode() == 0) {
								ToastUtils.show(RegisterActivity.this, R.string.get_verify_code_success);
							} else {
								ToastUtils.show(RegisterActivity.this, response.getMsg());
								currentRestTime = 0; //重新设置成未计时状态，少果还在计时过程中的话
							}
						}
						@Override
						public void onFailure(HttpException error, String msg) {
							currentRestTime = 0; //重新设置成未计时状态，少果还在计时过程中的话
							Log.e("postMoAuthCode", msg, error);
							showNetworkErrorDialog();
						}
					});
			//开始计时
			startTiming();
		}
	}
	
	private void startTiming() {
		// 计时被中途重置后，计时线程可能已把剩余时间减到负数
		if(currentRestTime <= 0) {
			// A new thread starts only when idle, so a second tap during a countdown starts
			// nothing. Example: from 120 the thread posts 120, sleeps a second and decrements,
			// repeating; after it posts 1 the value reaches 0, the loop exits and the resend
			// message is posted, about 120 seconds after the tap.
			currentRestTime = defaultTimeDuration;
			mCountDownThread = new Thread(new Runnable() {
				@Override
				public void run() {
					do {
						if(mCountDownHandler != null) {
							Message msg = mCountDownHandler.obtainMessage();
							msg.arg1 = 1;
							msg.arg2 = currentRestTime;
							mCountDownHandler.sendMessage(msg);
						}
						
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ie) {
							ie.printStackTrace();
							// An interrupt from onDestroy ends the thread here without posting the
							// final resend message.
							return;
						}
						// If a callback zeroed the value during the sleep, this makes it -1, the
						// loop ends, and the button switches to resend early.
						currentRestTime--;
						Logger.getLogger().d(currentRestTime);
					} while (currentRestTime > 0);
					
					if(mCountDownHandler != null) {
						Message msg = mCountDownHandler.obtainMessage();
						msg.arg1 = 2;
						msg.arg2 = currentRestTime;
						mCountDownHandler.sendMessage(msg);
					}
				}
			});
			mCountDownThread.start();
		}
	}

	@OnClick(R.id.btn_register)
	public void register(View view) {
		// The agreement is checked first; the three field checks then short-circuit, so only the
		// first failing field's toast is shown.
		if(!mUserAgreementChkBox.isChecked()) {
			ToastUtils.show(this, R.string.must_agree_user_agreement);
		} else {
			if(verifyMobile() && verifyCode() && verifyPassword()) {
				HttpUtils httpUtils = new HttpUtils();
				httpUtils.configTimeout(5000);
				httpUtils.configSoTimeout(5000);
				
				ParamUtils requestParams = new ParamUtils();
				requestParams.setSecret(true);
				requestParams.addBizParam("mt", Long.parseLong(mMobileEdit.getText().toString()));
				requestParams.addBizParam("psw", mPasswordEdit.getText().toString());
				// With WXUserInfo present, reg_type is 4 and the unionid, nickname and head image
				// URL are sent too; otherwise reg_type is 1.
				if(mWxUserInfo != null) {
					requestParams.addBizParam("reg_type", 
							4);
					requestParams.addBizParam("open_web_uid", mWxUserInfo.getUnionid());
					requestParams.addBizParam("nickname", mWxUserInfo.getNickname());
					requestParams.addBizParam("portrait", mWxUserInfo.getHeadimgurl());
				} else {
					requestParams.addBizParam("reg_type", 1);
				}
				requestParams.addBizParam("auth_code", mVerifyCodeEdit.getText().toString());
				
				httpUtils.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("userReg"), requestParams.getRequestParams(), new RequestCallBack<String>() {
					@Override
					public void onStart() {
						mPrgDialog.setMessage(getText(R.string.submit_your_info));
						mPrgDialog.show();
					}
					
					@Override
					public void onCancelled() {
						if(mPrgDialog.isShowing()) mPrgDialog.dismiss();
					}
					
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if(mPrgDialog.isShowing()) mPrgDialog.dismiss();					
						if(Parser.isSuccess(responseInfo)) {
							UserInfo userInfo = Parser.toDataEntity(responseInfo, UserInfo.class);
							MobclickAgent.onEvent(RegisterActivity.this, "Register");
							
							// commit() writes synchronously, so the XMPP username and password are
							// stored before startPush is called.
							SharedPreferences clientPreferences = getSharedPreferences("client_preferences", 0);
							SharedPreferences.Editor editor = clientPreferences.edit();
							editor.putString("XMPP_USERNAME", userInfo.getXmpp_user());
							editor.putString("XMPP_PASSWORD", userInfo.getXmpp_pwd());
							editor.commit();
							startPush();
							// Only the user id is carried forward from this reply; the full
							// profile is fetched separately by loadUserInfo.
							registerSuccess(userInfo.getUser_id());
						} else {
							// On a failure code, the server message is shown and the countdown
							// keeps running so the user can retry.
							RespEntity<String> response = Parser.toRespEntity(responseInfo, String.class);
							ToastUtils.show(RegisterActivity.this, response.getMsg());
						}
					}
					
					@Override
					public void onFailure(HttpException error, String msg) {
						// The form is left as filled, so the user can submit again after the
						// network error dialog.
						if(mPrgDialog.isShowing()) mPrgDialog.dismiss();
						Log.e("userReg", msg, error);
						showNetworkErrorDialog();
					}
				});
			}
		}
	}

	@OnClick(R.id.tv_userAgreement)
	public void seeUserAgreement(View view) {
		Intent intent = new Intent(RegisterActivity.this, UserAgreementActivity.class);
		this.startActivity(intent);
	}
	
	@OnClick(R.id.imgBtn_clearMobile)
	public void clearMobile(View view) {
		mMobileEdit.getEditableText().clear();
		mMobileEdit.setSelection(0);
	}
	
	@OnFocusChange(R.id.edit_mobilePhone)
	public void mobileFocusChanged(View view, boolean hasFocus) {
		// The clear button is visible only while the mobile field has focus.
		mClearMobileBtn.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
	}
	
	/* ====================================输入内容验证============================================= */
	private boolean verifyPassword() {
		boolean passing = true;
		// No maximum length or character rule is applied.
		if(mPasswordEdit.length() < 6) { //密码至少6位
			ToastUtils.show(RegisterActivity.this, R.string.error_password_length);
			passing = false;
		}
		return passing;
	}
	private boolean verifyCode() {
		boolean passing = true;
		// Exactly six digits are required; an empty field fails on the length test.
		if(mVerifyCodeEdit.length() != 6 || !TextUtils.isDigitsOnly(mVerifyCodeEdit.getText().toString())) {
			ToastUtils.show(RegisterActivity.this, R.string.error_verify_code);
			passing = false;
		}
		return passing;
	}
	private boolean verifyMobile() {
		boolean passing = true;
		// Length is tested before content because isDigitsOnly accepts an empty string; an empty
		// field gets the length message.
		if(mMobileEdit.length() != 11) {
			ToastUtils.show(RegisterActivity.this, R.string.error_mobile_length);
			passing = false;
		} else if (!TextUtils.isDigitsOnly(mMobileEdit.getText().toString())) {
			ToastUtils.show(RegisterActivity.this, R.string.error_mobile_format);
			passing = false;
		}
		return passing;
	}
	/* ************************************LOAD USER INFO & SAVE USER INFO************************************************************ */
	/**
	 * 注册成功
	 * 暂停计时、提示并获取用户完整信息，保存至本地
	 * @param userId
	 */
	private void registerSuccess(int userId) {
		ToastUtils.showCenter(RegisterActivity.this, R.string.register_success, R.drawable.info_ico_success);
		// Zeroing it makes the countdown thread stop at its next tick.
		currentRestTime = 0; //暂停计时
		loadUserInfo(userId);
	}
	private void loadUserInfo(final int userId) {
		HttpUtils httpUtils = new HttpUtils();
		// Cached GET responses for this request expire after 5000 ms.
		httpUtils.configCurrentHttpCacheExpiry(5000L);
		httpUtils.configTimeout(5000);
		httpUtils.configSoTimeout(5000);
			
		//获取用户信息
		httpUtils.send(HttpRequest.HttpMethod.GET, UrlUtils.getUrl("getUserInfo", userId), ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {
			@Override
			public void onStart() {
				mPrgDialog.setMessage(getText(R.string.get_your_info));
				mPrgDialog.show();
			}
			
			@Override
			public void onCancelled() {
				if(mPrgDialog.isShowing()) mPrgDialog.dismiss();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(mPrgDialog.isShowing()) mPrgDialog.dismiss();
				Logger.getLogger().d(responseInfo.result);
				RespEntity<UserInfo> userInfoRsp = Parser.toRespEntity(responseInfo, UserInfo.class);
				if(userInfoRsp.getCode() == 0) {
					UserInfo userInfo = userInfoRsp.getData();
					// The id from the registration reply overwrites whatever id the profile
					// carries, so the local record uses that value.
					userInfo.setUser_id(userId);
					try {
						saveUserInfo(userInfo);
						ToastUtils.show(RegisterActivity.this, R.string.perfect_your_car_info);
						
						// Without WXUserInfo the outcome goes back through setResult; otherwise it
						// is written to the static LoginActivity.TMP_RESULT_STATE.
						if(mWxUserInfo == null) {
							RegisterActivity.this.setResult(IntentResult.REG_SUCCESS);
						} else {
							LoginActivity.TMP_RESULT_STATE = LoginActivity.ResultState.REG_SUCCESS;
						}
						
						// Each outcome of this request, including a database error, a nonzero code
						// or a network failure, ends by finishing the activity.
						RegisterActivity.this.finish();
					} catch (DbException e) {
						ToastUtils.show(RegisterActivity.this, R.string.get_your_info_fail_and_login);
						RegisterActivity.this.finish();
					}
				} else {
					ToastUtils.show(RegisterActivity.this, userInfoRsp.getMsg());
					RegisterActivity.this.finish();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				if(mPrgDialog.isShowing()) mPrgDialog.dismiss();
				Log.e("getUserInfo", msg, error);
				ToastUtils.show(RegisterActivity.this, R.string.get_your_info_fail_and_login);
				RegisterActivity.this.finish();
			}
		});
	}
	private void saveUserInfo(UserInfo userInfo) throws DbException {
		DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
		// Any existing User table is dropped before saving, so earlier rows do not remain beside
		// the new user.
		if(db.tableIsExist(com.lanmero.yhzx.db.model.User.class)) {
			db.dropTable(com.lanmero.yhzx.db.model.User.class);
		}
		com.lanmero.yhzx.db.model.User user = new com.lanmero.yhzx.db.model.User();
		user.setUid(userInfo.getUser_id());
		// The numeric mt value is stored as its decimal string.
		user.setMobile(String.valueOf(userInfo.getMt()));
		user.setNickname(userInfo.getNickname());
		user.setPortrait(userInfo.getPortrait());
		user.setSex(userInfo.getSex());
		user.setAreaCode(userInfo.getArea_code());
		user.setSummary(userInfo.getMemo());
		db.save(user);
		db.close();
		// After the database write, the id is also stored in preferences and the user is set on
		// the AppLoader instance.
		PreferenceUtils.put("key_user_id", user.getUid());
		AppLoader.getInstance().setUser(user);
	}
	/* =============================================================================================== */
	@Override
	public void onResume() {
		super.onResume();
		//友盟
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		//友盟
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		if (mCountDownThread != null) {
			// Interrupting wakes the thread from its sleep and makes it return. Clearing the
			// handler queue afterwards drops any countdown messages still pending, so none reach
			// the button after destruction.
			mCountDownThread.interrupt();
		}
		if (mCountDownHandler != null) {
			mCountDownHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}
}
