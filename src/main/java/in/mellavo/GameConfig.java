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

    private int normalCount = 0;
    private int levelLimit = 0;
    private int currentLevel = 0;
    private String purchaseId = "";
    private String sessionId = "";
    private String trackingToken = "";
    private boolean dailyRewardValid = false;
    private int dailyRewardRound = 0;
    private long dailyRewardTime = 0;
    private boolean dailyRewardClaimed = false;
    private boolean soundEnabled = false;
    private boolean tutorialDone = false;
    private static GameConfig instance;
    static Context appContext;
    static boolean firstLaunch;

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

    public int getCurrentLevel(){
        return currentLevel;
    }

    public int getLevelLimit(){
        return levelLimit;
    }

    public int getDailyRewardRound(){
        return dailyRewardRound;
    }

    public long getDailyRewardTime(){
        return dailyRewardTime;
    }

    public int getNormalCount(){
        return normalCount;
    }

    public String getPurchaseId(){
        return purchaseId;
    }

    public String getSessionId(){
        return sessionId;
    }

    public String getTrackingToken(){
        return trackingToken;
    }

    public boolean getTutorialDone(){
        return tutorialDone;
    }

    public boolean getDailyRewardValid(){
        return dailyRewardValid;
    }

    public boolean getDailyRewardClaimed(){
        return dailyRewardClaimed;
    }


    public void loadNativeData() {
        String path = NotificationScheduler.getFlutterFilePath("ws_native_data.json");
        File file = new File(path);
        InputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
            String jsonString = NotificationScheduler.readStream(inputStream);
            if(jsonString.isEmpty()){
                Log.d("wordsearch", "game: native json is empty " );
            }else {
                JSONObject config = new JSONObject(jsonString);
                if (config.has("nrm")) {
                    normalCount = config.getInt("nrm");
                }

                if (config.has("ll")) {
                    levelLimit = config.getInt("ll");
                }


                if (config.has("cl")) {
                    currentLevel = config.getInt("cl");
                }

                if (config.has("pi")) {
                    purchaseId = config.getString("pi");
                }

                if (config.has("sid")) {
                    sessionId = config.getString("sid");
                }

                if (config.has("tr")) {
                    trackingToken = config.getString("tr");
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
                    soundEnabled = config.getBoolean("ssdqn");
                }

                if (config.has("idqc")) {
                    tutorialDone = config.getBoolean("idqc");
                }

                Log.d("wordsearch", "game: jsonString: " + jsonString);

            }
        }
        catch (FileNotFoundException e) {
            firstLaunch = true;
            Log.d("wordsearch", "game: load exception file not found " + e.getMessage());
        }
        catch (Exception ex){
            Log.d("wordsearch", "game: load exception " + ex.getMessage() );
        }
    }

    public boolean isSoundEnabled(){
       return soundEnabled;

    }
}
