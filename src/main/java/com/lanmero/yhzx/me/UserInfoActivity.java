/*
 * Shows the signed-in user's nickname, phone, summary and avatar from AppLoader, and reports page
 * views through MobclickAgent. logout clears the stored and in-memory session and the push
 * credentials, stops NotificationService and finishes with the re-login result.
 */
package com.lanmero.yhzx.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.common.IntentResult;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.push.NotificationService;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.CircleImage;
import com.umeng.analytics.MobclickAgent;

/**
 * The signed-in user's profile. Logging out answers 257, on which the Me tab shows the logged-out
 * header and opens login again.
 */
@ContentView(R.layout.activity_user_info)
public class UserInfoActivity extends BaseActivity {
	/**
	 * Name under which onResume and onPause report the page start and end; the two calls must stay
	 * paired.
	 */
	private final String mPageName = "UserInfoActivity";

	@ViewInject(R.id.img_avatar)
	private CircleImage mAvatarView;
	@ViewInject(R.id.tv_nickName)
	private TextView mNicknameView;
	@ViewInject(R.id.tv_mobilePhone)
	private TextView mMobileView;
	@ViewInject(R.id.tv_summary)
	private TextView mSummaryView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		showBackButton();
		setTitleText(R.string.my_info);
		// A signed-in user is assumed here; the fields below are read from it without a null
		// check.
		User user = AppLoader.getInstance().getUser_2();
		mNicknameView.setText(user.getNickname());
		mMobileView.setText(user.getMobile());
		mSummaryView.setText(user.getSummary());
		// With no portrait the avatar view keeps whatever the layout gives it.
		if (!TextUtils.isEmpty(user.getPortrait())) {
			// The image cache folder is the same one SettingsActivity empties.
			BitmapUtils bitmapUtils = new BitmapUtils(this, Constants.IMG_CACHE_PATH);
			bitmapUtils.configDefaultLoadingImage(R.drawable.default_my_icon);
			bitmapUtils.configDefaultLoadFailedImage(R.drawable.default_my_icon);
			bitmapUtils.display(mAvatarView, user.getPortrait());
		}
	}

	/** 退出登录 */
	@OnClick(R.id.btn_logout)
	public void logout(View v) {
		// The stored user id is reset to 0, then the user and car data held by AppLoader are
		// dropped.
		PreferenceUtils.put("key_user_id", 0);
		AppLoader.getInstance().setUser(null);
		AppLoader.getInstance().setCars(null);
		// Push signs in with the stored XMPP pair, so it is forgotten and the service stopped.
		getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, MODE_PRIVATE).edit()
				.remove(Constants.XMPP_USERNAME).remove(Constants.XMPP_PASSWORD).commit();
		stopService(new Intent(this, NotificationService.class));
		ToastUtils.show(this, R.string.logout_success);
		// Set before finish so the caller receives it.
		setResult(IntentResult.RE_LOGIN);
		finish();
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
