// Replacement for the share SDK, which no registry serves.
package com.umeng.socialize.media;

public class UMusic extends BaseMedia {
    private String targetUrl;

    public UMusic(String musicUrl) {
        super(musicUrl);
    }

    public void setmTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    @Override
    public String toText() {
        String text = super.toText();
        return targetUrl == null || targetUrl.equals(url) ? text : text + "\n" + targetUrl;
    }
}
