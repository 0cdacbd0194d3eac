/*
 * Static entry points that forward each call unchanged to a helper elsewhere in the app. Timing
 * comes from PsUtil, and event and save calls go to PspnBridge. Errors go to ErrorLogger,
 * notifications to PspnNotifier and messages to FlutterBridge. Purchase and feature checks go to
 * GameSpecificBridge and NotificationScheduler. It holds no state, so callers get exactly the
 * helper's behaviour and return value.
 */
package in.mellavo;

import in.mellavo.common.ErrorLogger;
import in.mellavo.common.PsUtil;
import in.mellavo.common.s.FlutterBridge;
import in.mellavo.pspn.PspnBridge;
import in.mellavo.pspn.PspnNotifier;

public class GameFacade {

  public static long getTimestamp() {
    return PsUtil.getSessionTime();
  }

  public static void logEvent(String androidBundleIds, String androidGameIds) {
    PspnBridge.logEvent(androidBundleIds, androidGameIds);
  }

  public static void logException(Exception e) {
    ErrorLogger.logException(e);
  }

  public static void showNotification(int dailyQuestUnlockTime, boolean shouldShowDailyQuestNotif, boolean isDailyQuestCompleted) {
    PspnNotifier.showNotification(dailyQuestUnlockTime, shouldShowDailyQuestNotif, isDailyQuestCompleted);
  }

  public static boolean isPurchaseValid(String id, String token) {
    return GameSpecificBridge.verifyPurchase(id,token);
  }

  public static void sendRequest(String data, boolean critical) {
    FlutterBridge.sendMessage(data, critical);
  }

  public static void isFeatureEnabled(final String featureName, final String extraInfo) {
    NotificationScheduler.isSupported(featureName, extraInfo);
  }

  public static void saveData(String allGamesData,String crossGameProgress){
    PspnBridge.saveData(allGamesData,crossGameProgress);

  }
  
}
