/*
 * Stand-in for the WeChat SDK: WeChat's answer to a payment request. It is read from the extras of the
 * intent that opens the app's wxapi.WXPayEntryActivity: "errCode" (int; 0 paid, -1 failed, -2
 * cancelled) and "prepayId"; without them it is an error (-1).
 */
package com.tencent.mm.sdk.modelpay;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
    public String prepayId;

    public PayResp(Bundle bundle) {
        if (bundle == null) {
            bundle = Bundle.EMPTY;
        }
        errCode = bundle.getInt("errCode", -1);
        prepayId = bundle.getString("prepayId");
    }
}
