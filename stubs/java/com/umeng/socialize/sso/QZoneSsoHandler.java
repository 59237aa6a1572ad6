/* Stand-in for Umeng share: QZone's sign-in handler (see UMSsoHandler). */
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler extends UMSsoHandler {
    public String mShareContent;

    public QZoneSsoHandler(Activity activity, String appId, String appKey) {
    }
}
