package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.GameSpecificBridge;

import org.json.JSONObject;

/**
 * A/B experiment variants for the Dart side, read from the ad configuration
 * (ad_intelligence.json). The configuration is loaded once it can be read, then kept.
 */
public class AdManager {
    private static AdManager instance = null;
    private static Context context;
    private JSONObject adConfig;

    private AdManager() {}

    /**
     * Throws until setContext has run. Once a load succeeds the configuration is kept, so later
     * changes to the file are never read.
     */
    public static AdManager getInstance() throws Exception {
        if (context == null) {
            throw new Exception("AdManager context must be set before asking for the ad manager.");
        }
        if (instance == null) {
            instance = new AdManager();
        }
        // The load is retried on every call while it has not yet succeeded, so a file that appears
        // later is still picked up.
        if (instance.adConfig == null) {
            instance.loadAdConfig();
        }
        return instance;
    }

    private void loadAdConfig() {
        try {
            // Any exception here, including malformed JSON, leaves adConfig null, and the next
            // getInstance tries again.
            adConfig = new JSONObject(GameSpecificBridge.fetchRemoteString("ad_intelligence.json"));
        } catch (Exception e) {
            Log.i("wordsearch", "No ad configuration yet.");
        }
    }

    public static void setContext(Context newContext) {
        context = newContext;
    }

    /**
     * The variant that the ad configuration gives for the experiment, "" when it has none.
     */
    public static String getExperimentVariant(String name) {
        // A missing context throws inside getInstance. That is logged, and the caller gets "" as
        // for an unknown experiment.
        try {
            JSONObject config = getInstance().adConfig;
            if (config != null && name != null) {
                // A missing key gives "". A number or other value comes back as its string form.
                return config.optString(name, "");
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return "";
    }
}
