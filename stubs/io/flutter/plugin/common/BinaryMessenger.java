// Stand-in for the Flutter engine's messenger: it passes method calls between Dart and plugins.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Routes calls from Dart on channel to handler; null removes the handler. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from the platform side toward Dart. */
    void send(String channel, MethodCall call);
}
