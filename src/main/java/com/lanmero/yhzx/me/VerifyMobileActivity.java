/*
 * Drives a password-reset screen where the user enters an 11-digit mobile number, requests a code,
 * then enters the 6-digit code and a new password and submits. Sending a code posts the number
 * with src 2 and starts a 120-second countdown on a background thread, which posts ticks to a
 * main-looper Handler that sets the send button's text and enabled state. Three text watchers
 * enable the confirm button; once the local checks pass, a click posts number, password and code,
 * and success shows a toast and closes the screen. currentRestTime is shared by startTiming, the
 * countdown thread and the send callbacks, and onDestroy interrupts the thread and drops queued
 * messages.
 */
package com.lanmero.yhzx.me;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.api.view.annotation.event.OnCompoundButtonCheckedChange;
import com.lanmero.api.view.annotation.event.OnFocusChange;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

@ContentView(R.layout.activity_find_pwd_verify)
public class VerifyMobileActivity extends BaseActivity {
	/**
	 * Page name given to MobclickAgent; onResume starts and onPause ends the page under the same
	 * name.
	 */
	private final String mPageName = "VerifyMobileActivity";

	@ViewInject(R.id.edit_mobilePhone)
	private EditText mMobileEdit;
	@ViewInject(R.id.btn_sendVerifyCode)
	private Button mSendVerifyCodeButton;
	@ViewInject(R.id.edit_verifyCode)
	private EditText mVerifyCodeEdit;
	@ViewInject(R.id.edit_newPwd)
	private EditText mNewPwdEdit;

	@ViewInject(R.id.btn_certain)
	private Button mCertainlyButton;
	@ViewInject(R.id.imgBtn_clearMobile)
	private ImageButton mClearMobileBtn; // 清除手机

	/**
	 * Countdown length in seconds; with one-second sleeps, 120 gives button labels from 120 down
	 * to 1 before the resend state.
	 */
	private int defaultTimeDuration = 120;
	/**
	 * Seconds left in the countdown; 0 or less means no countdown is running, which is the only
	 * state in which startTiming starts a thread.
	 */
	private int currentRestTime = 0;
	/**
	 * Bound to the main looper so messages from the countdown thread can change views; arg1 picks
	 * the state and arg2 carries the seconds.
	 */
	private Handler mCountDownHandler;
	private Thread mCountDownThread;

