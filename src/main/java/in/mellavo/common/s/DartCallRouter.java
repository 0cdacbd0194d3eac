/*
 * Handles the Flutter method calls that FlutterBridge's own handler does not match, forwarding
 * quest notifications, app launches, module events and cross-game data to GameFacade, PsUtil and
 * GameSpecificBridge. It also answers getInstalledApps by checking each bundle id and returning
 * the matching game ids. The boolean result tells the caller whether the method name was
 * recognised, so unknown names can be reported as not implemented.
 */
package in.mellavo.common.s;

import in.mellavo.GameFacade;
import in.mellavo.GameSpecificBridge;
import in.mellavo.common.PsUtil;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

public class DartCallRouter {

    /**
     * Returns true only after replying to result; returning false leaves the reply to the caller.
     */
    public static boolean handleDartCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        switch (method) {
            case "updateQuestNotifs":
                Integer dailyQuestUnlockTime = call.argument("dailyQuestUnlockTime");
                Boolean shouldShowDailyQuestNotif = call.argument("shouldShowDailyQuestNotif");
                Boolean isDailyQuestCompleted = call.argument("isDailyQuestCompleted");
                GameFacade.showNotification(dailyQuestUnlockTime, shouldShowDailyQuestNotif, isDailyQuestCompleted);
                break;
            case "launchAnotherApp":
                String bundleId = call.argument("bundleId");
                PsUtil.launchApp(bundleId);
                break;
            case "onPspnModuleInteracted":
                String methodName = call.argument("method");
                String args = call.argument("args");
                GameSpecificBridge.sendEventWithData(methodName, args);
                break;
            case "shareDataBetweenGames":
                String serializedData = call.argument("allGamesData");
                String serializedGameData = call.argument("crossGameProgress");
                GameFacade.saveData(serializedData, serializedGameData);
                break;
            case "gettingSharedData":
                String bundleIds = call.argument("androidBundleIds");
                String gameIds = call.argument("androidGameIds");
                GameFacade.logEvent(bundleIds, gameIds);
                break;
            case "getInstalledApps":
                // The -1 limit keeps trailing empty entries, so position i in both arrays stays
                // paired, e.g. "a,b," gives three entries instead of two.
                String[] bundleIdsArr = ((String) call.argument("bundleIds")).split(",", -1);
                String[] gameIdsArr = ((String) call.argument("gameIds")).split(",", -1);

                List<String> installedPlayIds = new ArrayList<>();
                // Each installed bundle id at position i contributes the game id at the same
                // position, so gameIds must list at least as many entries as bundleIds.
                for (int i = 0; i < bundleIdsArr.length; i++) {
                    if (PsUtil.isAppInstalled(bundleIdsArr[i]))
                        installedPlayIds.add(gameIdsArr[i]);
                }
                result.success(installedPlayIds);
                return true;

            default:
                return false;
        }
        // The five forwarding cases reach this point through break and reply null.
        result.success(null);
        return true;
    }
}
