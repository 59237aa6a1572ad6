/* Stand-in for Umeng share: WeChat's handler, for friends or, with setToCircle, the moments (see UMSsoHandler). */
package com.umeng.socialize.weixin.controller;

import android.app.Activity;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {
    public UMWXHandler(Activity activity, String appId, String appSecret) {
    }

    public void setToCircle(boolean toCircle) {
    }
}
