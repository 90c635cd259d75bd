// Replacement for the share SDK, which no registry serves.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.umeng.socialize.PlatformConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** An image from a url, a local file, a bitmap, encoded bytes or a drawable of the app. */
public class UMImage extends BaseMedia {
    private final File file;
    private final Bitmap bitmap;
    private final int resId;
    private byte[] bytes;

    public UMImage(Context context, String url) {
        this(url, null, null, 0);
    }

    public UMImage(Context context, File file) {
        this(null, file, null, 0);
    }

    public UMImage(Context context, Bitmap bitmap) {
        this(null, null, bitmap, 0);
    }

    public UMImage(Context context, byte[] bytes) {
        this(null, null, null, 0);
        this.bytes = bytes;
    }

    public UMImage(Context context, int resId) {
        this(null, null, null, resId);
    }

    private UMImage(String url, File file, Bitmap bitmap, int resId) {
        super(url);
        this.file = file;
        this.bitmap = bitmap;
        this.resId = resId;
    }

    /**
     * A content uri the platform's app can read: a local file, bitmap or bytes go through the file
     * provider that PlatformConfig names. Null for a url image, which goes as text, or for none.
     */
    public Uri toStreamUri(Context context) throws IOException {
        if (resId != 0) {
            return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
        }
        File local = file;
        if (local == null && (bitmap != null || bytes != null)) {
            File dir = new File(context.getCacheDir(), "share");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot make " + dir);
            }
            local = File.createTempFile("image", ".png", dir);
            try (FileOutputStream out = new FileOutputStream(local)) {
                if (bytes != null) {
                    out.write(bytes);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
        return local == null ? null : FileProvider.getUriForFile(context, PlatformConfig.getFileProvider(), local);
    }
}
