/* Stand-in for Umeng share: what a share service can be given to share (an image or a platform's content). */
package com.umeng.socialize.media;

public interface ShareMedia {
}
