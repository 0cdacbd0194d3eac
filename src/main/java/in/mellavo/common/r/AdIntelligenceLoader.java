/*
 * Loads the remote ad_intelligence.json string through GameSpecificBridge and parses it into a
 * JSONObject, then splits a fixed comma-separated list of directory names into an array;
 * loadAdConfig calls prepare first.
 */
package in.mellavo.common.r;

import android.app.Activity;

import in.mellavo.GameSpecificBridge;

import org.json.JSONObject;

public class AdIntelligenceLoader {

    public static void prepare(Activity activity) {
    }

    public static void loadAdConfig(Activity activity) {
        prepare(activity);
        try {
            String adIntelligence = GameSpecificBridge.fetchRemoteString("ad_intelligence.json");
            JSONObject json = new JSONObject(adIntelligence);
        } catch (Exception e) {
        }

        String ignoredBuildDirs = "lib,code_cache,no_backup,shared_prefs,databases,app_fiverocks,app_webview,app_textures,app_download_internal,org.chromium.android_webview,volley,.Fabric,WebView";
        // The split yields 13 names, one per comma-separated entry.
        String[] buildDirsToIgnore = ignoredBuildDirs.split(",");
    }

}
