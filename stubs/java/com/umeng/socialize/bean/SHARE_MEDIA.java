/* Stand-in for Umeng share: the platforms the app leaves out of its share panel. */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    RENREN, DOUBAN, TENCENT
}
