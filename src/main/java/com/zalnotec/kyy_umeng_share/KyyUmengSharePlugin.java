/*
 * Bridges a Flutter method channel named kyy_umeng_share to the Umeng social SDK on Android.
 * onMethodCall routes each method name to a handler. The handler reads its arguments, maps the
 * platform name to a SHARE_MEDIA constant, turns image arguments into UMImage through getImage,
 * and then starts a ShareAction or an auth request. Share and auth outcomes come back to Dart
 * through result.success, as a map whose um_status is SUCCESS, ERROR or CANCEL. The application
 * context is stored when the engine attaches and the activity when an activity attaches. Every
 * ShareAction, every UMImage and the UMShareAPI calls in auth, onActivityResult and
 * onDetachedFromActivity read that activity field.
 */
package com.zalnotec.kyy_umeng_share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.tencent.tauth.Tencent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.common.ResContainer;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMMin;
import com.umeng.socialize.media.UMQQMini;
import com.umeng.socialize.media.UMVideo;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.media.UMusic;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance acts as the channel handler, the activity lifecycle hook and the activity-result
 * listener, so mContext and mActivity are shared by every call it handles.
 */
public class KyyUmengSharePlugin implements FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {
    /**
     * Kept so onDetachedFromEngine can clear its handler.
     */
    private MethodChannel channel;
    /**
     * Application context from onAttachedToEngine; used for SDK init, the install lookup, the
     * package name and the QQ text intent.
     */
    private Context mContext;
    /**
     * Set in onAttachedToActivity and replaced on reattach; it stays null until an activity
     * attaches.
     */
    private Activity mActivity;
    /**
     * Static and bound to the main looper, so posted work runs on the UI thread whichever thread
     * posted it.
     */
    private static final Handler mSDKHandler = new Handler(Looper.getMainLooper());
    /**
     * A zero delay still queues the runnable: it runs after onMethodCall returns, not inline, and
     * the lambda keeps the call and result it captured.
     */
    private static void runOnMainThread(Runnable run) { mSDKHandler.postDelayed(run, 0L); }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // The Dart side must open a channel with exactly this name.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "kyy_umeng_share");
        channel.setMethodCallHandler(this);
        this.mContext = flutterPluginBinding.getApplicationContext();
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // Any method not listed falls to notImplemented, which Dart sees as a
        // MissingPluginException.
        switch (call.method) {
            case "getPlatformVersion":
                result.success("Android " + android.os.Build.VERSION.RELEASE);
                break;

            case "initUMConfigure": {
                initUMConfigure(call, result);
                break;
            }

            case "initPlatformConfig": {
                initPlatformConfig(call, result);
                break;
            }

            case "checkInstall": {
                // Uses getPlatform, not sharePlatform, so names such as QZone or WechatTimeLine
                // fall back to WEIXIN here.
                String platform = call.argument("platform");
                // Answers a plain boolean rather than the status map the share methods return.
                boolean isInstall = UMShareAPI.get(mContext).isInstall(mActivity, getPlatform(platform));
                result.success(isInstall);
                break;
            }

            case "auth": {
                auth(call, result);
                break;
            }

            case "shareImageAndText": {
                shareImageAndText(call, result);
                break;
            }

            case "shareText": {
                shareText(call, result);
                break;
            }

            case "shareWebPage": {
                shareWebPage(call, result);
                break;
            }

            case "shareImage": {
                shareImage(call, result);
                break;
            }

            case "shareVideo": {
                shareVideo(call, result);
                break;
            }

            case "shareMedia": {
                shareMedia(call, result);
                break;
            }

            case "shareQQMiniApp": {
                shareQQMiniApp(call, result);
                break;
            }

            case "shareWechatMiniApp": {
                shareWechatMiniApp(call, result);
                break;
            }

            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * 初始化友盟
     */
    private void initUMConfigure(@NonNull MethodCall call, @NonNull Result result) {
        // call.argument returns null for an absent key, and these values are passed on as they
        // are.
        String appKey = call.argument("appKey");
        // This local shadows the channel field; it is Umeng's channel label, not the
        // MethodChannel.
        String channel = call.argument("channel");
        Boolean logEnabled = call.argument("logEnabled");
        UMConfigure.init(mContext, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, "");
        // A missing logEnabled is treated as false instead of being unboxed from null.
        UMConfigure.setLogEnabled(logEnabled != null ? logEnabled : false );
        result.success(true);
    }

    /**
     * 第三方平台配置
     */
    private void initPlatformConfig(@NonNull MethodCall call, @NonNull Result result) {
        String platformStr = call.argument("platform");
        String appId = call.argument("appId");
        String appSecret = call.argument("appSecret");
        String universalLink = call.argument("universalLink"); // Android 端不使用
        String applicationId = call.argument("applicationId");
        String applicationIdDef = mContext.getPackageName();
        // Builds the provider authority: with applicationId "" and package com.demo.app this gives
        // com.demo.app.fileprovider, otherwise applicationId plus .fileprovider; applicationId
        // must be present, since equals is called on it.
        String fileProvider = applicationId.equals("") ? applicationIdDef + ".fileprovider" : applicationId + ".fileprovider";
        // Mapped through getPlatform, so an unknown name configures WEIXIN with these keys.
        SHARE_MEDIA platform = getPlatform(platformStr);

        //配置文件授权
        PlatformConfig.setFileProvider(fileProvider);

        // The file provider is set for every platform, but only WEIXIN, SINA, QQ and TWITTER also
        // store keys; FACEBOOK, FACEBOOK_MESSAGER and INSTAGRAM reach default and set nothing
        // more.
        switch (platform) {
            case WEIXIN:
                PlatformConfig.setWeixin(appId, appSecret);
                break;
            case SINA:
                PlatformConfig.setSinaWeibo(appId, appSecret, "https:share.example/sina/callback");
                break;
            case QQ:
                PlatformConfig.setQQZone(appId, appSecret);
                Tencent.setIsPermissionGranted(true);
                break;
            case TWITTER:
                PlatformConfig.setTwitter(appId, appSecret);
                break;
            default:
                break;
        }
        // Reports true in every case; nothing here checks the keys.
        result.success(true);
    }

    /**
     * Used for config, auth and install checks; names match exactly and case-sensitively, and
     * anything else, such as "wechat" or "QZone", returns WEIXIN. platformStr must not be null, as
     * equals is called on it.
     */
    private SHARE_MEDIA getPlatform(String platformStr) {
        if (platformStr.equals("Wechat")) {
            return SHARE_MEDIA.WEIXIN;
        } else if (platformStr.equals("Sina")) {
            return SHARE_MEDIA.SINA;
        } else if (platformStr.equals("QQ")) {
            return SHARE_MEDIA.QQ;
        } else if (platformStr.equals("Facebook")) {
            return SHARE_MEDIA.FACEBOOK;
        } else if (platformStr.equals("Messenger")) {
            return SHARE_MEDIA.FACEBOOK_MESSAGER;
        }  else if (platformStr.equals("Instagram")) {
            return SHARE_MEDIA.INSTAGRAM;
        } else if (platformStr.equals("Twitter")) {
            return SHARE_MEDIA.TWITTER;
        }
        return SHARE_MEDIA.WEIXIN;
    }

    /**
     * Share-time mapping with more targets than getPlatform: Wechat and WechatSession give WEIXIN,
     * WechatTimeLine WEIXIN_CIRCLE, WechatFavorite WEIXIN_FAVORITE and QZone QZONE, while unknown
     * names fall back to WEIXIN.
     */
    private SHARE_MEDIA sharePlatform(String platformStr) {
        Log.d("===== KyyUmengSharePlugin platform=====",platformStr);
        if (platformStr.equals("Wechat") || platformStr.equals("WechatSession")) {
            return SHARE_MEDIA.WEIXIN;
        } else if (platformStr.equals("WechatTimeLine")) {
            return SHARE_MEDIA.WEIXIN_CIRCLE;
        } else if (platformStr.equals("WechatFavorite")) {
            return SHARE_MEDIA.WEIXIN_FAVORITE;
        } else if (platformStr.equals("QQ")) {
            return SHARE_MEDIA.QQ;
        } else if (platformStr.equals("QZone")) {
            return SHARE_MEDIA.QZONE;
        } else if (platformStr.equals("Facebook")) {
            return SHARE_MEDIA.FACEBOOK;
        } else if (platformStr.equals("Messenger")) {
            return SHARE_MEDIA.FACEBOOK_MESSAGER;
        }  else if (platformStr.equals("Instagram")) {
            return SHARE_MEDIA.INSTAGRAM;
        } else if (platformStr.equals("Twitter")) {
            return SHARE_MEDIA.TWITTER;
        }  else if (platformStr.equals("Sina")) {
            return SHARE_MEDIA.SINA;
        }
        return SHARE_MEDIA.WEIXIN;
    }

    /**
     * Sends text and an image together; both image arguments accept any form getImage understands,
     * that is a URL, an absolute path, a res/ name or bytes.
     */
    private void shareImageAndText(@NonNull MethodCall call, @NonNull Result result) {
        // The work is only posted here; the Result is answered later by the share listener, not by
        // this method.
        runOnMainThread(() -> {
            String platformStr = call.argument("platform");
            String shareText = call.argument("text");
            Object thumbArg = call.argument("thumbImage");
            Object shareImageArg = call.argument("shareImage");
            UMImage thumbImage = getImage(thumbArg);
            UMImage shareImage = getImage(shareImageArg);
            // Without a main image there is nothing to hang the thumb on, so a lone thumb is
            // dropped.
            if (thumbImage != null && shareImage != null) {
                shareImage.setThumb(thumbImage);
            }

            new ShareAction(mActivity)
                    .setPlatform(sharePlatform(platformStr))
                    .withText(shareText)
                    .withMedia(shareImage) //分享图片
                    .setCallback(getUMShareListener(result))
                    .share();
        });
    }

    /**
     * 分享文本
     */
    private void shareText(@NonNull MethodCall call, @NonNull Result result) {
        runOnMainThread(() -> {
            String platformStr = call.argument("platform");
            String shareText = call.argument("text");
            // QQ text goes through a system share intent instead of ShareAction; every other name
            // uses the SDK with sharePlatform's mapping.
            if (platformStr.equals("QQ")) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    intent.setType("text/plain");
                    intent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Intent shareIntent = Intent.createChooser(intent, "分享");
                    // FLAG_ACTIVITY_NEW_TASK is needed because the chooser is started from the
                    // application context, not from an activity.
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(shareIntent);
                    Map<String, String> map = new HashMap<>();
                    map.put("um_status", "SUCCESS");
                    // SUCCESS here means the chooser was launched, not that the user finished
                    // sharing.
                    result.success(map);
                } catch (Exception e) {
                    Map<String, String> map = new HashMap<>();
                    map.put("um_status", "ERROR");
                    map.put("um_msg", e.getMessage());
                    result.success(map);
                }
            } else {
                new ShareAction(mActivity)
                        .setPlatform(sharePlatform(platformStr))
                        .withText(shareText)
                        .setCallback(getUMShareListener(result))
                        .share();
            }
        });
    }

    /**
     * 分享网页
     */
    private void shareWebPage(@NonNull MethodCall call, @NonNull Result result) {
        runOnMainThread(() -> {
            String platformStr = call.argument("platform");
            String title = call.argument("title");
            // This method reads descr, while shareMedia and the mini-app methods read desc, so
            // Dart must send the key each method expects.
            String desc = call.argument("descr");
            Object thumbArg = call.argument("thumbImage");
            String webpageUrl = call.argument("webpageUrl");
            UMImage image = getImage(thumbArg);
            UMWeb umWeb = new UMWeb(webpageUrl);
            umWeb.setTitle(title);
            // The thumb is optional: a missing or unresolved one leaves the web card without an
            // image.
            if (image != null) {
                umWeb.setThumb(image);
            }
            umWeb.setDescription(desc);
            new ShareAction(mActivity)
                    .setPlatform(sharePlatform(platformStr))
                    .withMedia(umWeb)
                    .setCallback(getUMShareListener(result))
                    .share();
        });
    }

    /**
     * Same flow as shareImageAndText but without text; the thumb is again attached only when both
     * images resolve.
     */
    private void shareImage(@NonNull MethodCall call, @NonNull Result result) {
        runOnMainThread(() -> {
            String platformStr = call.argument("platform");
            Object thumbArg = call.argument("thumbImage");
            Object shareImageArg = call.argument("shareImage");
            UMImage thumbImage = getImage(thumbArg);
            UMImage shareImage = getImage(shareImageArg);
            if (thumbImage != null && shareImage != null) {
                shareImage.setThumb(thumbImage);
            }

            new ShareAction(mActivity)
                    .setPlatform(sharePlatform(platformStr))
                    .withMedia(shareImage)
                    .setCallback(getUMShareListener(result))
                    .share();
        });
    }

    /**
     * 分享视频
     */
    private void shareVideo(@NonNull MethodCall call, @NonNull Result result) {
        // Unlike the other share methods this one is not posted through runOnMainThread, so it
        // runs on whichever thread delivered the call.
        String platformStr = call.argument("platform");
        String title = call.argument("title");
        String desc = call.argument("descr");
        String videoUrl = call.argument("videoUrl");
        Object thumbArg = call.argument("thumbImage");
        UMVideo video = new UMVideo(videoUrl);
        // Receives getImage's result as is, so a missing thumb passes null to setThumb.
        video.setThumb(getImage(thumbArg));
        video.setTitle(title);
        video.setDescription(desc);
        // The outcome comes back later through the share listener, as with the posted shares.
        new ShareAction(mActivity).withMedia(video).setPlatform(sharePlatform(platformStr)).setCallback(getUMShareListener(result)).share();
    }

    /**
     * 分享音视频 多状态
     */
    private void shareMedia(@NonNull MethodCall call, @NonNull Result result) {
        runOnMainThread(() -> {
            String platformStr = call.argument("platform");
            // The cast selects String.valueOf(Object), so an Integer 1 and a String "1" both
            // become "1", and a missing type becomes "null" and ends in the INVALID TYPE branch.
            String type = String.valueOf((Object) call.argument("type"));
            String title = call.argument("title");
            String desc = call.argument("desc");
            Object thumbArg = call.argument("thumb");
            String link = call.argument("link");
            // 0 shares music, 1 a video and 2 a web link; all three use link as the media URL and
            // read thumb and desc, not thumbImage and descr.
            if (type.equals("0")) {// 音乐

                UMImage image = getImage(thumbArg);
                UMusic music = new UMusic(link);
                music.setTitle(title);
                if (image != null) {
                    music.setThumb(image);
                }
                music.setDescription(desc);
                // The same link also serves as the music's target URL.
                music.setmTargetUrl(link);
                new ShareAction(mActivity)
                        .setPlatform(sharePlatform(platformStr))
                        .withMedia(music)
                        .setCallback(getUMShareListener(result))
                        .share();
            } else if (type.equals("1")) {// 视频
                UMImage image = getImage(thumbArg);
                UMVideo video = new UMVideo(link);
                video.setTitle(title);
                if (image != null) {
                    video.setThumb(image);
                }
                video.setDescription(desc);
                new ShareAction(mActivity)
                        .setPlatform(sharePlatform(platformStr))
                        .withMedia(video)
                        .setCallback(getUMShareListener(result))
                        .share();
            } else if (type.equals("2")) {// 网页/link
                UMImage image = getImage(thumbArg);
                UMWeb web = new UMWeb(link);
                web.setTitle(title);
                if (image != null) {
                    web.setThumb(image);
                }
                web.setDescription(desc);
                new ShareAction(mActivity)
                        .setPlatform(sharePlatform(platformStr))
                        .withMedia(web)
                        .setCallback(getUMShareListener(result))
                        .share();
            } else {
                // Any other type is answered at once with ERROR and no share is started.
                Map<String, String> map = new HashMap<>();
                map.put("um_status", "ERROR");
                map.put("um_msg", "INVALID TYPE");
                result.success(map);
            }
        });
    }

    /**
     * 分享QQ小程序
     */
    private void shareQQMiniApp(@NonNull MethodCall call, @NonNull Result result) {
        // The target platform comes from the platform argument through sharePlatform, so it is not
        // forced to QQ.
        runOnMainThread(() -> {
            String platformStr = call.argument("platform");
            String appId = call.argument("appId");
            String title = call.argument("title");
            String desc = call.argument("desc");
            Object thumbArg = call.argument("thumbImage");
            String path = call.argument("path");
            String webpageUrl = call.argument("webpageUrl");
            UMQQMini umqqMini = new UMQQMini(webpageUrl);
            UMImage image = getImage(thumbArg);
            if (image != null) {
                umqqMini.setThumb(image);
            }
            umqqMini.setTitle(title);
            umqqMini.setDescription(desc);
            umqqMini.setMiniAppId(appId);
            umqqMini.setPath(path);
            new ShareAction(mActivity)
                    .setPlatform(sharePlatform(platformStr))
                    .withMedia(umqqMini)
                    .setCallback(getUMShareListener(result))
                    .share();
        });
    }

    /**
     * 分享微信小程序
     */
    private void shareWechatMiniApp(@NonNull MethodCall call, @NonNull Result result) {
        runOnMainThread(() -> {
            String platformStr = call.argument("platform");
            String username = call.argument("username");
            String title = call.argument("title");
            String desc = call.argument("desc");
            Object thumbArg = call.argument("thumbImage");
            Object hdThumbArg = call.argument("hdImage");
            String path = call.argument("path");
            String webpageUrl = call.argument("webpageUrl");
            UMMin umMin = new UMMin(webpageUrl);
            UMImage thumbImage = getImage(thumbArg);
            UMImage hdImage =getImage(hdThumbArg);
            // thumbImage wins; hdImage becomes the thumb only when thumbImage is missing or
            // unresolved, and neither is required.
            if (thumbImage != null) {
                umMin.setThumb(thumbImage);
            } else if (hdImage != null) {
                umMin.setThumb(hdImage);
            }
            umMin.setTitle(title);
            umMin.setDescription(desc);
            umMin.setPath(path);
            umMin.setUserName(username);
            new ShareAction(mActivity)
                    .setPlatform(sharePlatform(platformStr))
                    .withMedia(umMin)
                    .setCallback(getUMShareListener(result))
                    .share();
        });
    }

    /**
     * 获取平台授权信息 个人信息
     */
    private void auth(@NonNull MethodCall call, @NonNull Result result) {
        String platformStr = call.argument("platform");
        // The profile request answers through the listener below, with each outcome returned as a
        // status map.
        UMShareAPI.get(mActivity).getPlatformInfo(mActivity, getPlatform(platformStr), new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {

            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                // The SDK's own map is returned with um_status added, so Dart gets the platform's
                // fields plus SUCCESS.
                data.put("um_status", "SUCCESS");
                result.success(data);
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable throwable) {
                // Errors are returned as a normal result with the throwable's message, never as a
                // channel error.
                Map<String, String> map = new HashMap<>();
                map.put("um_status", "ERROR");
                map.put("um_msg", throwable.getMessage());
                result.success(map);
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                Map<String, String> map = new HashMap<>();
                map.put("um_status", "CANCEL");
                result.success(map);
            }
        });
    }
    /**
     * 处理图片
     */
    private UMImage getImage(Object imgObj) {
        // Accepted forms, in order: null or an empty string gives null, an http prefix a web
        // image, a leading slash a file path, a res prefix a drawable name, and byte[] raw image
        // bytes.
        if (imgObj == null) {
            return null;
        }
        if (imgObj instanceof String) {
            String imgStr = (String) imgObj;
            if (TextUtils.isEmpty(imgStr)) {
                return null;
            }
            // Only the prefix is checked, so both http and https URLs land here.
            if (imgStr.startsWith("http")) {
                return new UMImage(mActivity, imgStr);
            } else if (imgStr.startsWith("/")) {
                File file = new File(imgStr);
                if (file.exists()) {
                    return new UMImage(mActivity, file);
                } else {
                    // A file that can't be read gives no image rather than an empty one.
                    Bitmap bitmap = getImgFromSDRoot(imgStr);
                    return bitmap == null ? null : new UMImage(mActivity, bitmap);
                }
            } else if (imgStr.startsWith("res")) {
                // Strips res/ to get a drawable name, so res/ic_share looks up drawable ic_share
                // in the app's resources.
                return new UMImage(mActivity, ResContainer.getResourceId(mActivity, "drawable", imgStr.replace("res/", "")));
            }
        } else if (imgObj instanceof byte[]) {
            // Dart's Uint8List arrives as a byte array.
            return new UMImage(mActivity, (byte[]) imgObj);
        }
        // Strings that match none of the prefixes end here and are handed to UMImage as they are.
        return new UMImage(mActivity, (String) imgObj);
    }
    /**
     * 处理 本地flutter存储图片
     */
    private static Bitmap getImgFromSDRoot(String path) {
        // Splits at the last slash: /data/x/img.png gives index 8, cacheRoot /data/x/ and imgName
        // img.png, so the File below names the same path.
        int index = path.lastIndexOf("/") + 1;
        String imgName = path.substring(index);
        String cacheRoot = path.substring(0, index);
        File file = new File(cacheRoot, imgName);
        Bitmap res = null;
        try {
            FileInputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads the whole file into memory in 1024-byte chunks before decoding.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            byte[] data = out.toByteArray();
            // An empty file is skipped, and decodeByteArray returns null for bytes it cannot
            // decode, so res stays null in both cases.
            if (data.length != 0) {
                res = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (IOException e) {
            // Read errors, including a missing file, are printed and leave the method returning
            // null.
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 分享回调
     */
    private UMShareListener getUMShareListener(Result result) {
        // Each share gets a fresh listener bound to its own Result, so every share answers the
        // Dart call that started it.
        return new UMShareListener() {
            // The start of a share is not reported; Dart hears only the final outcome.
            @Override
            public void onStart(SHARE_MEDIA platform) {

            }

            @Override
            public void onResult(SHARE_MEDIA platform) {
                Map<String, String> map = new HashMap<>();
                map.put("um_status", "SUCCESS");
                result.success(map);
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable throwable) {
                Map<String, String> map = new HashMap<>();
                map.put("um_status", "ERROR");
                map.put("um_msg", throwable.getMessage());
                // getMessage can return null, in which case um_msg holds null.
                result.success(map);
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                Map<String, String> map = new HashMap<>();
                map.put("um_status", "CANCEL");
                result.success(map);
            }
        };
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is forwarded to UMShareAPI, whatever its request code, and
        // reported as handled.
        UMShareAPI.get(mActivity).onActivityResult(requestCode, resultCode, data);
        return true;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return true;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        mActivity = binding.getActivity();
        // Registering here is what routes activity results to onActivityResult.
        binding.addActivityResultListener(this);
    }

    /**
     * Nothing is released on a configuration change; mActivity keeps the old activity until the
     * reattach call replaces it.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // The recreated activity takes the place of the old one, with its own result listener.
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        // Calls release on the UMShareAPI obtained for the current activity when it detaches for
        // good.
        UMShareAPI.get(mActivity).release();
    }
}
