/*
 * Hosts the Flutter UI in a full-screen activity that reuses FlutterBridge's shared engine instead
 * of creating one. launch stores a single pending message in a static field and starts the
 * activity; once the engine is attached, configureFlutterEngine sends that message through
 * FlutterBridge and clears it. Lifecycle callbacks report onStart, onResume, onPause, onRestart
 * and onStop to Dart as psUtil route actions and trigger GameSpecificBridge session, sharing and
 * notification work.
 */
package in.mellavo.common.s;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import in.mellavo.GameSpecificBridge;
import in.mellavo.common.ErrorLogger;
import in.mellavo.common.PsUtil;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Class used to bind FlutterActivity with the native layer.
 */
public class FlutterHostActivity extends FlutterActivity {

    /**
     * True from onResume until onStop.
     */
    public static boolean resumed = false;
    /**
     * Shared by all instances; a second launch before configuration replaces the earlier message.
     */
    private static String pendingMessage;

    private static void prepareActivity(Activity activity) {
    }

    /**
     * Immersive sticky mode hides the status and navigation bars and lets a swipe show them
     * briefly; the layout flags keep content laid out as if the bars were hidden.
     */
    private void hideSystemUi() {
        int immersiveMode = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(immersiveMode);
    }

    public static void launch(Context context, String params) {
        // Stored before startActivity so the message is in place when the new activity configures
        // its engine.
        FlutterHostActivity.pendingMessage = params;
        Intent launchIntent = new Intent(context, FlutterHostActivity.class);
        context.startActivity(launchIntent);
        Log.i("FlutterBridge", "About to send to flutter - ");
    }

    // automatically fired.
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        Log.i("FlutterBridge", "About to send to flutter 1 - ");
        // An empty message is skipped, and a sent one is cleared so that a recreated activity does
        // not send it again. The message is sent non-critical to avoid launching the activity again.
        if(pendingMessage != null && !pendingMessage.isEmpty()) {
            FlutterBridge.sendMessage(pendingMessage, false);
            pendingMessage = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (FlutterBridge.isCriticalPending()) {
            prepareActivity(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("FlutterBridge", "About to send to flutter pause - ");
        // Route actions are sent without queueing, so they are dropped if Dart has not finished
        // its handshake.
        FlutterBridge.sendRouteAction("psUtil", "onPause");
        GameSpecificBridge.sendEventWithData("psUtilObj.flutterAppPause", "");
        GameSpecificBridge.shareDataBetweenGames();
        ErrorLogger.log("Flutter paused");
        // message dart layer - onAppPause
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        FlutterBridge.sendRouteAction("psUtil", "onRestart");

        // An expired session closes the activity; otherwise the session start is reset to 0.
        if (GameSpecificBridge.isSessionExpired()) {
            finish();
        } else {
            GameSpecificBridge.setSessionStart(0L);
        }
        // message dart layer - onAppRestart
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("FlutterBridge", "About to send to flutter resume - ");
        resumed = true;
        FlutterBridge.sendRouteAction("psUtil", "onResume");
        GameSpecificBridge.sendEventWithData("psUtilObj.flutterAppResume", "");
        // The error logger resume and the shared data request run only when PsUtil.isBackgrounded
        // returns true.
        if (PsUtil.isBackgrounded()) {
            ErrorLogger.onAppResumed();
            GameSpecificBridge.requestSharedData();
        }  // message dart layer - onAppResume
        ErrorLogger.log("Flutter resumed");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("FlutterBridge", "About to send to flutter start - ");
        FlutterBridge.sendRouteAction("psUtil", "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        resumed = false;
        FlutterBridge.sendRouteAction("psUtil", "onStop");
        // Notifications are set up each time the activity stops.
        GameSpecificBridge.setupNotifications();
        // message dart layer - onAppStop
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars are hidden again whenever the window regains focus, since immersive sticky mode can
        // show them after a swipe or dialog.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    @Override
    public FlutterEngine provideFlutterEngine(Context context) {
        Log.i("FlutterBridge", "About to send to flutter provideFlutterEngine - ");
        // Returning the shared engine means its channels and running Dart code are used here, so
        // FlutterBridge.initEngine has to have run first.
        return FlutterBridge.engine;
    }

}
