/*
 * Base for the app's swipe-back screens. On create it applies the base theme, registers the
 * activity with AppLoader and turns on left-edge swipe tracking, with a short vibration when the
 * edge is touched and again when the swipe passes its threshold. It unregisters from AppLoader on
 * destroy, turns edge tracking back on at each resume, and hides the soft keyboard before
 * finishing. Subclasses get helpers for the shared title bar and back button, a network-error
 * dialog that opens Wi-Fi settings, and startPush.
 */
package com.lanmero.yhzx;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.lanmero.yhzx.lib.SwipeBackLayout;
import com.lanmero.yhzx.lib.app.SwipeBackActivity;
import com.lanmero.yhzx.push.ServiceManager;
import com.lanmero.yhzx.widget.CustomDialog;

public abstract class BaseActivity extends SwipeBackActivity {

	/**
	 * The request codes are bit flags: 16, 32, and their union 48, which has both bits set.
	 */
	protected static final int REQUEST_CODE_1 = 1 << 4;
	protected static final int REQUEST_CODE_2 = 1 << 5;
	protected static final int REQUEST_CODE_3 = (1 << 4) | (1 << 5);

	/**
	 * Vibration length in milliseconds, used for both edge-touch and threshold feedback.
	 */
	private static final int VIBRATE_DURATION = 20;
	private SwipeBackLayout mSwipeBackLayout;

	protected Button sBackBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppBaseTheme);
		// This registration is paired with removeActivity in onDestroy.
		AppLoader.getInstance().addActivity(this);

		// NOTE 设置可以滑动
		mSwipeBackLayout = getSwipeBackLayout();
		// 1: left edge
		mSwipeBackLayout.setEdgeTrackingEnabled(1);
		// 监听滑动
		SwipeBackLayout.SwipeListener mSwipeListener = new SwipeBackLayout.SwipeListener() {

			@Override
			public void onScrollStateChange(int state, float scrollPercent) {
			}

			@Override
			public void onEdgeTouch(int edgeFlag) {
				// 开启触摸边框震动
				vibrate(VIBRATE_DURATION);
			}

			@Override
			public void onScrollOverThreshold() {
				// 开启滑动时震动
				vibrate(VIBRATE_DURATION);
			}

		};
		mSwipeBackLayout.addSwipeListener(mSwipeListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-applied on every resume, so any change to the tracking mode made while the screen was
		// away is undone.
		restoreTrackingMode();
	}

	private void restoreTrackingMode() {
		mSwipeBackLayout.setEdgeTrackingEnabled(1);
	}

	private void vibrate(long duration) {
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// With pattern {0, duration}, vibration starts after a 0 ms delay and lasts duration ms.
		// The repeat index -1 plays the pattern once.
		long[] pattern = { 0, duration };
		vibrator.vibrate(pattern, -1);
	}

	@Override
	protected void onDestroy() {
		// The activity is removed from AppLoader before super.onDestroy runs the rest of the
		// teardown.
		AppLoader.getInstance().removeActivity(this);
		super.onDestroy();
	}

	/**
	 * 设置标题
	 * 
	 * @param title
	 */
	protected void setTitleText(CharSequence title) {
		// Both setTitleText overloads look up tv_title on each call and do nothing when the
		// current layout has no such view.
		TextView mTitleTv = (TextView) findViewById(R.id.tv_title);
		if (mTitleTv != null) {
			mTitleTv.setText(title);
		}
	}

	/**
	 * 设置标题
	 * 
	 * @param resId
	 */
	protected void setTitleText(int resId) {
		TextView mTitleTv = (TextView) findViewById(R.id.tv_title);
		if (mTitleTv != null) {
			mTitleTv.setText(resId);
		}
	}

	/**
	 * 显示返回按钮
	 */
	protected void showBackButton() {
		// The result is stored in sBackBtn for subclasses, and sBackBtn is left null when the
		// layout lacks btn_back.
		sBackBtn = (Button) findViewById(R.id.btn_back);
		if (sBackBtn != null) {
			sBackBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The View parameter matches the android:onClick signature. Calling super.onBackPressed means
	 * any onBackPressed override in a subclass is skipped.
	 */
	public void doBack(View view) {
		super.onBackPressed();
	}

	@Override
	public void finish() {
		// The keyboard is hidden before super.finish, while the focused view and its window token
		// still exist.
		hideInputMethod();
		super.finish();
	}

	@Override
	protected void hideInputMethod() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// A focused view is needed to supply the window token, so with no focus nothing is hidden.
		if (getCurrentFocus() != null && imm.isActive()) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	protected void showNetworkErrorDialog() {
		// The dialog is built on AppLoader's current activity rather than on this one. The
		// positive button dismisses the dialog and opens Wi-Fi settings, and the cancel button
		// gets no listener.
		CustomDialog dlg = new CustomDialog.Builder(AppLoader.getInstance().currentActivity()).setTitle(R.string.network_error_title)
				.setMessage(R.string.network_error_msg).setPositiveButton(R.string.setting_network, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
					}
				}).setNegativeButton(R.string.cancel, null).create();
		dlg.show();
	}

	/**
	 * 启动push服务
	 */
	public void startPush() {
		// Reads the XMPP credentials from the private client_preferences file, where both default
		// to empty. The push service starts only when both are non-empty, and it uses the launcher
		// icon for notifications.
		SharedPreferences mSharedPrefs = getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		String username = mSharedPrefs.getString("XMPP_USERNAME", "");
		String password = mSharedPrefs.getString("XMPP_PASSWORD", "");
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			ServiceManager mServiceManager = new ServiceManager(BaseActivity.this);
			mServiceManager.setNotificationIcon(R.drawable.ic_launcher);
			mServiceManager.startService();
		}
	}
}
