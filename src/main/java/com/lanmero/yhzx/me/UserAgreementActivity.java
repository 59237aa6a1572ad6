/*
 * Shows the user agreement by reading userAgreement.html from the app assets, turning it into
 * styled text with Html.fromHtml and setting it on a TextView. Page start and end are reported to
 * the analytics agent in onResume and onPause under a fixed page name.
 */
package com.lanmero.yhzx.me;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.utils.AssetUtils;
import com.umeng.analytics.MobclickAgent;

@ContentView(R.layout.activity_user_agreement)
public class UserAgreementActivity extends BaseActivity {
	private final String mPageName = "UserAgreementActivity";
	
	@ViewInject(R.id.tv_userAgreementContent)
	private TextView mContentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		showBackButton();
		setTitleText(R.string.user_agreement);
		StringBuilder sb = AssetUtils.readFile(this, "userAgreement.html");
		// Html.fromHtml supports only basic tags, so the asset must stay within simple markup to
		// display as intended.
		mContentView.setText(Html.fromHtml(sb.toString()));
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
