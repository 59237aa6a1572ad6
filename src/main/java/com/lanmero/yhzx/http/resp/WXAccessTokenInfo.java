/*
 * Token response with access_token and openid. errmsg is a separate field, so callers can check it
 * before using the other two.
 */
package com.lanmero.yhzx.http.resp;

public class WXAccessTokenInfo {

    private String access_token;
    private String openid;
    private String errmsg;

    public String getAccess_token() {
        return access_token;
    }

    public String getOpenid() {
        return openid;
    }

    public String getErrmsg() {
        return errmsg;
    }
}
