/*
 * Connects native Android code to the Dart side of a shared FlutterEngine through one method
 * channel and one string message channel. initEngine creates the engine and registers the
 * channels; the bridge only counts as ready after Dart calls dartChannelInitialized, which queues
 * a config message and then drains queued messages on a timer. Ordinary messages go out on the
 * message channel from the UI thread, while critical ones instead launch FlutterHostActivity,
 * which delivers them once its engine is configured. Incoming method calls are routed by name to
 * native helpers, with unmatched names passed to DartCallRouter.
 */
package in.mellavo.common.s;

import android.app.Activity;
import android.os.CountDownTimer;
import android.util.Log;

import in.mellavo.GameSpecificBridge;
import in.mellavo.common.AdManager;
import in.mellavo.common.ErrorLogger;
import in.mellavo.common.FacebookBridge;
import in.mellavo.common.FlutterCallbackBridge;
import in.mellavo.common.MiniGamesBridge;
import in.mellavo.common.PsUtil;
import in.mellavo.common.Tracking;
import in.mellavo.common.User;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StringCodec;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Use this class to interact with flutter from native android code
 */
public class FlutterBridge {

    /**
     * Activity used to launch FlutterHostActivity and to post sends onto the UI thread; set by
     * initEngine.
     */
    public static Activity activity;
    /**
     * Single engine shared with FlutterHostActivity through provideFlutterEngine, so messages on
     * these channels reach the Dart code that activity shows.
     */
    public static FlutterEngine engine;
    private static MethodChannel methodChannel;
    private static BasicMessageChannel<String> messageChannel;

    /**
     * Becomes true only in sendConfig, after Dart reports its channel initialized; until then
     * sendMessage drops messages and sendOrQueue may queue them.
     */
    private static Boolean channelsReady = false;
    /**
     * Created lazily by enqueue; holds critical and non-critical messages alike, and entries are
     * removed as the drain timer sends them.
     */
    private static ArrayList<CriticalMessage> criticalQueue = null;
    /**
     * Read by FlutterHostActivity.onCreate; cleared whenever a critical message is sent or offered
     * for queueing while resetOnCritical is set.
     */
    private static boolean criticalPending = false;

    private static boolean resetOnCritical = true;

    /**
     * Appends the message, or inserts it at index 0 when pushFront is set so it goes out before
     * everything already queued; sendConfig uses this for the config message.
     */
    private static void enqueue(String params, boolean critical, boolean pushFront) {
        CriticalMessage msg = new CriticalMessage(params, critical);
        if (criticalQueue == null) {
            criticalQueue = new ArrayList<CriticalMessage>();
        }
        if (pushFront) {
            criticalQueue.add(0, msg);
        } else {
            criticalQueue.add(msg);
        }
    }


    /**
     * Exposes criticalPending to FlutterHostActivity, which checks it in onCreate.
     */
    public static boolean isCriticalPending() {
        return criticalPending;
    }

