package com.lanmero.yhzx.http;

import com.lanmero.api.http.RequestParams;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.utils.MD5;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A POST's form: the base parameters, biz (the business parameters as one JSON object) and, when
 * signed, t (a timestamp in ms) and s (MD5 of "UserID=u&PSW=secret&Timestamp=t&ID=biz").
 */
public class ParamUtils {

	private JSONObject biz = new JSONObject();
	private boolean secret;

	public void addBizParam(String key, Object value) {
		try {
			biz.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void setSecret(boolean secret) {
		this.secret = secret;
	}

	public RequestParams getRequestParams() {
		RequestParams params = getBaseRequestParams();
		String bizJson = biz.toString();
		params.addBodyParameter("biz", bizJson);
		if (secret) {
			String timestamp = String.valueOf(System.currentTimeMillis());
			params.addBodyParameter("t", timestamp);
			params.addBodyParameter("s", MD5.encrypt("UserID=" + UrlUtils.getUserId() + "&PSW="
					+ UrlUtils.getSecret() + "&Timestamp=" + timestamp + "&ID=" + bizJson));
		}
		return params;
	}

	/** u, the app's user id; a GET sends these in its query string. */
	public static RequestParams getBaseRequestParams() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("u", UrlUtils.getUserId());
		return params;
	}
}
