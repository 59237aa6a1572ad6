/*
 * Stand-in for Umeng share's service: it keeps the content and media set on it; there are no share
 * platforms here, so openShare shows none and nothing is sent.
 */
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.ShareMedia;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.HashMap;
import java.util.Map;

public class UMSocialService {
    private final Config mConfig = new Config();
    private String mShareContent;
    private final Map<Class<?>, ShareMedia> mShareMedia = new HashMap<Class<?>, ShareMedia>(); // the last of each kind

    UMSocialService() {
    }

    public Config getConfig() {
        return mConfig;
    }

    public void setShareContent(String content) {
        mShareContent = content;
    }

    public void setShareMedia(ShareMedia media) {
        mShareMedia.put(media.getClass(), media);
    }

    public void openShare(Activity activity, boolean forceStaticShare) {
    }

    /** The service's platform settings: with no platforms, no sign-in handler ever answers. */
    public static class Config {
        public void setSsoHandler(UMSsoHandler handler) {
        }

        public UMSsoHandler getSsoHandler(int requestCode) {
            return null;
        }

        public void removePlatform(SHARE_MEDIA... platforms) {
        }
    }
}
