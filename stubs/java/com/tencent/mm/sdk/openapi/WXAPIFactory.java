/*
 * Stand-in for the WeChat SDK: there is no WeChat on this device, so the handle says WeChat is not
 * installed and no request is sent. A test may set installed: then the handle says WeChat is there,
 * and WeChat answers a payment request unpaid, opening the app's wxapi.WXPayEntryActivity with
 * errCode -1 and the request's prepayId.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    /** Set only by tests; every handle created while it is true is one of an installed WeChat. */
    public static volatile boolean installed;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return installed ? new UnpaidWeChat(context) : new NoWeChat();
    }

    private static class NoWeChat implements IWXAPI {
        @Override
        public boolean isWXAppInstalled() {
            return false;
        }

        @Override
        public boolean isWXAppSupportAPI() {
            return false;
        }

        @Override
        public boolean openWXApp() {
            return false;
        }

        @Override
        public boolean registerApp(String appId) {
            return false;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            return false;
        }
    }

    private static class UnpaidWeChat implements IWXAPI {
        private final Context context;

        UnpaidWeChat(Context context) {
            this.context = context;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        @Override
        public boolean isWXAppSupportAPI() {
            return true;
        }

        @Override
        public boolean openWXApp() {
            return true;
        }

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!(req instanceof PayReq)) {
                return false;
            }
            Intent answer = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity")
                    .putExtra("errCode", -1).putExtra("prepayId", ((PayReq) req).prepayId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(answer);
            return true;
        }
    }
}
