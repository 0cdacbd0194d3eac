package in.mellavo.common;

import android.util.Log;

import in.mellavo.GameSpecificBridge;

public class FlutterCallbackBridge {

    /**
     * Forwards the name unchanged for privacy data.
     */
    public static void forwardToNative(String requiredMethod) {
        Log.d("wordsearch","Flutter call back to native:" + requiredMethod);
        GameSpecificBridge.updatePrivacyData(requiredMethod);
    }

}
