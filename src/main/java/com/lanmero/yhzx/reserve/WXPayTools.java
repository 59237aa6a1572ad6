package com.lanmero.yhzx.reserve;

import com.lanmero.yhzx.utils.MD5;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.Random;

/**
 * Builds WeChat's app payment request for a prepay id and signs it with the merchant key.
 */
public class WXPayTools {

	private StringBuffer sb;

	/** The signed text and its sign are appended to sb. */
	public WXPayTools(StringBuffer sb) {
		this.sb = sb;
	}

	public PayReq genPayReq(String appId, String partnerId, String prepayId, String key) {
		PayReq req = new PayReq();
		req.appId = appId;
		req.partnerId = partnerId;
		req.prepayId = prepayId;
		req.packageValue = "Sign=WXPay";
		req.nonceStr = MD5.encrypt(String.valueOf(new Random().nextInt(10000)));
		req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);

		// the parameters in the order of their names, then the key
		String content = "appid=" + req.appId + "&noncestr=" + req.nonceStr + "&package=" + req.packageValue
				+ "&partnerid=" + req.partnerId + "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp;
		req.sign = MD5.encrypt(content + "&key=" + key).toUpperCase();
		sb.append("sign str\n" + content + "\n\nsign\n" + req.sign + "\n\n");
		return req;
	}
}
