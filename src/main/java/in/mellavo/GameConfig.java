/*
 * Holds per-install game settings that the Flutter side writes to a JSON file and native code
 * reads back. getInstance is the only way to the shared object. It needs setContext called first,
 * creates the object once, and reloads the file on every call, so callers see the file as it was
 * at their latest call. A missing file marks a first launch, which sendFirstLaunchEvent reports,
 * so that method must run after a getInstance call. Fields keep their previous values for any key
 * the file lacks.
 */
package in.mellavo;

import android.content.Context;
import android.util.Log;

import in.mellavo.common.AppInitializer;
import in.mellavo.common.PsUtil;
import in.mellavo.common.Tracking;
import in.mellavo.wordsearch.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONObject;

public class GameConfig {

    /**
     * Minute past the hour used for each daily alarm that NotificationScheduler.setupDailyAlarm
     * schedules.
     */
    private int alarmMinute = 0;
    private int rewardDay = 0;
    private int lastLoginDay = 0;
    private String refId = "";
    private String sessionId = "";
    private String trackingRefId = "";
    private boolean dailyRewardValid = false;
    private int dailyRewardRound = 0;
    private long dailyRewardTime = 0;
    private boolean dailyRewardClaimed = false;
    private boolean showDailyQuestNotif = false;
    private boolean dailyQuestCompleted = false;
    /**
     * Shared object, created lazily by getInstance and only assigned there while null.
     */
    private static GameConfig instance;
    static Context appContext;
    /**
     * Becomes true only when loadNativeData cannot find the file, and nothing in this class clears
     * it.
     */
    static boolean firstLaunch;

    /**
     * Throws when setContext has not run. Because loadNativeData runs on every call, each call
     * rereads the file. Read and parse failures are logged inside loadNativeData and leave earlier
     * values in place.
     */
    public static GameConfig getInstance() throws Exception {

        if (appContext == null) {
            String message = "game: context must be initialized before asking for game object.";
            throw new Exception(message);
        }

        if(instance == null) {
            instance = new GameConfig();
        }
        instance.loadNativeData();

        return instance;
    }

    /**
     * Sends the first_launch event only when an earlier load found no file, and hands the activity
     * to AppInitializer before the send. When the file was found it does nothing.
     */
    public static void sendFirstLaunchEvent(MainActivity activityInstance){

        if(firstLaunch){

            AppInitializer.setContext(activityInstance);
            Tracking.sendSync("first_launch", "start", "", "",
                    ""+ PsUtil.getTimeSeconds(),PsUtil.getOsVersion(), "", "", "");

        }

    }
    public static boolean isContextSet(){
        return appContext != null;
    }

    public static void setContext(Context context){
        appContext = context;
    }

    public int getLastLoginDay(){
        return lastLoginDay;
    }

    public int getRewardDay(){
        return rewardDay;
    }

    public int getDailyRewardRound(){
        return dailyRewardRound;
    }

    public long getDailyRewardTime(){
        return dailyRewardTime;
    }

    public int getAlarmMinute(){
        return alarmMinute;
    }

    public String getRefId(){
        return refId;
    }

    public String getSessionId(){
        return sessionId;
    }

    public String getTrackingRefId(){
        return trackingRefId;
    }

    public boolean isDailyQuestCompleted(){
        return dailyQuestCompleted;
    }

    public boolean getDailyRewardValid(){
        return dailyRewardValid;
    }

    public boolean getDailyRewardClaimed(){
        return dailyRewardClaimed;
    }


    /**
     * The path comes from NotificationScheduler's context and is built outside the try. If that
     * context is unset, the exception escapes this method and getInstance.
     */
    public void loadNativeData() {
        String path = NotificationScheduler.getFlutterFilePath("ws_native_data.json");
        File file = new File(path);
        InputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
            String jsonString = NotificationScheduler.readStream(inputStream);
            // readStream returns an empty string for an empty file or a failed read, and this is
            // the only case that skips parsing.
            if(jsonString.isEmpty()){
                Log.d("wordsearch", "game: native json is empty " );
            }else {
                // Keys are applied in order, and a wrong-typed value stops at the generic catch.
                // For example, "abc" under "cl" leaves alarmMinute and rewardDay updated but refId
                // and the later fields unchanged.
                JSONObject config = new JSONObject(jsonString);
                if (config.has("nrm")) {
                    alarmMinute = config.getInt("nrm");
                }

                if (config.has("ll")) {
                    rewardDay = config.getInt("ll");
                }


                if (config.has("cl")) {
                    lastLoginDay = config.getInt("cl");
                }

                if (config.has("pi")) {
                    refId = config.getString("pi");
                }

                if (config.has("sid")) {
                    sessionId = config.getString("sid");
                }

                if (config.has("tr")) {
                    trackingRefId = config.getString("tr");
                }

                if (config.has("drv")) {
                    dailyRewardValid = config.getBoolean("drv");
                }

                if (config.has("drndr")) {
                    dailyRewardRound = config.getInt("drndr");
                }

                if (config.has("drndt")) {
                    dailyRewardTime = config.getLong("drndt");
                }

                if (config.has("drmrd")) {
                    dailyRewardClaimed = config.getBoolean("drmrd");
                }


                if (config.has("ssdqn")) {
                    showDailyQuestNotif = config.getBoolean("ssdqn");
                }

                if (config.has("idqc")) {
                    dailyQuestCompleted = config.getBoolean("idqc");
                }

                Log.d("wordsearch", "game: jsonString: " + jsonString);

            }
        }
        catch (FileNotFoundException e) {
            // Only a missing file marks a first launch; other failures are just logged.
            firstLaunch = true;
            Log.d("wordsearch", "game: load exception file not found " + e.getMessage());
        }
        catch (Exception ex){
            Log.d("wordsearch", "game: load exception " + ex.getMessage() );
        }
    }

    public boolean shouldShowDailyQuestNotif(){
       return showDailyQuestNotif;

    }
}
