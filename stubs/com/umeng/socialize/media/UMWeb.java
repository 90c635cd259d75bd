// Replacement for the share SDK, which no registry serves.
package com.umeng.socialize.media;

public class UMWeb extends BaseMedia {
    public UMWeb(String url) {
        super(url);
    }
}
