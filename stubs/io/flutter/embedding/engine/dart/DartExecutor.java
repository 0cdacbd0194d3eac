// Stand-in for the Flutter engine's DartExecutor. It stands where Dart would: it keeps the handler
// that each MethodChannel sets and every message that each BasicMessageChannel sends, by channel
// name, so that a run can call the handler as Dart would and read what Dart received.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<Object>> received = new HashMap<>();

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        Log.i("DartExecutor", "no Dart VM here: entrypoint " + entrypoint.name + " not run");
    }

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public MethodChannel.MethodCallHandler getMethodCallHandler(String channel) {
        return handlers.get(channel);
    }

    public synchronized void send(String channel, Object message) {
        getReceived(channel).add(message);
    }

    // what Dart received on the channel, oldest first
    public synchronized List<Object> getReceived(String channel) {
        return received.computeIfAbsent(channel, k -> new ArrayList<>());
    }

    public static class DartEntrypoint {
        final String name;

        private DartEntrypoint(String name) {
            this.name = name;
        }

        /**
         * Holds only the function name; Flutter's also carries the app bundle path.
         */
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }
}
