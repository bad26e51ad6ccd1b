// Stand-in for Flutter's embedding, which is not served. Here it plays the Dart side's end of the
// messenger: it keeps each channel's handler, lets the host deliver a call from the Dart side to
// it, and records in order every call that reached the Dart side.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    /** A call that reached the Dart side, and its channel. */
    public static final class Message {
        public final String channel;
        public final MethodCall call;

        Message(String channel, MethodCall call) {
            this.channel = channel;
            this.call = call;
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /**
     * Only in this stub: Flutter's executor keeps no record of the messages it sent.
     */
    public final List<Message> sent = Collections.synchronizedList(new ArrayList<>());

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call) {
        // Only records the call, and no Dart code ever runs it; Flutter's executor passes the
        // message on to the Dart VM.
        sent.add(new Message(channel, call));
    }

    /** Delivers a call from the Dart side; a channel without a handler answers not-implemented. */
    public void deliver(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) result.notImplemented();
        else handler.onMethodCall(call, result);
    }
}
