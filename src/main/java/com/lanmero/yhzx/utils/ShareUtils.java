/*
 * Sets up the Umeng social SDK share panel for an Activity. It registers Sina SSO, WeChat friend,
 * WeChat Moments, QZone and QQ handlers, using keys read from the manifest's application metadata,
 * and builds the content each platform sends; openShare then shows the panel. setWeixinMsg and
 * setCircleMsg store per-platform overrides in the shared singleton. setShareMsg and
 * setShareOnlyTextMsg use each stored value when it is non-empty, otherwise fall back to their own
 * arguments and write that fallback back into the field. Calls therefore go set*Msg (optional),
 * then one share method, then openShare, and stored values persist across later shares until
 * overwritten.
 */
package com.lanmero.yhzx.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lanmero.yhzx.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class ShareUtils {
    /**
     * Single shared instance created lazily by getInstance, so the stored WeChat and Moments
     * messages outlive any one Activity that uses it.
     */
    private static ShareUtils utils;

    /**
     * Per-platform overrides for WeChat friends and Moments; an empty or null value means the
     * share methods substitute their own argument.
     */
    private String mCircleContent, mWeixinContent;
    private String mCircleTitle, mWeixinTitle;
    private String mCircleTargetUrl, mWeixinTargetUrl;
    private String mCircleImageUrl, mWeixinImageUrl;

    public static ShareUtils getInstance() {
        if (utils == null) {
            utils = new ShareUtils();
        }
        return utils;
    }

    /**
     * 获取AndroidManifest.xml metadata
     */
    private String getMetaValue(Context context, String metaKey) {
        // Returned unchanged when the package lookup throws NameNotFoundException, which is the
        // only exception caught here.
        String metaValue = "";
        try {
            metaValue = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get(metaKey)
                    .toString();
        } catch (PackageManager.NameNotFoundException e) {
        }
        return metaValue;
    }

    public void setWeixinMsg(String content, String title, String targetUrl, String imageUrl) {
        // Null and empty arguments are both stored as an empty string, which the share methods
        // treat as no override.
        content = TextUtils.isEmpty(content) ? "" : content;
        title = TextUtils.isEmpty(title) ? "" : title;
        targetUrl = TextUtils.isEmpty(targetUrl) ? "" : targetUrl;
        imageUrl = TextUtils.isEmpty(imageUrl) ? "" : imageUrl;

        mWeixinContent = content;
        mWeixinTitle = title;
        mWeixinTargetUrl = targetUrl;
        mWeixinImageUrl = imageUrl;
    }

    /**
     * Same normalisation as setWeixinMsg, but for the Moments fields used by the circle share
     * content.
     */
    public void setCircleMsg(String content, String title, String targetUrl, String imageUrl) {
        content = TextUtils.isEmpty(content) ? "" : content;
        title = TextUtils.isEmpty(title) ? "" : title;
        targetUrl = TextUtils.isEmpty(targetUrl) ? "" : targetUrl;
        imageUrl = TextUtils.isEmpty(imageUrl) ? "" : imageUrl;

        mCircleContent = content;
        mCircleTitle = title;
        mCircleTargetUrl = targetUrl;
        mCircleImageUrl = imageUrl;
    }

    // 只要文字分享 (分享之前需要设置上面的分享消息分享是纯文本(部分好友不支持)图片文本都可以)
    public void setShareOnlyTextMsg(UMSocialService mController, Activity activity, String content, String targetUrl,
                                    String imageUrl) {
        // 设置新浪SSO handler
        mController.getConfig().setSsoHandler(new SinaSsoHandler());

        // 添加微信平台
        String appid = getMetaValue(activity, "weixin_appid");
        String appsecret = getMetaValue(activity, "weixin_appsecret");

        // Both WeChat handlers use the same app id and secret; this one targets chats with
        // friends.
        UMWXHandler wxHandler = new UMWXHandler(activity, appid, appsecret);
        wxHandler.addToSocialSDK();

        // 添加微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(activity, appid, appsecret);
        // Marks the second handler as the Moments target, so two separate WeChat entries are
        // registered.
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();

        // Empty content or URL becomes a single space; that value is non-empty, so it also
        // satisfies the fallback checks below.
        content = TextUtils.isEmpty(content) ? " " : content;
        targetUrl = TextUtils.isEmpty(targetUrl) ? " " : targetUrl;

        // 设置微信好友分享内容
        mWeixinContent = TextUtils.isEmpty(mWeixinContent) ? content : mWeixinContent;
        // Text-only WeChat content: no title, target URL or image is set here, unlike in
        // setShareMsg.
        WeiXinShareContent weixinContent = new WeiXinShareContent();
        weixinContent.setShareContent(mWeixinContent);
        mController.setShareMedia(weixinContent);

        // 设置微信朋友圈分享内容
        mCircleContent = TextUtils.isEmpty(mCircleContent) ? content : mCircleContent;
        CircleShareContent circleMedia = new CircleShareContent();
        circleMedia.setShareContent(mCircleContent);
        mController.setShareMedia(circleMedia);

        // 添加QQ空间平台
        String qq_appid = getMetaValue(activity, "qq_appid");
        String qq_appsecret = getMetaValue(activity, "qq_appsecret");
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(activity, qq_appid, qq_appsecret);
        qZoneSsoHandler.setTargetUrl(targetUrl);
        // QZone gets the normalised argument content directly, not the stored WeChat or Moments
        // text.
        qZoneSsoHandler.mShareContent = content;
        qZoneSsoHandler.addToSocialSDK();

        // 添加QQ平台
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(activity, qq_appid, qq_appsecret);
        qqSsoHandler.setTargetUrl(targetUrl);
        qqSsoHandler.addToSocialSDK();

        // 配置分享平台
        mController.setShareContent(content);
        // Default image for the panel's generic share media is the bundled icon_share drawable
        // when imageUrl is null or empty, otherwise the image at that URL.
        if (TextUtils.isEmpty(imageUrl)) {
            mController.setShareMedia(new UMImage(activity, R.drawable.icon_share));
        } else {
            mController.setShareMedia(new UMImage(activity, imageUrl));
        }
        // 需要过滤的平台
        mController.getConfig().removePlatform(SHARE_MEDIA.RENREN, SHARE_MEDIA.DOUBAN, SHARE_MEDIA.TENCENT);

        // Analytics setup runs on every share configuration: debug logging on, automatic Activity
        // duration tracking off, and online config refreshed.
        MobclickAgent.setDebugMode(true);
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.updateOnlineConfig(activity);
    }

    /**
     * Full share setup with title, link and image; for WeChat and Moments the stored overrides win
     * over these arguments. Example: after setWeixinMsg("A", "", "", ""), calling with content "B"
     * sends "A" to WeChat friends, while Moments (if never set), QZone and the generic media get
     * "B".
     */
    public void setShareMsg(UMSocialService mController, Activity activity, String content, String title, String targetUrl,
                            String imageUrl) {
        // 设置新浪SSO handler
        mController.getConfig().setSsoHandler(new SinaSsoHandler());

        // 添加微信平台
        String appid = getMetaValue(activity, "weixin_appid");
        String appsecret = getMetaValue(activity, "weixin_appsecret");

        UMWXHandler wxHandler = new UMWXHandler(activity, appid, appsecret);
        wxHandler.addToSocialSDK();

        // 添加微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(activity, appid, appsecret);
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();

        // Content, title and link each become a single space when empty; because the fallbacks
        // below copy them into the fields, a later call keeps that space instead of its new
        // arguments unless set*Msg overwrites the field first.
        content = TextUtils.isEmpty(content) ? " " : content;
        title = TextUtils.isEmpty(title) ? " " : title;
        targetUrl = TextUtils.isEmpty(targetUrl) ? " " : targetUrl;

        // 设置微信好友分享内容
        mWeixinContent = TextUtils.isEmpty(mWeixinContent) ? content : mWeixinContent;
        mWeixinTitle = TextUtils.isEmpty(mWeixinTitle) ? title : mWeixinTitle;
        mWeixinTargetUrl = TextUtils.isEmpty(mWeixinTargetUrl) ? targetUrl : mWeixinTargetUrl;
        WeiXinShareContent weixinContent = new WeiXinShareContent();
        weixinContent.setShareContent(mWeixinContent);
        weixinContent.setTitle(mWeixinTitle);
        weixinContent.setTargetUrl(mWeixinTargetUrl);
        // The WeChat image comes only from the stored override, falling back to icon_share; the
        // imageUrl argument is not used here.
        if (TextUtils.isEmpty(mWeixinImageUrl)) {
            weixinContent.setShareImage(new UMImage(activity, R.drawable.icon_share));
        } else {
            weixinContent.setShareImage(new UMImage(activity, mWeixinImageUrl));
        }
        mController.setShareMedia(weixinContent);

        // 设置微信朋友圈分享内容
        mCircleContent = TextUtils.isEmpty(mCircleContent) ? content : mCircleContent;
        mCircleTitle = TextUtils.isEmpty(mCircleTitle) ? title : mCircleTitle;
        mCircleTargetUrl = TextUtils.isEmpty(mCircleTargetUrl) ? targetUrl : mCircleTargetUrl;
        CircleShareContent circleMedia = new CircleShareContent();
        circleMedia.setShareContent(mCircleContent);
        circleMedia.setTitle(mCircleTitle);
        if (TextUtils.isEmpty(mCircleImageUrl)) {
            circleMedia.setShareImage(new UMImage(activity, R.drawable.icon_share));
        } else {
            circleMedia.setShareImage(new UMImage(activity, mCircleImageUrl));
        }
        circleMedia.setTargetUrl(mCircleTargetUrl);
        mController.setShareMedia(circleMedia);

        // 添加QQ空间平台
        String qq_appid = getMetaValue(activity, "qq_appid");
        String qq_appsecret = getMetaValue(activity, "qq_appsecret");
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(activity, qq_appid, qq_appsecret);
        // QQ and QZone receive the argument target URL, not the stored WeChat or Moments one.
        qZoneSsoHandler.setTargetUrl(targetUrl);
        qZoneSsoHandler.mShareContent = content;
        qZoneSsoHandler.addToSocialSDK();

        // 添加QQ平台
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(activity, qq_appid, qq_appsecret);
        qqSsoHandler.setTargetUrl(targetUrl);
        qqSsoHandler.addToSocialSDK();

        // 配置分享平台
        mController.setShareContent(content);
        if (TextUtils.isEmpty(imageUrl)) {
            mController.setShareMedia(new UMImage(activity, R.drawable.icon_share));
        } else {
            mController.setShareMedia(new UMImage(activity, imageUrl));
        }
        // 需要过滤的平台
        mController.getConfig().removePlatform(SHARE_MEDIA.RENREN, SHARE_MEDIA.DOUBAN, SHARE_MEDIA.TENCENT);

        MobclickAgent.setDebugMode(true);
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.updateOnlineConfig(activity);
    }

    /**
     * Shows the SDK's share panel with whatever the last share-method call configured on this
     * controller; the false flag is passed straight to the SDK.
     */
    public void openShare(UMSocialService mController, Activity activity) {
        mController.openShare(activity, false);
    }
}