    /**
     * Registers both channels on the engine's DartExecutor and installs the handler for calls from
     * Dart; returns false without registering anything when initEngine has not created the engine
     * yet.
     */
    private static Boolean initChannels() {
        /**
         * Create channels to communicate with the flutter layer
         * 1. methodChannel - handles method calls coming from flutter
         * 2. messageChannel - carries string messages to flutter
         */
        if (engine == null) {
            Log.e("FlutterBridge", "Channels being initialized before FlutterEngine, ensure FlutterBridge.initEngine is called first");
            return false;
        }
        Log.i("FlutterBridge", "Attempting to initialize flutter channels");
        // Once the Dart handshake has completed, a repeat call returns without replacing the
        // existing channels.
        if (channelsReady) {
            return true;
        }
        DartExecutor dartExecutor = engine.getDartExecutor();


        // Channel names must match those used on the Dart side; the message channel carries plain
        // strings via StringCodec.
        methodChannel = new MethodChannel(dartExecutor, "in.mellavo.flutter.method");
        messageChannel = new BasicMessageChannel<>(dartExecutor, "in.mellavo.flutter.message", StringCodec.INSTANCE);
        // Calls are matched on method name; names not listed here go to DartCallRouter, and
        // notImplemented is sent only if it also declines them.
        methodChannel.setMethodCallHandler(
                (call, result) -> {
                    Boolean s;
                    String reply;
                    String method = call.method;
                    Log.i("FlutterBridge", "On method call triggered:" + method);
                    switch (method) {
                        // The User update cases reply 1 on success and turn any exception into an
                        // error reply carrying its message.
                        case "updateAgeRange":
                            String min = call.argument("cmin");
                            String max = call.argument("cmax");
                            try {
                                User.getInstance().updateAgeRange(min, max);
                                result.success(1);
                            } catch (Exception e) {
                                result.error("Exception", e.getMessage(), null);
                            }
                            break;
                        // Game-specific calls get back the string GameSpecificBridge returns.
                        case "gameSpecific":
                            reply = GameSpecificBridge.handleDartCall(call);
                            Log.i("FlutterBridge", "Handling dart call for gameSpecific:" + reply);
                            result.success(reply);
                            break;
                        case "updateNameEmail":
                            String name = call.argument("name");
                            String email = call.argument("email");
                            try {
                                User.getInstance().updateNameEmail(name, email);
                                result.success(1);
                            } catch (Exception e) {
                                result.error("Exception", e.getMessage(), null);
                            }
                            break;
                        // These five mini game names share one handler, which receives the whole
                        // call and returns the Boolean sent back.
                        case "PSContent":
                        case "LetterHunt":
                        case "LetterRush":
                        case "WordSearch":
                        case "Boggle":
                            s = MiniGamesBridge.handleMethodCall(call);
                            result.success(s);
                            break;

                        // Opens the host activity with an empty message, which
                        // configureFlutterEngine skips, so nothing is sent to Dart on that launch.
                        case "initializeCustomView":
                            FlutterHostActivity.launch(FlutterBridge.activity, "");
                            result.success(null);
                            break;

                        // The raw call arguments are passed on in their string form.
                        case "data_privacy":
                            try {
                                FlutterCallbackBridge.forwardToNative(call.arguments.toString());
                                result.success(1);
                            } catch (Exception e) {
                                result.error("Exception", e.getMessage(), null);
                            }
                            break;
                        case "psutil":
                            reply = PsUtil.handleDartCall(call);
                            Log.i("FlutterBridge", "Handling dart call for psutil:" + reply);
                            result.success(reply);
                            break;
                        case "showNativeToast":
                            String msg = call.argument("msg");
                            PsUtil.showMessage(msg);
                            result.success(null);
                            break;
                        case "experiment":
                            String experimentName = call.argument("name");
                            reply = AdManager.getExperimentVariant(experimentName);
                            Log.i("FlutterBridge", "Handling dart call for experiment variant:" + reply);
                            result.success(reply);
                            break;
                        // PsUtil signals an unavailable level with -1, which becomes an
                        // UNAVAILABLE error reply.
                        case "getBatteryLevel":
                            int level = PsUtil.getBatteryLevel();
                            if (level != -1) {
                                result.success(level);
                            } else {
                                result.error("UNAVAILABLE", "Battery level not available.", null);
                            }
                            break;
                        // Always replies false without calling any native code.
                        case "mopub":
                            s = false;
                            Log.i("FlutterBridge", "Handling dart call for mopub:" + s);
                            result.success(s);
                            break;
                        // Dart's signal that its side of the channels is listening; sendConfig
                        // marks the bridge ready and starts draining queued messages.
                        case "dartChannelInitialized":
                            sendConfig();
                            break;
                        case "facebook":
                            s = FacebookBridge.handleDartCall(call);
                            Log.i("FlutterBridge", "Handling dart call for facebook:" + s);
                            result.success(s);
                            break;
                        // Dart sends the message as e and the stack trace as s; the raw trace goes
                        // to ErrorLogger.log and a Java exception is rebuilt from both for
                        // logException.
                        case "logFlutterException":
                            String eMessage = call.argument("e");
                            String stacktrace = call.argument("s");
                            ErrorLogger.log(stacktrace);
                            Exception fe = new Exception(eMessage);

                            try {
                                if (stacktrace.length() > 0) {
                                    // Turns the first Dart frame into class, method, file and
                                    // line: "#0      Foo.bar (package:app/foo.dart:12:5)" loses #0
                                    // and spaces, then splits on runs of parentheses and colons
                                    // into Foo.bar, package, app/foo.dart, 12, 5.
                                    String[] firstLine = stacktrace.split("\n")[0].replace("#0", "").replace(" ", "").split("[\\(\\)\\:]+");
                                    if (firstLine.length >= 4) {
                                        String[] methodClass = firstLine[0].split("\\.");
                                        StackTraceElement[] elms = new StackTraceElement[1];
                                        if (methodClass.length >= 2) {
                                            elms[0] = new StackTraceElement(methodClass[0], methodClass[1], firstLine[2], Integer.parseInt(firstLine[3]));
                                            fe.setStackTrace(elms);
                                        }
                                    }
                                }
                            }catch (Exception see) {
                                // do nothing
                            }
                            // Any parse failure, such as a non-numeric line field, leaves the
                            // exception with its own stack trace, and it is logged either way.
                            ErrorLogger.logException(fe);
                            result.success(1);
                            break;

                        // Missing s and app become empty strings and a missing or empty co becomes
                        // "1" before the values reach Tracking.sendTracking.
                        case "sendTrackingFlutter":
                            String k = call.argument("k");
                            String p = call.argument("p");
                            String c = call.argument("c");
                            String o = call.argument("o");
                            String f = call.argument("f");
                            String g = call.argument("g");
                            String sn = call.argument("s");
                            String co = call.argument("co");
                            String app = call.argument("app");
                            try {
                                Tracking.sendTracking(k, p, c, o, f, g, (sn == null) ? "" : sn,
                                        (co == null || co.equals("")) ? "1" : co, (app == null) ? "" : app);
                                result.success(1);
                            } catch (Exception e) {
                                result.error("Exception", e.getMessage(), null);
                            }
                            break;
                        case "acceptPrivacyPolicy":
                            try {
                                User u = User.getInstance();
                                u.acceptPrivacyPolicy();
                                result.success(1);
                            } catch (Exception e) {
                                result.error("Exception", e.getMessage(), null);
                            }
                            break;
                        case "updateChosenCountry":
                            String cc = call.argument("cc");
                            try {
                                User.getInstance().updateChosenCountry(cc);
                                result.success(1);
                            } catch (Exception e) {
                                result.error("Exception", e.getMessage(), null);
                            }
                            break;


                        // DartCallRouter replies itself when it recognises the name, so result is
                        // answered only once.
                        default:
                            if (!DartCallRouter.handleDartCall(call, result)) {
                                result.notImplemented();
                            }
                            break;
                    }
                }
        );
        return true;
    }

