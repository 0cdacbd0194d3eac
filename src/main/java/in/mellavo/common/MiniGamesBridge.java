/*
 * Routes Flutter method calls from mini games to the native side. handleMethodCall takes the
 * action name from argument "a", copies any of nine known optional arguments into a JSON object,
 * then dispatches on the action. Most actions pass an event name prefixed "psMiniGamesObj." and a
 * string payload to NotificationScheduler.isSupported, while two send events through
 * GameSpecificBridge.sendEventWithData. The JSON object is built for every call but used only by
 * closeGame, handleMiniGamesData, assetsDownloaded and objectRevealed.
 */
package in.mellavo.common;

import android.util.Log;

import in.mellavo.GameSpecificBridge;

import in.mellavo.NotificationScheduler;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONObject;

public class MiniGamesBridge {

    /**
     * Returns true for every action string, known or not; an unknown action does nothing, and a
     * missing "a" argument makes the switch on a null string throw a NullPointerException.
     */
    public static boolean handleMethodCall(MethodCall methodCall) {
        String action = methodCall.argument("a");
        JSONObject miniGameData = new JSONObject();
        // Only arguments that are present are copied, so the JSON holds just the fields this call
        // sent; an exception while copying is ignored and keeps whatever fields were added before
        // it.
        try {
            if (methodCall.hasArgument("eventType")) {
                miniGameData.put("eventType", methodCall.argument("eventType"));
            }
            if (methodCall.hasArgument("ticketsLeft")) {
                miniGameData.put("ticketsLeft", methodCall.argument("ticketsLeft"));
            }
            if (methodCall.hasArgument("score")) {
                miniGameData.put("score", methodCall.argument("score"));
            }
            if (methodCall.hasArgument("wordsSolved")) {
                miniGameData.put("wordsSolved", methodCall.argument("wordsSolved"));
            }
            if (methodCall.hasArgument("longestWordFound")) {
                miniGameData.put("longestWordFound", methodCall.argument("longestWordFound"));
            }
            if (methodCall.hasArgument("invalidWordsCount")) {
                miniGameData.put("invalidWordsCount", methodCall.argument("invalidWordsCount"));
            }
            if (methodCall.hasArgument("objectIndex")) {
                miniGameData.put("objectIndex", methodCall.argument("objectIndex"));
            }
            if (methodCall.hasArgument("objectsRevealedInSceneCount")) {
                miniGameData.put("objectsRevealedInSceneCount", methodCall.argument("objectsRevealedInSceneCount"));
            }
            if (methodCall.hasArgument("objectsRevealedInStageCount")) {
                miniGameData.put("objectsRevealedInStageCount", methodCall.argument("objectsRevealedInStageCount"));
            }

        } catch (Exception e) {

        }
        switch (action) {
            case "initComplete":
                miniGameInitComplete(methodCall.argument("gameName"));
                break;
            case "respHandler":

                respHandler(methodCall.argument("resp"));
                break;
            case "updatePSContentCheckAndDownloadStatus":
                updatePSContentCheckAndDownloadStatus();
                break;
            case "onPlayAnotherAction":
                onPlayAnotherAction();
                break;
            case "playInterstitial":
                playInterstitial();
                break;
            case "startRewardedVideo":
                startRewardedVideo(methodCall.argument("rewardParams"));
                break;
            case "closeGame":
                closeGame(miniGameData);
                break;
            case "handleMiniGamesData":
                handleMiniGamesData(miniGameData);
                break;
            case "assetsDownloaded":
                // These two events forward the collected fields as a JSON string, such as
                // {"objectIndex":3}, and bypass NotificationScheduler.
                GameSpecificBridge.sendEventWithData("psMiniGamesObj.letterHuntAssetsDownloaded", miniGameData.toString());
                break;
            case "objectRevealed":
                GameSpecificBridge.sendEventWithData("psMiniGamesObj.letterHuntObjectRevealed", miniGameData.toString());
                break;
        }
        return true;
    }

    public static void miniGameInitComplete(String gameName) {
        NotificationScheduler.isSupported("psMiniGamesObj.miniGameInitComplete", gameName);
    }

    public static void respHandler(String miniGameData) {
        // Doubles each backslash, so a response holding a\b is forwarded as a\\b; a null response
        // throws here, outside the try below.
        String escapedData = miniGameData.replace("\\", "\\\\");
        Log.d("wordsearch", "PSMiniGames -> control reached on Native side and calling respHandler " + escapedData);
        try {
            // A failure in the forwarding call is only logged, so handleMethodCall still returns
            // true.
            NotificationScheduler.isSupported("psMiniGamesObj.respHandler", escapedData);
        } catch (Exception e) {
            Log.d("wordsearch", "PSMiniGames -> control reached on Native side and calling respHandler catch " + e.toString());
        }
    }

    public static void updatePSContentCheckAndDownloadStatus() {
        // Events without data pass an empty string as the payload.
        NotificationScheduler.isSupported("psMiniGamesObj.updatePSContentCheckAndDownloadStatus", "");
    }

    public static void onPlayAnotherAction() {
        NotificationScheduler.isSupported("psMiniGamesObj.onPlayAnotherAction", "");
    }

    public static void playInterstitial() {
        NotificationScheduler.isSupported("psMiniGamesObj.playInterstitial", "");
    }

    public static void startRewardedVideo(String rewardParams) {
        Log.i("wordsearch", "PSMiniGames -> control reached on Native side and calling startRewardedVideo");
        NotificationScheduler.isSupported("psMiniGamesObj.startRewardedVideo", rewardParams);
    }

    public static void closeGame(JSONObject miniGameData) {
        Log.i("wordsearch", "PSMiniGames -> control reached on Native side and calling closeGame");
        NotificationScheduler.isSupported("psMiniGamesObj.closeGame", miniGameData.toString());
    }

    public static void handleMiniGamesData(JSONObject miniGameData) {
        Log.i("wordsearch", "PSMiniGames -> control reached on Native side and calling handleMiniGamesData");
        NotificationScheduler.isSupported("psMiniGamesObj.handleMiniGamesData", miniGameData.toString());
    }
}
