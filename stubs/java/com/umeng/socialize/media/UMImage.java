/* Stand-in for Umeng share: an image to share, a drawable resource or a URL. */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage implements ShareMedia {
    final int resourceId;
    final String url;

    public UMImage(Context context, int resourceId) {
        this.resourceId = resourceId;
        this.url = null;
    }

    public UMImage(Context context, String url) {
        this.resourceId = 0;
        this.url = url;
    }
}
