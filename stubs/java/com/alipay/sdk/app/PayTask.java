/*
 * Stand-in for Alipay's payment SDK, a billing service stand-in: no payment is ever made, so pay always
 * answers unpaid (resultStatus 4000, not 9000).
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public String pay(String payInfo) {
        return "resultStatus={4000};memo={Alipay is not available};result={}";
    }
}
