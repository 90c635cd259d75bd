// Replacement for the share SDK, which no registry serves.
package com.umeng.socialize.media;

/** A WeChat mini program card; the url is where older clients go instead. */
public class UMMin extends BaseMedia {
    private String path;
    private String userName;

    public UMMin(String webpageUrl) {
        super(webpageUrl);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toText() {
        return super.toText() + "\nmini program " + userName + " " + path;
    }
}
