// Replacement for the share SDK, which no registry serves.
package com.umeng.socialize.bean;

/** The share platforms, each with the package of its app. */
public enum SHARE_MEDIA {
    WEIXIN("com.tencent.mm"),
    WEIXIN_CIRCLE("com.tencent.mm"),
    WEIXIN_FAVORITE("com.tencent.mm"),
    QQ("com.tencent.mobileqq"),
    QZONE("com.tencent.mobileqq"),
    SINA("com.sina.weibo"),
    FACEBOOK("com.facebook.katana"),
    FACEBOOK_MESSAGER("com.facebook.orca"),
    INSTAGRAM("com.instagram.android"),
    TWITTER("com.twitter.android");

    private final String appPackage;

    SHARE_MEDIA(String appPackage) {
        this.appPackage = appPackage;
    }

    public String getAppPackage() {
        return appPackage;
    }
}
