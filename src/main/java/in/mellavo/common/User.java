/*
 * Singleton holding the player's profile fields, parsed from a JSON string fetched through the
 * game bridge, plus methods that report profile changes back through the bridge as events.
 * getInstance needs setContext first and reloads the data on every call. The two id getters reload
 * again whenever their value is empty.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.GameSpecificBridge;

import org.json.JSONObject;

public class User {
    private static User instance = null;

    /**
     * Only checked for null in getInstance.
     */
    private static Context context;
    private String refId = "";
    /**
     * Falls back to refId when the saved data has no trackingRefId key.
     */
    private String trackingRefId = "";
    private String email = "";
    private String gi = "";
    private String created = "";
    private String chosenName = "";
    private String chosenEmail = "";

    private User() {}

    public static User getInstance() throws Exception {
        if (context == null) {
            throw new Exception("User context must be initialized before asking for user object.");
        }

        if (instance == null) {
            instance = new User();
        }
        // The reload runs even when the instance already exists, so each call sees the latest
        // saved data.
        instance.loadUser();
        return instance;
    }

    /**
     * Required keys are read with getString, so a missing refId, name, email, gender, fbid,
     * curDevice, deviceHash, infoHash or created ends the load and returns false. Fields assigned
     * before the failing key keep their new values, and the rest keep their old ones.
     */
    private boolean loadUser() {
        try {
            String fallbackFileName = "";
            String str = GameSpecificBridge.fetchRemoteString(fallbackFileName);
            JSONObject obj = new JSONObject(str);
            refId = obj.getString("refId");
            String name = obj.getString("name");
            email= obj.getString("email");
            String gender = obj.getString("gender");
            String fbid = obj.getString("fbid");
            String curDevice = obj.getString("curDevice");
            // Optional keys are read only when present and otherwise default to empty text.
            String deviceId = obj.has("deviceId")?obj.getString("deviceId"):"";
            String deviceHash = obj.getString("deviceHash");
            String infoHash = obj.getString("infoHash");
            created = obj.getString("created");
            if (obj.has("gi")) gi = obj.getString("gi");
            String xh = obj.has("xh")?obj.getString("xh"):"";
            trackingRefId = obj.has("trackingRefId")?obj.getString("trackingRefId"):refId;
            if (obj.has("chosenName")) chosenName = obj.getString("chosenName");
            if (obj.has("chosenEmail")) chosenEmail = obj.getString("chosenEmail");
            String isPayer = obj.has("isPayer")?obj.getString("isPayer"):"";
            String syncId = obj.has("syncId")?obj.getString("syncId"):"";
            String xpromoId = obj.has("xpromoId")?obj.getString("xpromoId"):"";
            String googleSignedInId = obj.has("gpsid")?obj.getString("gpsid"):"";
        } catch (Exception e) {
            Log.i("wordsearch", "No data for user yet.");
            return false;
        }
        return true;
    }

    public static void setContext(Context newContext) {
        context = newContext;
    }

    public void acceptPrivacyPolicy() {
        JSONObject bd = new JSONObject();
        // Sends an empty JSON object, {}, as the payload.
        GameSpecificBridge.sendEventWithData("userObj.acceptPrivacyPolicy", bd.toString());
    }

    public String getCreated() {
        return created;
    }

    public String getEmail() {
        return email;
    }

    public String getGi() {
        return gi;
    }

    public String getRefId() {
        // An empty id triggers a reload; if that fails, the empty value is returned.
        if (refId == null || refId.isEmpty()) loadUser();
        return refId;
    }

    public String getTrackingRefId() {
        if (trackingRefId == null || trackingRefId.isEmpty()) loadUser();
        return trackingRefId;
    }

    public void updateAgeRange(String cmin, String cmax) {
        JSONObject bd = new JSONObject();
        try {
            bd.put("cmin", cmin);
            bd.put("cmax", cmax);
        } catch (Exception e) {}
        // The event is sent even if building the payload failed, carrying whatever keys were
        // added.
        GameSpecificBridge.sendEventWithData("userObj.updateAgeRange", bd.toString());
    }

    public void updateChosenCountry(String cc) {
        JSONObject bd = new JSONObject();
        try {
            bd.put("cc", cc);
        } catch (Exception e) {}
        GameSpecificBridge.sendEventWithData("userObj.updateChosenCountry", bd.toString());
    }

    public void updateNameEmail(String cn, String ce) {
        // Unlike the other update methods, this one also changes the local fields, before sending
        // them.
        this.chosenName = cn;
        this.chosenEmail = ce;
        JSONObject bd = new JSONObject();
        try {
            bd.put("cn", this.chosenName);
            bd.put("ce", this.chosenEmail);
        } catch (Exception e) {}
        GameSpecificBridge.sendEventWithData("userObj.updateNameEmail", bd.toString());
    }
}
