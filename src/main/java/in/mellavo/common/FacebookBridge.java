package in.mellavo.common;

import android.app.Activity;
import android.util.Log;

import com.facebook.CallbackManager;

import io.flutter.plugin.common.MethodCall;

/**
 * The Facebook hook: holds the SDK's callback manager once the engine has started.
 */
public class FacebookBridge {
    private static Activity activity;
    private static CallbackManager callbackManager;

    public static void setActivity(Activity newActivity) {
        activity = newActivity;
    }

    /**
     * Until this runs, getCallbackManager returns null.
     */
    public static void initialize() {
        callbackManager = CallbackManager.Factory.create();
    }

    public static CallbackManager getCallbackManager() {
        return callbackManager;
    }

    /**
     * Without the Facebook service no Facebook session exists here, so every call answers false.
     */
    public static boolean handleDartCall(MethodCall call) {
        // The action is only logged. Nothing reaches the SDK, and the answer is always false.
        Log.i("wordsearch", "facebook: action " + call.argument("a"));
        return false;
    }
}
