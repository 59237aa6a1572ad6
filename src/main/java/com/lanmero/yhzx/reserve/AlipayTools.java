package com.lanmero.yhzx.reserve;

import android.util.Base64;

import com.lanmero.yhzx.http.resp.PreOrderInfo;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Alipay's order string for the app payment service, and its RSA signature with the key the
 * server hands out with the prepay number.
 */
public class AlipayTools {

	public static String getOrderInfo(String subject, String body, double price, PreOrderInfo info) {
		return "partner=\"" + info.getPartner_id() + "\""
				+ "&seller_id=\"" + info.getSeller_id() + "\""
				+ "&out_trade_no=\"" + info.getPay_order_no() + "\""
				+ "&subject=\"" + subject + "\""
				+ "&body=\"" + body + "\""
				+ "&total_fee=\"" + price + "\""
				+ "&notify_url=\"" + info.getNotify_url() + "\""
				+ "&service=\"mobile.securitypay.pay\""
				+ "&payment_type=\"1\""
				+ "&_input_charset=\"utf-8\""
				+ "&it_b_pay=\"" + info.getTimeout() + "m\""
				+ "&return_url=\"m.alipay.com\"";
	}

	/** SHA1withRSA over the UTF-8 content with the PKCS#8 key in app_pri_secret, in Base64. */
	public static String sign(String content, PreOrderInfo info) {
		try {
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.decode(info.getApp_pri_secret(), Base64.DEFAULT));
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(spec);
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getSignType() {
		return "sign_type=\"RSA\"";
	}
}
