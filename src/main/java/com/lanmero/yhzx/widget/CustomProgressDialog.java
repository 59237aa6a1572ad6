/*
 * Swaps ProgressDialog's layout for custom_progress_dialog. mMessage holds the text until onCreate
 * finds the TextView; after that, setMessage writes to both.
 */
package com.lanmero.yhzx.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.lanmero.yhzx.R;

/**
 * A ProgressDialog drawn with the app's loading frames and its message beside them.
 */
public class CustomProgressDialog extends ProgressDialog {

	private CharSequence mMessage;
	private TextView mMessageView;

	public CustomProgressDialog(Context context) {
		super(context, R.style.CustomDialogStyle);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_progress_dialog);
		mMessageView = (TextView) findViewById(R.id.tv_msg);
		// Applies any message set before onCreate. mMessageView stays null until this point, which
		// is why setMessage checks it.
		mMessageView.setText(mMessage);
	}

	// 显示前后都可以设
	@Override
	public void setMessage(CharSequence message) {
		mMessage = message;
		if (mMessageView != null) {
			mMessageView.setText(message);
		}
	}
}
