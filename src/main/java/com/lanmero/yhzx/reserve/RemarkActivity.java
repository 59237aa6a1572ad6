/*
 * Lets the user edit a remark passed in under "key_remark" and hands the edited text back to the
 * activity that started it. onCreate fills the field and a running length counter, the title-bar
 * save view returns the result, and onResume/onPause report the page start and end to Umeng
 * analytics under one page name.
 */
package com.lanmero.yhzx.reserve;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.IntentResult;
import com.umeng.analytics.MobclickAgent;

@ContentView(R.layout.activity_modify_summary)
public class RemarkActivity extends BaseActivity {
	@ViewInject(R.id.edit_summary)
	private EditText mRemarkEdit;
	@ViewInject(R.id.num)
	private TextView mNum;
	@ViewInject(R.id.tv_title_right)
	private TextView mSaveView;
	private String mRemark;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		showBackButton();
		setTitleText(R.string.remark);
		mSaveView.setVisibility(View.VISIBLE);
		mSaveView.setText(R.string.save);

		// With no such extra, mRemark is null and the field starts empty.
		mRemark = getIntent().getStringExtra("key_remark");
		mRemarkEdit.setText(mRemark);
		// Puts the cursor after the existing text.
		mRemarkEdit.setSelection(mRemarkEdit.length());
		mNum.setVisibility(View.VISIBLE);
		mNum.setText(mRemarkEdit.length() + "/50");

		mRemarkEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Keeps the counter in step with each edit, e.g. 12 characters shows "12/50".
				mNum.setText(s.length() + "/50");
			}
		});
	}

	@OnClick(R.id.tv_title_right)
	public void saveClick(View view) {
		// Unchanged text finishes without setResult, so the caller gets no SUBMIT result. A null
		// mRemark never equals the field's string, so saving an empty field that had no extra
		// still returns SUBMIT with an empty remark.
		if (TextUtils.equals(mRemarkEdit.getText().toString(), mRemark)) {
			finish();
		} else {
			String remark = mRemarkEdit.getText().toString();
			Intent i = getIntent();
			// The launching intent is reused as the result, so its other extras go back with the
			// new remark.
			i.putExtra("key_remark", remark);
			setResult(IntentResult.SUBMIT, i);
			finish();
		}
	}

	private final String mPageName = "RemarkActivity";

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
