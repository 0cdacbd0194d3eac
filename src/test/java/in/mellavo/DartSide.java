package in.mellavo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import gameserver.GameServer;
import in.mellavo.common.s.FlutterBridge;
import in.mellavo.wordsearch.MainActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the Dart side of the app through the engine stand-in, and runs the server stand-in. */
public final class DartSide implements MethodChannel.Result {
    public static GameServer server;
    public static ActivityController<MainActivity> main;
    public boolean answered;
    public Object value;
    public String error;
    public boolean notImplemented;

    /** Starts the server stand-in once and points the app at it. */
    public static GameServer server() throws Exception {
        // Started once per JVM. The property is set before any request, so AppInitializer sends to
        // this server.
        if (server == null) {
            server = GameServer.start();
            // AppInitializer swaps its url's scheme and host for this value.
            System.setProperty("in.mellavo.server", server.url());
        }
        return server;
    }

    /** Launches MainActivity as Android would, and lets the engine delay pass. */
    public static MainActivity launch(Bundle extras) throws Exception {
        server();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (extras != null) intent.putExtras(extras);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Advances only the main looper's clock; no real time passes.
        idle(1500);
        return main.get();
    }

    /** Launches the app and answers dartChannelInitialized, as Dart does once it runs. */
    public static MainActivity start() throws Exception {
        MainActivity activity = launch(null);
        call("dartChannelInitialized", null);
        idle(10000);
        return activity;
    }

    public static DartSide call(String method, Map<String, Object> arguments) {
        DartSide result = new DartSide();
        // The handler is called directly on the test thread. The result fields are filled only if
        // it answers synchronously.
        FlutterBridge.engine.getDartExecutor().getMethodCallHandler("in.mellavo.flutter.method")
                .onMethodCall(new MethodCall(method, arguments), result);
        return result;
    }

    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Keys and values alternate. An odd count throws ArrayIndexOutOfBoundsException, and a
        // repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** What Dart received on the message channel, oldest first. */
    public static List<Object> received() {
        return FlutterBridge.engine.getDartExecutor().getReceived("in.mellavo.flutter.message");
    }

    public static boolean receivedContaining(String part) {
        return received().stream().anyMatch(m -> m.toString().contains(part));
    }

    /** Writes a file where the game's Flutter side keeps its files. */
    public static void writeGameFile(String name, String text) throws Exception {
        NotificationScheduler.setContext(RuntimeEnvironment.getApplication());
        File file = new File(NotificationScheduler.getFlutterFilePath(name));
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    public static void idle(long millis) {
        // Runs everything that falls due within this span of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds, for work that real threads finish. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 900 rounds of 50 ms real sleep, about 45 s. Each round also advances the looper by
        // 100 ms.
        for (int i = 0; i < 900 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(100);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not met in time");
    }

    /** Waits for the start of a wall-clock second, so that what follows falls in one second. */
    public static void startOfASecond() throws InterruptedException {
        // For example, at 345 ms into a second it sleeps 655 ms. Exactly on a boundary it sleeps a
        // full 1000 ms.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
    }

    @Override
    public void success(Object result) {
        // value alone cannot tell success(null) from no answer; answered can.
        answered = true;
        value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        // Only the code is kept; the message and details are dropped.
        error = errorCode;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
    }
}
