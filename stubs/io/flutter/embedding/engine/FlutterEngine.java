// Stand-in for the Flutter engine, a host that no registry serves: it attaches plugins, passes
// calls from "Dart" to their channels and keeps what they send back toward Dart.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlutterEngine implements BinaryMessenger {
    private final Context context;
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<String> toDart = new ArrayList<>();
    private final Map<ActivityAware, ActivityPluginBinding> activityBindings = new LinkedHashMap<>();

    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    public void attach(FlutterPlugin plugin, Activity activity) {
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, this));
        if (activity != null && plugin instanceof ActivityAware) {
            ActivityPluginBinding binding = new ActivityPluginBinding(activity);
            activityBindings.put((ActivityAware) plugin, binding);
            ((ActivityAware) plugin).onAttachedToActivity(binding);
        }
    }

    /** A configuration change recreates the activity: each plugin moves to a binding of the new one. */
    public void recreateActivity(Activity activity) {
        for (Map.Entry<ActivityAware, ActivityPluginBinding> entry : activityBindings.entrySet()) {
            entry.getKey().onDetachedFromActivityForConfigChanges();
            entry.setValue(new ActivityPluginBinding(activity));
            entry.getKey().onReattachedToActivityForConfigChanges(entry.getValue());
        }
    }

    public void detach(FlutterPlugin plugin) {
        if (plugin instanceof ActivityAware) {
            activityBindings.remove(plugin);
            ((ActivityAware) plugin).onDetachedFromActivity();
        }
        plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(context, this));
    }

    /** A call from Dart; the reply fills in when the plugin answers, which may be later. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            // The handler runs at once on the calling thread and gets the arguments object itself;
            // Flutter encodes calls with a message codec and delivers them on the platform thread.
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    public void deliverActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        for (ActivityPluginBinding binding : activityBindings.values()) {
            binding.dispatchActivityResult(requestCode, resultCode, data);
        }
    }

    /** What the plugins sent toward Dart, as "channel: method arguments". */
    public synchronized List<String> sentToDart() {
        return new ArrayList<>(toDart);
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public synchronized void send(String channel, MethodCall call) {
        // Calls toward Dart are only recorded as text; nothing delivers them or returns an answer,
        // unlike Flutter's invokeMethod, which can take a result callback.
        toDart.add(channel + ": " + call);
    }

    /** One answer to a call from Dart. */
    public static class Reply implements MethodChannel.Result {
        public String status;
        public Object value;

        @Override
        public void success(Object result) {
            status = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            status = "error";
            // errorDetails is dropped here; Flutter passes it on to Dart.
            value = errorCode + ": " + errorMessage;
        }

        @Override
        public void notImplemented() {
            status = "notImplemented";
        }

        @Override
        public String toString() {
            return status == null ? "(no answer yet)" : status + (value == null ? "" : " " + value);
        }
    }
}
