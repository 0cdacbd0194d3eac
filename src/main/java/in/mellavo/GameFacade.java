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

  public static void logEvent(String jsonStr, String traceId) {
    PspnBridge.logEvent(jsonStr, traceId);
  }

  public static void logException(Exception e) {
    ErrorLogger.logException(e);
  }

  public static void showNotification(int startSeconds, boolean sound, boolean vibrate) {
    PspnNotifier.showNotification(startSeconds, sound, vibrate);
  }

  public static boolean isPurchaseValid(String id, String token) {
    return GameSpecificBridge.verifyPurchase(id,token);
  }

  public static void sendRequest(String data, boolean throwClaimCriticalError) {
    FlutterBridge.sendMessage(data, throwClaimCriticalError);
  }

  public static void isFeatureEnabled(final String featureName, final String extraInfo) {
    NotificationScheduler.isSupported(featureName, extraInfo);
  }

  public static void saveData(String id,String data){
    PspnBridge.saveData(id,data);

  }
  
}
