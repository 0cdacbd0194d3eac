/*
 * Singleton that turns game events into tracking records and delivers them along one of two paths.
 * track picks sendTracking when the game bridge reports the network ready; it joins sanitized
 * fields with colons and hands a JSON event to the bridge. Otherwise track picks sendSync, which
 * builds a track/sync payload with the user's reference ids and posts it through an
 * AppInitializer. Both paths share sentKeys, so an identical record goes out at most once per
 * second. getInstance needs setContext first and loads saved pending events, a rolling track index
 * and an origin number.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.GameConfig;
import in.mellavo.GameSpecificBridge;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tracking {
    public static Tracking instance = null;
    /**
     * Must be set before getInstance, which throws otherwise; getVersionCode also reads it.
     */
    public static Context context;
    /**
     * Filled in the constructor, and in sendSync when the game bridge is not enabled.
     */
    private static User userData;

    private static GameConfig sessionInfo;
    /**
     * Copy-on-write list of saved events, each wrapped with a fresh trackId; replaced by an empty
     * list when loading fails.
     */
    private static CopyOnWriteArrayList<JSONObject> pendingEvents;
    private int versionCode = 0;

    /**
     * Last track id handed out, restored from saved data and kept in 0 to 9999 by nextTrackId.
     */
    private static int trackingIndex;

    /* hashkey is stored to ensure no duplicates */
    private static HashMap<String,Boolean> sentKeys = new HashMap<String,Boolean>();
    /**
     * A random 1 to 99999 when the saved data has no origin.
     */
    private int origin = 0;

    private Tracking() {
        try {
            // A failure leaves userData null; sendSync fetches the User again when it needs ids.
            userData = User.getInstance();
        } catch (Exception e) {
            Log.i("wordsearch", "No tracking data yet");
        }
    }

    public static Tracking getInstance() throws Exception {
        if (context == null) {
            throw new Exception("Tracking context needs to be set before getting tracking object.");
        }
        if (instance == null) {
            instance = new Tracking();
            // Saved data is loaded once, when the singleton is first created.
            instance.loadTrackingData();
        }
        return instance;
    }

    private static int nextTrackId() {
        // wraps around at 10000
        trackingIndex = ++trackingIndex % 10000;
        return trackingIndex;
    }

    private void loadTrackingData() {
        try {
            String fallbackFileName = "";
            // The saved data must be JSON with a data array and a lastSync number; anything else
            // lands in the catch block.
            String str = GameSpecificBridge.fetchRemoteString(fallbackFileName);
            JSONObject obj = new JSONObject(str);
            JSONArray data = obj.getJSONArray("data");
            if (obj.has("trackingIndex")) {
                trackingIndex = obj.getInt("trackingIndex");
            }
            pendingEvents = new CopyOnWriteArrayList<>();
            for (int i = 0; i <data.length() ; i++) {
                // Each stored event receives a fresh track ID, counted on from the saved
                // trackingIndex.
                JSONObject ev = new JSONObject().put("trackId", ""+nextTrackId()).put("data", data.getJSONObject(i));
                pendingEvents.add(ev);
            }
            // If lastSync is missing, getLong throws and the catch block replaces the list built
            // above with an empty one.
            long lastSync = obj.getLong("lastSync");
            if (obj.has("origin")) {
                origin = obj.getInt("origin");
            } else {
                origin = PsUtil.randomInt(1, 100000);
                Log.i("wordsearch", "Creating new origin:" + origin);
            }

            // Only this path caches the version code; after a failed load, getVersionCode fetches
            // it on first use.
            versionCode = getVersionCode(); // cache now
        } catch (Exception e) {
            Log.i("wordsearch", "No tracking data yet.");
            pendingEvents = new CopyOnWriteArrayList<>();
            origin = PsUtil.randomInt(1, 100000);
            Log.i("wordsearch", "Creating new origin:" + origin);
        }
    }

    private static String sanitize(String s) {
        // Keeps fields from breaking the colon format: "a:b\n" becomes "a-b".
        return s.replace(":","-").replace("\n","");
    }

    public static void setContext(Context newContext) {
        context = newContext;
    }

    /**
     * An empty group is rejected. sanitize strips colons and newlines so that the colon-separated
     * format stays parseable.
     */
    public static void sendTracking(String group, String name, String adId, String level, String slot, String filter, String parentName, String value, String status) {
        if (group == null) return;
        if (group.isEmpty()) return;
        try {
            // Nulls become empty text, except value, which becomes "0"; name and adId are
            // defaulted inline below.
            if (status == null) status = "";
            if (slot == null) slot = "";
            if (filter == null) filter = "";
            if (value == null) value = "0";
            if (parentName == null) parentName = "";
            if (level == null) level = "";
            String sanitizedAdId = sanitize(adId==null?"":adId);

            String event = (group + ':' + sanitize(name==null?"":name) + ':' + sanitizedAdId + ':' + sanitize(level) + ':' + sanitize(slot) + ':' + sanitize(filter) + ':' + sanitize(parentName) + ':' + sanitize(value) + ':' + sanitize(status));
            String timeSec = "" + PsUtil.getTimeSeconds();
            // The dedup key adds the current second, so the same event twice within one second is
            // sent once, while a repeat in a later second is sent again.
            String elk = event + ":" + timeSec;

            if (sentKeys.get(elk) != null) {
                Log.i("wordsearch", "Not Sending back:" + event);
                return;
            } else {
                sentKeys.put(elk,true);
                Log.i("wordsearch", "Sending back:" + event);
            }

            // A ready network sends at once. Otherwise a one-shot Timer sends after 20 s without
            // checking again, then cancels itself to end its thread.
            if (GameSpecificBridge.isNetworkReady()) {
                try {
                    JSONObject fullEvent = new JSONObject();
                    fullEvent.put("route", "psUtil");
                    fullEvent.put("action", "tracking");
                    fullEvent.put("data", event);
                    GameSpecificBridge.sendEvent(fullEvent.toString());
                } catch (Exception e) {}
            } else {
                // if network drops at this time in flutter, events will be lost
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            JSONObject fullEvent = new JSONObject();
                            fullEvent.put("route", "psUtil");
                            fullEvent.put("action", "tracking");
                            fullEvent.put("data", event);
                            GameSpecificBridge.sendEvent(fullEvent.toString());
                        } catch (Exception e) {}
                        timer.cancel();
                    }
                }, 20000);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public static void sendSync(String status, String source, String levelinfo, String detailslot, String currency, String filter, String parent, String value, String event) {
        try {
            String rid = "";
            String gps = "";
            // Fields are joined raw here, without sanitize, so a colon inside a field changes the
            // key but is still accepted.
            String trackId = status + ":" + source + ":" + levelinfo + ":" + detailslot + ":" + currency + ":" + filter + ":" + parent + ":" + value + ":" + event;
            long sec = PsUtil.getTimeSeconds();
            String fk = trackId + ":" + sec;
            // The key is recorded before the rid check below, so a call dropped for lacking a rid
            // still blocks an identical call in the same second.
            if (sentKeys.get(fk) != null) {
                Log.i("wordsearch", "Not Sending back:" + trackId);
                return;
            } else {
                sentKeys.put(fk,true);
            }

            HashMap<String, String> parameters = new HashMap<>();
            JSONObject bd = new JSONObject();
            bd.put("c", "track");
            bd.put("a", "sync");
            JSONObject bi = new JSONObject();

            try {
                // When the game bridge is enabled, ids come from GameConfig, otherwise from the
                // stored User; a failure leaves both empty.
                if (GameSpecificBridge.isEnabled()) {
                    sessionInfo = GameConfig.getInstance();
                    rid = "" + sessionInfo.getTrackingRefId();
                    gps = "" + sessionInfo.getRefId();
                } else {
                    userData = User.getInstance();
                    rid = "" + userData.getTrackingRefId();
                    gps = "" + userData.getRefId();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // special exception in case of dummy rid, like first launch to send some kind of sync even when no rid exists.
            if (status.equals("first_launch") && rid.isEmpty()) {
                rid = "dummy_refid";
            } else if (rid.isEmpty()) return;

            bi.put("tid", "1");
            bi.put("gid", "22");
            bi.put("cli", "0");
            bi.put("or", "1");
            bi.put("rid", rid);
            bi.put("gps", gps);
            // tr puts the rid first and inserts the app version code and current second before
            // event, then value, and ends with ":^".
            bi.put("tr", rid + ":" + status + ":" + source + ":" + levelinfo + ":" + detailslot + ":" + currency + ":" + filter + ":" + parent + ":" + PsUtil.getVersionCode() + ":" + sec + ":" + event + ":" + value + ":^");
            bd.put("d", bi);

            parameters.put("data", bd.toString());
            String url = "https://track.game-studio.example/tracking/rest";
            // A new AppInitializer is created on each call and kept in the static tracker field.
            tracker = new AppInitializer(url);

            tracker.sendRequest("track", "sync", parameters);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }


    public static AppInitializer tracker;

    /**
     * Arguments pass by position, so status fills sendTracking's group slot and source its name
     * slot. A null or empty status therefore sends nothing on the network-ready path.
     */
    public static void track(String status, String source, String levelinfo, String detailslot, String currency, String filter, String parent, String value, String event) {
        Log.i("wordsearch", "this is force update tracking "+ status +" " +source+" "+ levelinfo +" "+ detailslot +" "+ currency +" "+ filter +" "+ parent +" "+ value +" "+ event);
        if (GameSpecificBridge.isNetworkReady()) {
            sendTracking(status, source, levelinfo, detailslot, currency, filter, parent, value, event);
        } else {
            sendSync(status, source, levelinfo, detailslot, currency, filter, parent, value, event);
        }
    }

    public int getVersionCode() {
        // 0 means not yet known, so a failed lookup is retried on the next call.
        if (versionCode == 0) {
            try {
                versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                versionCode = 0;
            }
        }
        return versionCode;
    }

}
