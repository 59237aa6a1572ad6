/*
 * Stand-in for the WeChat SDK: the sign-in request and its answer. The answer is read from the extras of
 * the intent that opens the app's wxapi.WXEntryActivity: "errCode" (int), "code" and "state"; without
 * them it is an error (-1).
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {
    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        public String code;
        public String state;

        public Resp(Bundle bundle) {
            if (bundle == null) {
                bundle = Bundle.EMPTY;
            }
            errCode = bundle.getInt("errCode", -1);
            code = bundle.getString("code");
            state = bundle.getString("state");
        }
    }
}
