// Replacement for the share SDK, which no registry serves.
// share() hands the text and media to the platform's app with an ACTION_SEND intent.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseMedia;
import com.umeng.socialize.media.UMImage;

public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private String text;
    private BaseMedia media;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(BaseMedia media) {
        this.media = media;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        if (listener != null) {
            listener.onStart(platform);
        }
        try {
            if (!UMShareAPI.get(activity).isInstall(activity, platform)) {
                throw new IllegalStateException(platform + " is not installed");
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(platform.getAppPackage());
            StringBuilder body = new StringBuilder(text == null ? "" : text);
            UMImage image = media instanceof UMImage ? (UMImage) media : media == null ? null : media.getThumb();
            if (media != null && !media.toText().isEmpty()) {
                body.append(body.length() == 0 ? "" : "\n").append(media.toText());
            }
            Uri stream = image == null ? null : image.toStreamUri(activity);
            if (stream != null) {
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, stream);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setType("text/plain");
            }
            intent.putExtra(Intent.EXTRA_TEXT, body.toString());
            activity.startActivity(intent);
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(platform, e);
            }
            return;
        }
        // onResult fires as soon as the intent starts, before the platform's app reports anything,
        // and onCancel is never called; the SDK instead passes on the outcome that the app reports
        // back.
        if (listener != null) {
            listener.onResult(platform);
        }
    }
}
