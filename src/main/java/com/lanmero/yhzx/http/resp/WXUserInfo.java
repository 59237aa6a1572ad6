/*
 * User profile response with a unionid, a nickname and a head image URL, plus an errmsg field. It
 * is Serializable, so it can be passed whole in an Intent extra or a Bundle.
 */
package com.lanmero.yhzx.http.resp;

import java.io.Serializable;

public class WXUserInfo implements Serializable {

    private String unionid;
    private String nickname;
    private String headimgurl;
    private String errmsg;

    public String getUnionid() {
        return unionid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public String getErrmsg() {
        return errmsg;
    }
}
