/*
 * Stand-in for Umeng share: a platform's sign-in handler. There is no platform to sign in to here, so
 * adding one to the SDK adds nothing and no authorisation ever comes back.
 */
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {
    public void setTargetUrl(String targetUrl) {
    }

    public void addToSocialSDK() {
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