    public static boolean isChannelsReady() {
        return channelsReady;
    }

    /**
     * Sends queued messages one per 200 ms tick, skipping the first tick, which fires as the timer
     * starts; the timer runs for the queue size plus five seconds, e.g. 3 messages give an 8000 ms
     * window and go out at about 200, 400 and 600 ms.
     */
    private static void drainCriticalQueue() {
        if (criticalQueue != null && criticalQueue.size() > 0) {

            long sendFor = (criticalQueue.size() + 5) * 1000;
            // The iterator is shared with the timer callbacks, and iterator.remove deletes each
            // sent entry so a later drain does not resend it.
            Iterator<CriticalMessage> iterator = criticalQueue.iterator();
            new CountDownTimer(sendFor, 200) {
                private boolean started;

                private void processNext() {
                    if (iterator.hasNext()) {
                        CriticalMessage msg = iterator.next();
                        Log.i("FlutterBridge", "Processing Critical Queue params=" + msg.params);
                        // sendMessage is re-entered with the stored flag, so a queued critical
                        // message launches FlutterHostActivity at this point.
                        sendMessage(msg.params, msg.critical);
                        iterator.remove();
                    }
                }

                // Sends one more entry if any remain when the window ends; anything left after
                // that stays queued.
                @Override
                public void onFinish() {
                    processNext();
                }

                @Override
                public void onTick(long timeLeft) {
                    if (started) {
                        processNext();
                    } else {
                        // do nothing with the first tick
                        started = true;
                    }
                }
            }.start();

        }
    }

