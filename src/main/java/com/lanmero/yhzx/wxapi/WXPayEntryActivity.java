package com.lanmero.yhzx.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.lanmero.yhzx.common.IntentKeys;
import com.lanmero.yhzx.observer.MessageObserver;
import com.lanmero.yhzx.observer.ObserverFilter;
import com.tencent.mm.sdk.modelpay.PayResp;

/**
 * WeChat opens this screen with its answer to a payment request. The answer's errCode (0 paid)
 * goes to the observers registered for ACTION_WEIXIN (PayWaysActivity), then the screen closes.
 */
public class WXPayEntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PayResp resp = new PayResp(getIntent().getExtras());
		MessageObserver.getInstance().notifyDataChanged(Integer.valueOf(resp.errCode), new ObserverFilter(IntentKeys.ACTION_WEIXIN));
		finish();
	}
}
