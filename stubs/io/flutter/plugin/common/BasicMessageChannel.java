// Stand-in for Flutter's BasicMessageChannel: each message sent is handed to the DartExecutor
// stand-in, which keeps it as received by Dart.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

public class BasicMessageChannel<T> {
    private final DartExecutor messenger;
    private final String name;

    public BasicMessageChannel(DartExecutor messenger, String name, StringCodec codec) {
        this.messenger = messenger;
        this.name = name;
    }

    public void send(T message) {
        // The message is kept as given, unlike Flutter, which encodes it with the codec.
        messenger.send(name, message);
    }
}
