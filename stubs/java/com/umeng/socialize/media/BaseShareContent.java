/* Stand-in for Umeng share: the content shared to one platform. */
package com.umeng.socialize.media;

/**
 * Setters only store each value in a package-private field.
 */
public abstract class BaseShareContent implements ShareMedia {
    String content;
    String title;
    String targetUrl;
    UMImage image;

    public void setShareContent(String content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void setShareImage(UMImage image) {
        this.image = image;
    }
}
