/*
 * Lets a user set a new password after a mobile number and verification code have been passed in
 * through the intent. A text watcher enables the confirm button only while the password has at
 * least 6 characters, and a checkbox switches the field between plain and masked text. The confirm
 * click posts the number, password and code to the "findPwd" endpoint. The shared progress dialog
 * is shown in onStart and dismissed in each result callback. Response code 0 shows a success toast
 * and closes the screen; any other code toasts the server's message, and a network failure shows
 * the error dialog.
 */
package com.lanmero.yhzx.me;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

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
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

@ContentView(R.layout.activity_reset_password)
public class ResetPasswordActivity extends BaseActivity {
	
	/**
	 * Page name reported to the analytics agent; onResume and onPause pass the same value so start
	 * and end events pair up.
	 */
	private final String mPageName = "ResetPasswordActivity";
	
	@ViewInject(R.id.edit_newPwd)
	private EditText mNewPwdEdit;
	
	@ViewInject(R.id.chk_newPwdIptType)
	private CheckBox mNewPwdIptTypeCheck;
	
	@ViewInject(R.id.btn_certain)
	private Button mCertainlyButton;
	
	private String mMobile;
	
	private String mVerificationCode;
	
	private ProgressDialog mPrgDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		setTitleText(R.string.reset_password);
		showBackButton();
		
		// Both extras are read only here and used later by certainlyClick, so the starting intent
		// must carry them.
		mMobile = getIntent().getStringExtra("key_mobile");
		mVerificationCode = getIntent().getStringExtra("key_verification_code");
		
		// Created once per activity and reused for every submission.
		mPrgDialog = new CustomProgressDialog(this);
		
		// The listener checks the length on each edit, keeping the button state in step with the
		// text.
		mNewPwdEdit.addTextChangedListener(new CertainlyButtonEnableListener());
	}
	
	@OnClick(R.id.btn_certain)
	public void certainlyClick(final View view) {
		if (verifyPassword()) {
			ParamUtils paramUtils = new ParamUtils();
			// Long.parseLong throws NumberFormatException if the extra is null or not all digits,
			// so the mobile number must be purely numeric.
			paramUtils.addBizParam("mt", Long.parseLong(mMobile));
			paramUtils.addBizParam("psw", mNewPwdEdit.getText().toString());
			paramUtils.addBizParam("auth_code", mVerificationCode);
			paramUtils.setSecret(true);
			
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("findPwd"), paramUtils.getRequestParams(), new RequestCallBack<String>() {
				@Override
				public void onStart() {
					mPrgDialog.setMessage(getText(R.string.submit_your_info));
					mPrgDialog.show();
				}
				
				@Override
				public void onCancelled() {
					// Each callback dismisses only if the dialog is showing, so a dismissal that
					// has already happened does no harm.
					if (mPrgDialog.isShowing()) {
						mPrgDialog.dismiss();
					}
				}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (mPrgDialog.isShowing()) {
						mPrgDialog.dismiss();
					}
					RespEntity<String> respEntity = Parser.toRespEntity(responseInfo, String.class);
					// Success is judged by the response code alone; a non-zero code is not an
					// error for the dialog, only a message to show.
					if(respEntity.getCode() == 0){
						modifyPasswordSuccess();
					}else{
						ToastUtils.show(ResetPasswordActivity.this, respEntity.getMsg());
					}
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
					if (mPrgDialog.isShowing()) {
						mPrgDialog.dismiss();
					}
					// The failure is logged with its exception before the generic network dialog
					// appears.
					Log.e("modifyPwd", msg, error);
					showNetworkErrorDialog();
				}
			});
		} else {
			ToastUtils.show(this, R.string.error_password_length);
		}
	}
	
	private void modifyPasswordSuccess() {
		ToastUtils.showCenter(this, R.string.modify_success, R.drawable.info_ico_success);
		// Finishing right after the success toast returns the user to the previous screen.
		finish();
	}
	
	@OnCompoundButtonCheckedChange(R.id.chk_newPwdIptType)
	public void onNewPasswordTypeCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		// Checked shows the password as plain text, unchecked masks it.
		if (isChecked) {
			mNewPwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		} else {
			mNewPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		// Moves the cursor back to the end after the transformation changes, so typing continues
		// after the last character.
		mNewPwdEdit.setSelection(mNewPwdEdit.length());
	}
	
	private boolean verifyPassword() {
		boolean valid = true;
		// Same 6-character minimum as the text watcher, so the two must change together; for
		// example "abc12" (5) fails and "abc123" passes.
		if (mNewPwdEdit.length() < 6) {
			ToastUtils.show(this, R.string.error_password_length);
			valid = false;
		}
		return valid;
	}
	
	class CertainlyButtonEnableListener implements TextWatcher {

		@Override
		public void afterTextChanged(final Editable arg0) {
		}

		@Override
		public void beforeTextChanged(final CharSequence arg0, final int arg1, final int arg2, final int arg3) {
		}

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			// Reads the field length rather than s; both hold the same text here.
			if (mNewPwdEdit.length() < 6) {
				mCertainlyButton.setEnabled(false);
			} else {
				mCertainlyButton.setEnabled(true);
			}
		}
	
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
}
