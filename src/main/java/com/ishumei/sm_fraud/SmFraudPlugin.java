/*
 * Connects a Flutter method channel named "sm_fraud" to the SmAntiFraud SDK on Android.
 * onAttachedToEngine must run first, because it sets the application context, the channel and a
 * main-thread Handler that the other methods use. onMethodCall dispatches by method name: it
 * reports platform and SDK versions, returns the device id, or runs initSmSDK for "create".
 * initSmSDK copies the Dart argument map into an SmOption and registers a callback that sends the
 * server-side id or error code back to Dart over the same channel. It then calls
 * SmAntiFraud.create.
 */
package com.ishumei.sm_fraud;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.ishumei.smantifraud.SmAntiFraud;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SmFraudPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  private static final String TAG = "SmFltLog";
  /**
   * Method names Dart sends over the channel; the switch in onMethodCall matches them.
   */
  private static final String Method_ID_SmAntiFraud_create = "create";
  private static final String Method_ID_SmAntiFraud_getDeviceId = "getDeviceId";
  private static final String Method_ID_SmAntiFraud_getSDKVersion = "getSDKVersion";
  /**
   * Keys looked up in the argument map that comes with the create call.
   */
  private static final String OPTION_ORG = "organization";
  private static final String OPTION_APPID = "appId";
  private static final String OPTION_PUBLICKEY = "publicKeyAndroid";
  private static final String OPTION_AREA = "area";
  private static final String OPTION_CHANNEL = "channel";
  private static final String OPTION_URL = "url";
  private static final String OPTION_CONFURL = "confUrl";
  private static final String OPTION_CLOUDCONF = "cloudConf";
  private static final String OPTION_TRANSPORT = "transport";
  private static final String OPTION_USE_HTTPS = "useHttps";
  private static final String OPTION_NOTCOLLECT = "notCollect";
  private static final String OPTION_AINFOKEY = "ainfoKey";
  private static final String OPTION_ENCRYPTVER = "encryptVer";
  private static final String OPTION_AINFO_KEY = "aInfoKeyAndroid";
  /**
   * The MethodChannel that will the communication between Flutter and native Android
   *
   * This local reference serves to register the plugin with the Flutter Engine and unregister it
   * when the Flutter Engine is detached from the Activity
   */
  private MethodChannel channel;
  /**
   * Application context set on attach and handed to SmAntiFraud.create.
   */
  private Context mCtx;
  /**
   * Bound to the main looper so SDK callbacks can invoke Dart methods on the main thread, which
   * Flutter channels require.
   */
  private Handler mainHandler;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    mCtx = flutterPluginBinding.getApplicationContext();
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "sm_fraud");
    channel.setMethodCallHandler(this);
    mainHandler = new Handler(Looper.getMainLooper());
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // A null context is only logged; the call still goes on, so create would pass null to the SDK.
    if (mCtx == null) {
      Log.e(TAG, "MethodeId: " + call.method + ", ctx is null.");
    }
    String method = call.method;
    switch (method) {
      case "getPlatformVersion":
        result.success("Android " + Build.VERSION.RELEASE);
        break;
      case Method_ID_SmAntiFraud_getSDKVersion:
        result.success(SmAntiFraud.getSDKVersion());
        break;
      case Method_ID_SmAntiFraud_create:
        try {
          // A null argument map leads to a NullPointerException inside initSmSDK, and a non-map
          // value fails the cast; the catch below turns both into result.error.
          Map<String, Object> arguments = call.arguments();
          boolean ret = initSmSDK(arguments);
          result.success(ret);
        } catch (Exception ex) {
          Log.e(TAG, "Method_ID_SmAntiFraud_create: ", ex);
          // The error code Dart receives is "create", with the exception message as the detail.
          result.error(Method_ID_SmAntiFraud_create, ex.getMessage(), null);
        }
        break;
      case Method_ID_SmAntiFraud_getDeviceId:
        String deviceId = SmAntiFraud.getDeviceId();
        // An empty or null id is only logged, and it is still returned to Dart as a success value.
        if (TextUtils.isEmpty(deviceId)) {
          Log.e(TAG, "Method_ID_SmAntiFraud_getDeviceId: deviceId is null.");
        }
        result.success(deviceId);
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  @SuppressWarnings("unchecked")
  private boolean initSmSDK(Map<String, Object> arguments) {
    SmAntiFraud.SmOption option = new SmAntiFraud.SmOption();
    // Each callback wraps its value in a one-entry map and posts
    // invokeMethod("onSuccess"/"onError") through mainHandler.
    option.setServerIdCallback(new SmAntiFraud.IServerSmidCallback() {
      @Override
      public void onSuccess(String deviceId) {
        final Map<String, Object> retToDart = new HashMap<>();
        retToDart.put("serverId", deviceId);
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            channel.invokeMethod("onSuccess", retToDart);
          }
        });
      }

      @Override
      public void onError(int errorCode) {
        final Map<String, Object> retToDart = new HashMap<>();
        retToDart.put("errorCode", errorCode);
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            channel.invokeMethod("onError", retToDart);
          }
        });
      }
    });
    // String options are set only when the value is a non-empty String; a missing, empty or
    // non-String value leaves the SDK default.
    if (isNotEmptyStr(arguments, OPTION_ORG))
      option.setOrganization((String) arguments.get(OPTION_ORG));
    if (isNotEmptyStr(arguments, OPTION_APPID))
      option.setAppId((String) arguments.get(OPTION_APPID));

    if (isNotEmptyStr(arguments, OPTION_PUBLICKEY))
      option.setPublicKey((String) arguments.get(OPTION_PUBLICKEY));
    if (isNotEmptyStr(arguments, OPTION_AREA))
      option.setArea((String) arguments.get(OPTION_AREA));
    if (isNotEmptyStr(arguments, OPTION_CHANNEL))
      option.setChannel((String) arguments.get(OPTION_CHANNEL));
    if (isNotEmptyStr(arguments, OPTION_URL))
      option.setUrl((String) arguments.get(OPTION_URL));
    if (isNotEmptyStr(arguments, OPTION_CONFURL))
      option.setConfUrl((String) arguments.get(OPTION_CONFURL));
    // Unlike the string options, these flags are applied whenever the key is present. A value that
    // is not a Boolean throws ClassCastException, which the create case logs and answers as an error.
    if (arguments.containsKey(OPTION_CLOUDCONF)) {
      option.setCloudConf((Boolean) arguments.get(OPTION_CLOUDCONF));
    }
    if (arguments.containsKey(OPTION_TRANSPORT)) {
      option.setTransport((Boolean) arguments.get(OPTION_TRANSPORT));
    }
    if (arguments.containsKey(OPTION_USE_HTTPS)) {
      option.setUsingHttps((Boolean) arguments.get(OPTION_USE_HTTPS));
    }

    // The list is copied into a HashSet, so duplicate entries collapse to one; a null or empty
    // list leaves notCollect unset.
    if (arguments.containsKey(OPTION_NOTCOLLECT)) {
      List<String> list = (List<String>) arguments.get(OPTION_NOTCOLLECT);
      if(list != null && !list.isEmpty()){
        option.setNotCollect(new HashSet<>(list));
      }
    }
    String sdkVer = SmAntiFraud.getSDKVersion();

    // 2.x SDKs do not report a usable result from create()
    if (sdkVer.startsWith("2")) {
      SmAntiFraud.create(mCtx, option);
      return true;
    } else {
      return SmAntiFraud.create(mCtx, option);
    }
  }

  /**
   * For example, "abc" gives true, while "", null or the Integer 5 give false.
   */
  private boolean isNotEmptyStr(Map<String, Object> map, String key) {
    Object val = map.get(key);
    if (val == null) {
      return false;
    } else {
      if (val instanceof String) {
        return !((String) val).isEmpty();
      }
    }
    return false;
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Only detaches the handler, so the engine stops sending calls here; the context and channel
    // fields keep their values.
    channel.setMethodCallHandler(null);
  }

}
