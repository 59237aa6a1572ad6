/*
 * Builds the app's title-and-message dialog with up to two buttons, using CustomDialogStyle. The
 * Builder resolves resource ids to strings as each setter is called. create inflates
 * custom_dialog, sets the texts and hands each button to bindButton. CancleChoiceDialog calls
 * bindButton too, so both dialogs follow the same button rules.
 */
package com.lanmero.yhzx.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanmero.yhzx.R;

/**
 * The app's message dialog: a title, a message and one or two buttons.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context, R.style.CustomDialogStyle);
	}

	public static class Builder {

		private Context mContext;
		private String mTitle;
		private String mMessage;
		private String mPositiveText;
		private String mNegativeText;
		private DialogInterface.OnClickListener mPositiveListener;
		private DialogInterface.OnClickListener mNegativeListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(int title) {
			mTitle = mContext.getString(title);
			return this;
		}

		public Builder setMessage(int message) {
			mMessage = mContext.getString(message);
			return this;
		}

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			mPositiveText = mContext.getString(text);
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			mNegativeText = mContext.getString(text);
			mNegativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			CustomDialog dialog = new CustomDialog(mContext);
			// Inflated without a parent; the layout becomes the dialog's entire content view.
			View layout = LayoutInflater.from(mContext).inflate(R.layout.custom_dialog, null);
			((TextView) layout.findViewById(R.id.tv_dialogTitle)).setText(mTitle);
			((TextView) layout.findViewById(R.id.tv_dialogMsg)).setText(mMessage);
			// A button whose setter was never called keeps null text and is hidden, so a
			// one-button dialog needs only one setter.
			bindButton(dialog, (Button) layout.findViewById(R.id.btn_positive), mPositiveText, mPositiveListener,
					DialogInterface.BUTTON_POSITIVE);
			bindButton(dialog, (Button) layout.findViewById(R.id.btn_negative), mNegativeText, mNegativeListener,
					DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}
	}

	// 没设的按钮隐藏；没有监听的按钮只关闭对话框
	static void bindButton(final Dialog dialog, Button button, String text,
			final DialogInterface.OnClickListener listener, final int which) {
		// Only null hides the button; an empty string is not null, so it still shows a blank
		// button.
		if (text == null) {
			button.setVisibility(View.GONE);
			return;
		}
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					// With a listener set, the dialog stays open unless the listener dismisses it.
					// which is BUTTON_POSITIVE or BUTTON_NEGATIVE, as passed by create or
					// CancleChoiceDialog.
					listener.onClick(dialog, which);
				} else {
					dialog.dismiss();
				}
			}
		});
	}
}
