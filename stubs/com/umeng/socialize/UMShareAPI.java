// Replacement for the share SDK, which no registry serves.
// Sign-in is a plain stand-in that signs nobody in unless a test has set a user.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UMShareAPI {
    private static final UMShareAPI INSTANCE = new UMShareAPI();
    private static volatile Map<String, String> signedInUser;

    private final List<int[]> activityResults = new ArrayList<>();

    private UMShareAPI() {}

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    /** Only a test's own call sets a user; without one, sign-in fails. */
    public static void setSignedInUser(Map<String, String> user) {
        signedInUser = user;
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        try {
            activity.getPackageManager().getPackageInfo(platform.getAppPackage(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        Map<String, String> user = signedInUser;
        if (user == null) {
            listener.onError(platform, 0, new IllegalStateException("sign-in is not available"));
        } else {
            listener.onComplete(platform, 0, new HashMap<>(user));
        }
    }

    /** Keeps the activity results handed on to the SDK, as {requestCode, resultCode}. */
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        activityResults.add(new int[] {requestCode, resultCode});
    }

    public synchronized List<int[]> getActivityResults() {
        return new ArrayList<>(activityResults);
    }

    public synchronized void release() {
        activityResults.clear();
    }
}