	private ProgressDialog mPrgDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);

		setTitleText(R.string.find_password);
		showBackButton();

		mPrgDialog = new CustomProgressDialog(this);

		mCountDownHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// For example a message with arg1 1 and arg2 57 disables the button and fills the
				// count-down format string with 57.
				if (msg.arg1 == 1) {
					// 正在发送验证码
					mSendVerifyCodeButton.setEnabled(false);
					mSendVerifyCodeButton.setText(String.format(getResources()
							.getString(R.string.auth_code_count_down), msg.arg2));
				} else if (msg.arg1 == 2) {
					// 已经发送验证码 （准备重新发送）
					mSendVerifyCodeButton.setEnabled(true);
					mSendVerifyCodeButton.setText(R.string.resend);
				} else {
					// 开始
					mSendVerifyCodeButton.setEnabled(true);
					mSendVerifyCodeButton.setText(R.string.send_auth_code);
				}
			}
		};
		
		// Each field gets its own watcher, and each watcher checks all three fields, so a change
		// in any one of them re-evaluates the whole form.
		mMobileEdit.addTextChangedListener(new NextStepButtonEnableListener());
		mVerifyCodeEdit.addTextChangedListener(new NextStepButtonEnableListener());
		mNewPwdEdit.addTextChangedListener(new NextStepButtonEnableListener());
	}

	@OnClick(R.id.btn_sendVerifyCode)
	public void sendVerifyCode(View v) {
		// verifyMobile already shows the matching toast when it fails.
		if (!verifyMobile()) {
			return;
		}
		HttpUtils http = new HttpUtils();
		http.configSoTimeout(5000);
		http.configTimeout(10000);
		ParamUtils params = new ParamUtils();
		// verifyMobile has checked for exactly 11 digits, so parseLong gets a value well inside
		// the long range.
		params.addBizParam("mt", Long.parseLong(mMobileEdit.getText()
				.toString()));
		params.addBizParam("src", 2); // 2- 找回密码
		params.setSecret(true);

		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("postMoAuthCode"),
				params.getRequestParams(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						RespEntity<String> resp = Parser.toRespEntity(
								responseInfo, String.class);
						// Code 0 is success; any other code shows the server message and zeroes
						// currentRestTime so the countdown loop ends at its next check.
						if (resp.getCode() == 0) {
							ToastUtils.show(VerifyMobileActivity.this,
									R.string.get_verify_code_success);
						} else {
							ToastUtils.show(VerifyMobileActivity.this, resp.getMsg());
							currentRestTime = 0;
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						currentRestTime = 0;
						Log.e("postMoAuthCode", msg, error);
						showNetworkErrorDialog();
					}
				});

		// The countdown starts as soon as the request is queued, before any reply. A failure or a
		// refusal resets currentRestTime to 0, which ends the countdown after the current tick and
		// re-enables the button.
		startTiming();
	}

	/**
	 * 开始计时
	 */
	private void startTiming() {
		// A tap while a countdown is running (currentRestTime above 0) returns here, so only one
		// countdown thread runs at a time.
		if (currentRestTime <= 0) {
			currentRestTime = defaultTimeDuration;
		} else {
			return;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Trace from 120: it sends 120, sleeps, drops to 119, and so on until it sends 1,
				// sleeps and drops to 0, then leaves the loop and sends arg1 2. If a callback set
				// the value to 0 during a sleep, the decrement gives -1 and the loop also ends.
				do {
					if (mCountDownHandler != null) {
						Message msg = mCountDownHandler.obtainMessage();
						msg.arg1 = 1;
						msg.arg2 = currentRestTime;
						mCountDownHandler.sendMessage(msg);
					}
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// An interrupt from onDestroy ends the thread here, without sending the
						// finished message.
						return;
					}
					currentRestTime--;
					Logger.getLogger().d(currentRestTime);
				} while (currentRestTime > 0);
				if (mCountDownHandler != null) {
					Message msg = mCountDownHandler.obtainMessage();
					msg.arg1 = 2;
					msg.arg2 = currentRestTime;
					mCountDownHandler.sendMessage(msg);
				}
			}
		});
		// Stored so onDestroy can interrupt it; only the most recently started thread is kept.
		mCountDownThread = thread;
		thread.start();
	}

	@OnClick(R.id.btn_certain)
	public void certainlyClick(View v) {
		// each check shows its own error message
		if (verifyMobile() && verifyCode() && verifyPassword()) {
			// The mobile number that received the code is sent again together with the code and
			// the new password.
			ParamUtils params = new ParamUtils();
			params.addBizParam("mt", Long.parseLong(mMobileEdit.getText().toString()));
			params.addBizParam("psw", mNewPwdEdit.getText().toString());
			params.addBizParam("auth_code", mVerifyCodeEdit.getText().toString());
			params.setSecret(true);
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("findPwd"),
					params.getRequestParams(), new RequestCallBack<String>() {
						
						// The dialog shown here is dismissed by onCancelled, onSuccess or
						// onFailure, each of which checks that it is still showing.
						@Override
						public void onStart() {
							mPrgDialog.setMessage(getText(R.string.submit_your_info));
							mPrgDialog.show();
						}
						
						@Override
						public void onCancelled() {
							if (mPrgDialog.isShowing()) {
								mPrgDialog.dismiss();
							}
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (mPrgDialog.isShowing()) {
								mPrgDialog.dismiss();
							}
							RespEntity<String> resp = Parser.toRespEntity(
									responseInfo, String.class);
							if (resp.getCode() == 0) {
								// 找回密码成功
								modifyPasswordSuccess();
							} else {
								ToastUtils.show(VerifyMobileActivity.this, resp.getMsg());
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if (mPrgDialog.isShowing()) {
								mPrgDialog.dismiss();
							}
							Log.e("modifyPwd", msg, error);
							showNetworkErrorDialog();
						}
					});
		}

	}

	/**
	 * Shows a centered success toast, then finishes, which returns the user to the previous
	 * screen.
	 */
	private void modifyPasswordSuccess() {
		ToastUtils.showCenter(this, R.string.modify_success, R.drawable.info_ico_success);
		finish();
	}

	@OnCompoundButtonCheckedChange(R.id.chk_newPwdIptType)
	public void onNewPasswordTypeCheckedChanged(CompoundButton button, boolean checked) {
		// Checked shows the password as plain text and unchecked masks it.
		if (checked) {
			mNewPwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		} else {
			mNewPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		// Puts the cursor back at the end of the text after the display mode changes.
		mNewPwdEdit.setSelection(mNewPwdEdit.length());
	}

	/**
	 * 清除手机号
	 * 
	 * @param v
	 */
	@OnClick(R.id.imgBtn_clearMobile)
	public void clearMobile(View v) {
		// Clearing the text fires the watchers, which disable the confirm button because the
		// mobile field is now empty.
		mMobileEdit.getEditableText().clear();
		mMobileEdit.setSelection(0);
	}

	@OnFocusChange(R.id.edit_mobilePhone)
	public void mobileFocusChanged(View view, boolean isFocus) {
		// The clear button is visible only while the mobile field has focus.
		mClearMobileBtn.setVisibility(isFocus ? View.VISIBLE : View.GONE);
	}
	
	private boolean verifyCode() {
		boolean result = true;
		// Needs exactly 6 characters, all of them digits; for example "12345a" fails, and so does
		// a 5-digit code.
		if (mVerifyCodeEdit.length() != 6 || !TextUtils.isDigitsOnly(mVerifyCodeEdit.getText().toString())) {
			result = false;
			ToastUtils.show(this, R.string.error_verify_code);
		}
		return result;
	}

	
	private boolean verifyMobile() {
		boolean result = false;
		// Length is checked before content, so a 10-character entry reports the length error even
		// if it contains letters.
		if (mMobileEdit.length() != 11) {
			ToastUtils.show(this, R.string.error_mobile_length);
		} else if (!TextUtils.isDigitsOnly(mMobileEdit.getText().toString())) {
			ToastUtils.show(this, R.string.error_mobile_format);
		} else {
			result = true;
		}
		
		return result;
	}
	
	private boolean verifyPassword() {
		boolean result = true;
		// Only a minimum of 6 characters is enforced, the same threshold the text watcher uses.
		if (mNewPwdEdit.length() < 6) {
			result = false;
			ToastUtils.show(this, R.string.error_password_length);
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		// The interrupt wakes the countdown thread from its sleep so it exits, and removing all
		// messages keeps queued ticks from reaching the button after destroy.
		if (mCountDownThread != null) {
			mCountDownThread.interrupt();
		}
		if (mCountDownHandler != null) {
			mCountDownHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}
	
	/**
	 * Enables confirm only when the mobile and code fields are non-empty and the password has at
	 * least 6 characters; the stricter format checks run on click.
	 */
	class NextStepButtonEnableListener implements TextWatcher {

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void afterTextChanged(Editable s) {}
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (TextUtils.isEmpty(mMobileEdit.getText().toString())
				||TextUtils.isEmpty(mVerifyCodeEdit.getText().toString())
					||mNewPwdEdit.length() < 6) {
				mCertainlyButton.setEnabled(false);
			} else {
				mCertainlyButton.setEnabled(true);
			}
		}
	}
}
