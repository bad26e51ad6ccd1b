// Stand-in for Flutter's embedding, which is not served: the messenger between the host and the
// Dart side, in process and without a byte codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Keeps the handler of the Dart side's calls on the channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from the host side to the Dart side. */
    void send(String channel, MethodCall call);
}
