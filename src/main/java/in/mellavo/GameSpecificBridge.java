/*
 * Links the Flutter side with native Android code for this game. initialize passes one static
 * context to GameConfig, NotificationScheduler and other helpers, loads the saved config and
 * reports a first launch. Later calls such as resetDailyAlarm and handleDartCall rely on that
 * context. Dart method calls are dispatched by an action string to NotificationScheduler, and
 * notification clicks are tracked once the Flutter channels are up. Outgoing JSON messages go
 * through FlutterBridge, while session timing is kept in MainActivity and read back here to judge
 * expiry.
 */
package in.mellavo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import in.mellavo.common.AppInitializer;
import in.mellavo.common.ErrorLogger;
import in.mellavo.common.PsUtil;
import in.mellavo.common.Tracking;
import in.mellavo.common.s.FlutterBridge;
import in.mellavo.pspn.PspnBridge;
import in.mellavo.wordsearch.MainActivity;

import io.flutter.plugin.common.MethodCall;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GameSpecificBridge {

  /**
   * Shared by the static methods here; set by initialize or setContext and null until then.
   */
  private static Context context;

  /**
   * The context is passed on first because setupDailyAlarm returns without scheduling when the
   * scheduler has none.
   */
  public static void resetDailyAlarm(){
    NotificationScheduler.setContext(context);
    NotificationScheduler.setupDailyAlarm();
  }

  /**
   * Expired means a session start has been recorded and more than 300 seconds have passed since.
   * With start 1000, now 1301 gives 301 and so true, and now 1300 gives false. A start of 0 counts
   * as no session and gives false.
   */
  public static boolean isSessionExpired() {
    long timeNow = PsUtil.getTimeSeconds();
    long sessionStart = getSessionStart();
    long delta = timeNow - sessionStart;
    if (sessionStart != 0 && delta > 300) {
      return true;
    }
    else {
      return false;
    }
  }

  public static void updatePrivacyData(String data){
    NotificationScheduler.isSupported("gameSpecificObj.updateUserPrivacyDataFromDart" , data);
  }

  public static boolean checkFeatureAvailable(Context context) {
    return false;
  }

  public static String getStringValue(String key) {
    return null;
  }


  public static long getSessionStart() {

    return MainActivity.getSessionStart();
  }

  public static String getApiVersion() {
    return "2";
  }

  public static boolean isEnabled() {
    return true;
  }

  public static Map<String, Object> createEmptyMap() {
    return new HashMap<String, Object>();
  }

  /**
   * Reads the action from argument "a" and returns "true" for each known action and null for any
   * other. A missing "a" makes the switch on a null String throw NullPointerException.
   */
  public static String handleDartCall(MethodCall methodCall) {
    String answer = null;
    String action = methodCall.argument("a");
    Log.i("wordsearch", "flutter GameSpecific handle Dart Call - action:" + action);

    switch (action) {

      case "setupDailyAlarm":
        NotificationScheduler.setupDailyAlarm();
        answer = "true";
        break;

      // Answers "true" once the request is started; the verification outcome reaches Flutter later
      // through NotificationScheduler.a().
      case "adjustPurchaseVerification":
        {
          String sku = (String) methodCall.argument("sku");
          String token = (String) methodCall.argument("purchaseToken");
          String developerPayload = (String) methodCall.argument("developerPayload");
          NotificationScheduler.requestPurchaseVerification(sku,token,developerPayload);
        }
        answer = "true";
        break;
      // Schedules the one-off alarm in slot 5, five seconds from now.
      case "sendTestNotif":
        NotificationScheduler.sendTestNotification();
        answer = "true";
        break;
    }

    return answer;
  }

  public static boolean verifyPurchase(String productId, String purchaseToken) {
    return true;
  }


  public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
      return false;
  }

  public static void onAppCreate(Context context) {
  }

  public static void onCreate() {
  }

  public static void onStart() {
  }

  public static void onResume() {
  }

  public static void onPause() {
  }

  public static void onStop() {
  }

  public static void onRestart(Context context) {
  }

  public static void onDestroy() {
  }

  // the text of a file that the game's Flutter side keeps, "" when there is none or no context yet
  public static String fetchRemoteString(String fileName) {
    try {
      return NotificationScheduler.readStream(new FileInputStream(NotificationScheduler.getFlutterFilePath(fileName)));
    } catch (Exception e) {
      return "";
    }
  }

  // tracks clicks on local notifications
  public static void handleLaunchIntent(Intent intent) {
    // The intent must not be null. Intents without extras, or whose "from" extra is anything but
    // "local", are ignored.
    Bundle intentExtras = intent.getExtras();
    if (intentExtras != null) {
      String from = intentExtras.getString("from");
      if (from != null && from.equals("local")) {
        trackNotificationClick(intentExtras);
      }
    }
  }

  public static void trackNotificationClick(Bundle intentExtras) {
    // Extras are read once up front, so the timer callbacks use the values of this launch.
    final String from = intentExtras.getString("from");
    final String day = intentExtras.getString("day");
    final String notifName = intentExtras.getString("notifName");
    final String notifSlot = intentExtras.getString("notifSlot");
    final String textOrImage = intentExtras.getString("textOrImage");

    // wait up to 20s for the channels to be ready. check every 2 seconds
    new CountDownTimer(20000,2000) {
      // Set right after the send and, together with cancel(), keeps one click from being tracked
      // twice.
      boolean clicked = false;

      // Sends only once the channels report ready. If they never do within the 20 seconds,
      // including the final check in onFinish, the click is not tracked.
      private void trackIfReady() {
        if (clicked == false) {
          if (FlutterBridge.isChannelsReady()) {
            Log.i("wordsearch", "notif: Tracking notif click:" + notifName);
            Tracking.sendTracking(from, "click", day, notifName, notifSlot,
                    textOrImage, "", "1", "");
            clicked = true;
            cancel();
          }
        }
      }

      @Override
      public void onFinish() {
        trackIfReady();
      }

      @Override
      public void onTick(long millisUntilFinished) {
        trackIfReady();
      }
    }.start();

  }

  public static void shareDataBetweenGames() {
    // The puts use fixed values; if one failed anyway, the partly built message is still sent.
    JSONObject messageObj = new JSONObject();
    try {
      messageObj.put("route", "pspn");
      messageObj.put("controller", "quests");
      messageObj.put("action", "shareDataBetweenGames");
    }
    catch (Exception e) {
    }
    FlutterBridge.sendMessage(messageObj.toString(), false);
  }

  public static void requestSharedData() {
    AlarmReceiver.setAppBackground(false);
    JSONObject messageObj = new JSONObject();
    try {
      messageObj.put("route", "pspn");
      messageObj.put("controller", "quests");
      messageObj.put("action", "gettingSharedData");
    }
    catch (Exception e) {
    }
    FlutterBridge.sendMessage(messageObj.toString(), false);
  }

  public static void setupNotifications() {
    // Records now as the session start that isSessionExpired measures against, then marks the app
    // as in the background.
    setSessionStart(PsUtil.getTimeSeconds());
    AlarmReceiver.setAppBackground(true);
  }

  public static boolean isNetworkReady() {
    return FlutterBridge.isChannelsReady();
  }

  /**
   * Reads keys "s", "c", "a" and "d". If any is missing or of the wrong type, the JSONException
   * goes to ErrorLogger. Replies whose controller is not "track" are logged as unknown.
   */
  public static void handleServerResponse(String jsonStr) {
    try {
      Log.i("wordsearch", "Got response:" + jsonStr);
      JSONObject response = new JSONObject(jsonStr);
      boolean success = response.getBoolean("s");
      String controller = response.getString("c");
      String action = response.getString("a");
      JSONObject data = response.getJSONObject("d");
      if (controller.equals("track")) {

      }
      else {
        Log.i("wordsearch", "Unknown controller received from server:" + jsonStr);
      }
    }
    catch (Exception e) {
      ErrorLogger.logException(e);
    }

  }




  // schedules a relaunch of the app shortly and exits the process
  public static void restartApp(final Context context) {
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the launch intent. The
    // alarm goes 100 ms ahead on the RTC clock, and System.exit(2) then ends the process, so no
    // code after it runs.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
            context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
            PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    mgr.set(AlarmManager.RTC, PsUtil.getTimeMillis() + 100, pendingIntent);
    System.exit(2);
  }


  /**
   * Returns true on every call, whatever becomes of the message.
   */
  public static boolean sendEvent(String eventName) {
      FlutterBridge.sendOrQueue(eventName, false, true);
      return true;
  }

  public static boolean sendEventWithData(String eventName, String json) {
      FlutterBridge.sendOrQueue(json, false, true);
      return true;
  }

  public static void initialize(MainActivity mainActivity){

    // Order matters: every helper gets the context before GameConfig.getInstance, whose file read
    // needs NotificationScheduler's context. getInstance also runs before sendFirstLaunchEvent,
    // because the first-launch flag is only set while loading.
    setContext(mainActivity);

    PspnBridge.initialize(mainActivity);

    AppInitializer.setContext(mainActivity);

    GameConfig.setContext(mainActivity);

    NotificationScheduler.setContext(context);

    AlarmReceiver.setAppLive(true);


    try {
      // A failure is only logged, and startup continues.
      GameConfig.getInstance();
    } catch (Exception e) {
      Log.d("wordsearch", "game: exception while getting: " + e.getMessage());

    }

    NotificationScheduler.initializeApp();

    GameConfig.sendFirstLaunchEvent(mainActivity);

  }

  public static void setSessionStart(long timeSec) {
    // Stored in MainActivity, whose getSessionStart reads it back.
    MainActivity.setSessionStart(timeSec);
  }

  public static void setContext(Context context) {
    GameSpecificBridge.context = context;
  }

}
