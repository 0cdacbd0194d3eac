/*
 * Estimates the server clock on the device. syncServerTime sends one ping request, and its
 * callback stores the returned "ts" with SystemClock.elapsedRealtime at that moment, both in
 * memory and in shared preferences. currentServerTime adds the seconds elapsed since then; on
 * first use it loads the saved pair, and it falls back to device time when no sync exists.
 * setContext must be called first, since every path reads appContext.
 */
package in.mellavo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

public class ServerTime {

    /**
     * -1 means not yet loaded from preferences; 0 means no usable sync, which makes
     * currentServerTime return device time.
     */
    private static long serverTime = -1;
    private static long elapsedAtSync = -1;
    private static Context appContext;
    /**
     * Set only by a successful response, so after a failure a later syncServerTime call sends the
     * ping again.
     */
    private static boolean synced = false;

    public static void syncServerTime(){
        if(synced) return;
        try {
            HashMap<String, String> parameters = new HashMap<>();
            final JSONObject dataJson = new JSONObject();
            dataJson.put("c", "user");
            dataJson.put("a", "ping");
            parameters.put("data", dataJson.toString());

            AppInitializer appInit = new AppInitializer("https://prod.server.example/login/rest");
            AppInitializer.setContext(appContext);
            appInit.setup(new ServerTimeCallback());
            appInit.sendRequest("user", "ping", parameters);
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e("wordsearch", "Server Time Error Logs: " + e.toString());
        }
    }

    public static long currentServerTime(){

        if(serverTime == -1 || elapsedAtSync == -1){
            SharedPreferences serverTimePrefs = appContext.getSharedPreferences("in.mellavo.wordsearch.serverTimePrefs", Context.MODE_PRIVATE);
            serverTime = serverTimePrefs.getLong("last_synced_server_time", 0);
            elapsedAtSync = serverTimePrefs.getLong("last_synced_elapsed_time", 0);
            validateSyncedTime();
        }

        if(serverTime == 0)
            return PsUtil.getTimeSeconds();

        // Each term is cut to whole seconds first, e.g. serverTime 1000, elapsedAtSync 5000 ms and
        // elapsed now 65000 ms give 1000 + 60 = 1060.
        long secondsSinceSync = (SystemClock.elapsedRealtime() / 1000) - (elapsedAtSync / 1000);
        return serverTime + secondsSinceSync;
    }

    public static void setContext(Context context){
        appContext = context;
    }

    public static void resetServerTime(){
        serverTime = 0;
        elapsedAtSync = 0;
        SharedPreferences serverTimePrefs = appContext.getSharedPreferences("in.mellavo.wordsearch.serverTimePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor serverTimeEditor = serverTimePrefs.edit();
        serverTimeEditor.clear();
        serverTimeEditor.putLong("last_synced_server_time", serverTime);
        serverTimeEditor.putLong("last_synced_elapsed_time", elapsedAtSync);
        serverTimeEditor.apply();
    }

    private static void validateSyncedTime(){
        // elapsedRealtime restarts at boot, so a saved elapsed time above the current one means
        // the device rebooted after the sync, and the saved pair is dropped.
        if(serverTime != -1 && elapsedAtSync != -1 && (elapsedAtSync > SystemClock.elapsedRealtime())){
            resetServerTime();
        }
    }

    public static class ServerTimeCallback extends AppInitializer.ResponseCallback{

        @Override
        void onSuccess(String response) {
            try {
                JSONObject data = new JSONObject(response);
                // If "ts" is missing or not a number, the exception is logged before either field
                // changes, and synced stays false.
                serverTime = Long.parseLong(data.getString("ts"));
                elapsedAtSync = SystemClock.elapsedRealtime();

                SharedPreferences serverTimePrefs = appContext.getSharedPreferences("in.mellavo.wordsearch.serverTimePrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor serverTimeEditor = serverTimePrefs.edit();
                serverTimeEditor.clear();
                serverTimeEditor.putLong("last_synced_server_time", serverTime);
                serverTimeEditor.putLong("last_synced_elapsed_time", elapsedAtSync);
                serverTimeEditor.apply();

                synced = true;
            }
            catch (Exception e){
                e.printStackTrace();
                Log.e("wordsearch", "Server Time Error Logs: " + e.toString());
            }
        }

        /**
         * A failed request changes nothing and leaves synced false.
         */
        @Override
        void onFailure(VolleyError error) {

        }
    }

}
