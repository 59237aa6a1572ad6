/*
 * Shows short toasts: plain text, or a centered custom view with a drawable above the text.
 */
package com.lanmero.yhzx.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmero.yhzx.R;

public class ToastUtils {

	public static void show(Context context, int resId) {
		// The resource string is resolved through the passed context.
		show(context, context.getString(resId));
	}

	public static void show(Context context, CharSequence text) {
		// The toast is made with the application context.
		Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	/** A toast in the middle of the screen: the text under the drawable. */
	public static void showCenter(Context context, int resId, int drawableId) {
		// Inflated with no parent, since the toast supplies its own window.
		View view = LayoutInflater.from(context).inflate(R.layout.toast_dialog, null);
		TextView text = (TextView) view.findViewById(R.id.tv_toastDialog);
		text.setText(resId);
		// The second argument is the top drawable, so the icon sits above the text.
		text.setCompoundDrawablesWithIntrinsicBounds(0, drawableId, 0, 0);
		Toast toast = new Toast(context.getApplicationContext());
		toast.setView(view);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}
}
