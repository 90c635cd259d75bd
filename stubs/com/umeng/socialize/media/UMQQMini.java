// Replacement for the share SDK, which no registry serves.
package com.umeng.socialize.media;

/** A QQ mini program card; the url is where older clients go instead. */
public class UMQQMini extends BaseMedia {
    private String miniAppId;
    private String path;

    public UMQQMini(String webpageUrl) {
        super(webpageUrl);
    }

    public void setMiniAppId(String miniAppId) {
        this.miniAppId = miniAppId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String toText() {
        return super.toText() + "\nmini program " + miniAppId + " " + path;
    }
}
