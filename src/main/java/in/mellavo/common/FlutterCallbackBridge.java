/*
 * Logs the privacy string that the Flutter side sends back, then passes it as is to
 * GameSpecificBridge.updatePrivacyData.
 */
package in.mellavo.common;

import android.util.Log;

import in.mellavo.GameSpecificBridge;

public class FlutterCallbackBridge {

    /**
     * Forwards Dart's privacy data unchanged.
     */
    public static void forwardToNative(String privacyData) {
        Log.d("wordsearch","Flutter call back to native:" + privacyData);
        GameSpecificBridge.updatePrivacyData(privacyData);
    }

}
