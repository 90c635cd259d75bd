// Replacement for the share SDK, which no registry serves.
package com.umeng.socialize.media;

public class UMVideo extends BaseMedia {
    public UMVideo(String url) {
        super(url);
    }
}
