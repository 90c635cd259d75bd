// Replacement for the share SDK, which no registry serves.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps each platform's keys and the file-provider authority that shared files go through. */
public final class PlatformConfig {
    private static final Map<SHARE_MEDIA, String[]> KEYS = new ConcurrentHashMap<>();
    private static volatile String fileProvider;

    private PlatformConfig() {}

    public static void setFileProvider(String authority) {
        fileProvider = authority;
    }

    public static String getFileProvider() {
        return fileProvider;
    }

    public static void setWeixin(String appId, String appSecret) {
        KEYS.put(SHARE_MEDIA.WEIXIN, new String[] {appId, appSecret});
    }

    public static void setSinaWeibo(String appKey, String appSecret, String redirectUrl) {
        KEYS.put(SHARE_MEDIA.SINA, new String[] {appKey, appSecret, redirectUrl});
    }

    public static void setQQZone(String appId, String appKey) {
        KEYS.put(SHARE_MEDIA.QQ, new String[] {appId, appKey});
    }

    public static void setTwitter(String consumerKey, String consumerSecret) {
        KEYS.put(SHARE_MEDIA.TWITTER, new String[] {consumerKey, consumerSecret});
    }

    /** The keys set for platform, in the order they were given, or null. */
    public static String[] getKeys(SHARE_MEDIA platform) {
        return KEYS.get(platform);
    }
}
