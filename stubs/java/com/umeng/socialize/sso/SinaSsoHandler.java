/* Stand-in for Umeng share: Sina Weibo's sign-in handler (see UMSsoHandler). */
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {
}
