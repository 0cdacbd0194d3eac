/*
 * Wires the app's Android lifecycle to shared helpers. onCreate sets up PsUtil and
 * GameSpecificBridge with this activity, hands them the launch intent and starts the install
 * referrer lookup. Each later callback calls super and then forwards to the matching PsUtil
 * method. It also holds the session start time for the process.
 */
package in.mellavo.wordsearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import in.mellavo.GameSpecificBridge;
import in.mellavo.NotificationScheduler;
import in.mellavo.common.InstallReferrerHandler;
import in.mellavo.common.PsUtil;

/**
 * The launcher activity. It has no layout of its own: the game's screen is FlutterHostActivity,
 * which Dart opens with initializeCustomView.
 */
public class MainActivity extends Activity {
    /**
     * Held in seconds, as the setter's parameter says. It is static, so it outlives this activity
     * instance, and it is 0 until set.
     */
    private static long sessionStart;

    public static long getSessionStart() {
        return sessionStart;
    }

    public static void setSessionStart(long timeSec) {
        sessionStart = timeSec;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PsUtil.init(this);
        GameSpecificBridge.initialize(this);
        PsUtil.onCreate(savedInstanceState);
        GameSpecificBridge.handleLaunchIntent(getIntent());
        new InstallReferrerHandler().fetchInstallReferrer(this);
        NotificationScheduler.logExitReasons();
    }

    @Override
    protected void onStart() {
        super.onStart();
        PsUtil.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PsUtil.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PsUtil.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PsUtil.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PsUtil.onRestart(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PsUtil.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PsUtil.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent, which then gets the same
        // handling as the launch intent in onCreate.
        setIntent(intent);
        GameSpecificBridge.handleLaunchIntent(intent);
    }
}