    /**
     * Messages are dropped, not queued, while the channels are not ready; sendOrQueue is the
     * variant that keeps them.
     */
    public static void sendMessage(String params, boolean critical) {
            /*
              Send a message to flutter; critical messages open the flutter activity
             */
        if (resetOnCritical && critical) {
            criticalPending = false;
        }
        if (!channelsReady) {
            Log.i("FlutterBridge", "Channels not yet initialized. Message not sent. Message=" + params);
            return;
        }
        if (critical) {
            // Critical params are handed to FlutterHostActivity, which later passes them back
            // through this method with critical false.
            FlutterHostActivity.launch(FlutterBridge.activity, params);
        } else {
            // The send is posted to the UI thread so callers on other threads can use this method.
            activity.runOnUiThread(() -> {
                messageChannel.send(params);

            });
        }
    }

    /**
     * With queueIfNotReady false, or once ready, this behaves like sendMessage; otherwise the
     * message is appended to the queue that sendConfig drains.
     */
    public static void sendOrQueue(String params, boolean critical, boolean queueIfNotReady) {
        if (resetOnCritical && critical) {
            criticalPending = false;
        }
        if (!queueIfNotReady || channelsReady) {
            sendMessage(params, critical);
        } else {
            enqueue(params, critical, false);
        }
    }

    /**
     * Builds route, action and appActive into JSON and sends it at once, so it is lost before the
     * handshake; a JSON error leaves only the fields added so far.
     */
    public static void sendRouteAction(String route, String action) {
        JSONObject json = new JSONObject();
        try {
            json.put("route", route);
            json.put("action", action);
            json.put("appActive", PsUtil.isActive());
        } catch (Exception e){

        }
        sendMessage(json.toString(), false);
    }

    /**
     * Same payload as sendRouteAction, but held in the queue until Dart is ready.
     */
    public static void queueRouteAction(String route, String action) {
        JSONObject json = new JSONObject();
        try {
            json.put("route", route);
            json.put("action", action);
            json.put("appActive", PsUtil.isActive());
        } catch (Exception e){

        }
        sendOrQueue(json.toString(), false, true);
    }

    /**
     * Must run before any send: it stores the activity, creates the engine and starts the default
     * Dart entrypoint on the first call only, then registers the channels; later calls only
     * replace the stored activity and retry channel setup.
     */
    public static void initEngine(Activity activity) {
        Log.i("FlutterBridge", "flutter - engine is initialized from Java");
        FlutterBridge.activity = activity;
        if (engine == null) {
            engine = new FlutterEngine(activity);
            engine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        }
        initChannels();
    }

    private static void sendConfig() {
        // The ready flag is set before draining so the queued sends pass the check in sendMessage.
        channelsReady = true;
        // When GameSpecificBridge is not enabled, a config message with user ids is pushed to the
        // front of the queue so Dart receives it before earlier queued messages; user values are
        // string-concatenated, so a null becomes "null".
        if (!GameSpecificBridge.isEnabled()) {
            JSONObject message = new JSONObject();
            try {
                User user = User.getInstance();
                message.put("route", "config");
                message.put("g", "22");
                message.put("c", "" + 0);
                message.put("pi", "" + user.getRefId());
                message.put("email", "" + user.getEmail());
                message.put("createdAt", "" + user.getCreated());
                message.put("tr", "" + user.getTrackingRefId());
                message.put("gi", "" + user.getGi());
            } catch (Exception e) {

            }
            enqueue(message.toString(), false, true);
        }
        drainCriticalQueue();
    }

    /**
     * Queue entry pairing the message string with the flag passed to sendMessage when it is
     * drained.
     */
    public static class CriticalMessage {
        public String params;
        public boolean critical;
        CriticalMessage(String params, boolean critical) {
            this.params = params;
            this.critical = critical;
        }

    }
}
