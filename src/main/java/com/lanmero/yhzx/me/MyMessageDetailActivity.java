/*
 * Shows the text passed in the "key_content" intent extra as a message body and reports the page
 * to Umeng analytics while it is visible.
 */
package com.lanmero.yhzx.me;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.umeng.analytics.MobclickAgent;

@ContentView(R.layout.activity_my_message_detail)
public class MyMessageDetailActivity extends BaseActivity {

	@ViewInject(R.id.tv_messageContent)
	private TextView mMsgContentView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		
		setTitleText(R.string.message_detail);
		showBackButton();
		
		String content = getIntent().getStringExtra("key_content");
		
		// When the extra is missing or empty, the text view keeps whatever the layout gives it.
		if (!TextUtils.isEmpty(content)) {
			mMsgContentView.setText(content);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	/**
	 * Page label sent to Umeng in onResume and onPause.
	 */
	private final String mPageName = "MyMessageDetailActivity";
	
}
