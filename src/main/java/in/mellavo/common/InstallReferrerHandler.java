/*
 * Reads the Play install referrer once per installation and reports it for attribution.
 * fetchInstallReferrer keeps the context in a static field and connects an InstallReferrerClient
 * with this object as listener, unless the "install_referrer" flag in "prefs_misc" is already set.
 * On a good connection, onInstallReferrerSetupFinished reads the details and hands them to
 * handleReferrerDetails before closing the connection. handleReferrerDetails parses the utm_
 * parameters, may schedule a delayed referral-code event, and schedules a 30-second task that
 * sends the install event. That task sets the flag only afterwards, so if the process dies first,
 * the referrer is fetched again on a later launch.
 */
package in.mellavo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import in.mellavo.GameConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class InstallReferrerHandler implements InstallReferrerStateListener{
 
    /**
     * Set by fetchInstallReferrer and read in the listener callback, so the callback must arrive
     * on the same instance that started the connection.
     */
    InstallReferrerClient referrerClient;
    /**
     * Static, so the timer tasks and trackReferralCode see the config loaded in
     * handleReferrerDetails; the install task reloads it after its delay.
     */
    private static GameConfig session;
    private static Context appContext;

    /**
     * Runs on the referral timer's thread: an empty session id at that moment is reported as a
     * missing code, otherwise the code is reported as being validated.
     */
    private void trackReferralCode(String sessionId, String refCode){
        if(sessionId.equals("")){
            Tracking.sendTracking("install", "code", "missing", "refid", refCode, "", "", "0", "");
        }

        else{
            Tracking.sendTracking("install", "code", "validating", "server", refCode, "auto", "", "0", "");
            Log.i("wordsearch", "Trying refcode:"+refCode);
        }
    }

    /**
     * Gives true only when the installer is one of the two listed Play package names; a null
     * installer or any exception gives false.
     */
    public static boolean isInstalledFromPlayStore(Context context) {
        try {
            List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            return installer != null && validInstallers.contains(installer);
        } catch (Exception e){
            ErrorLogger.logException(e);
        }
        return false;
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Only OK reads the referrer; the other codes just log, and the flag stays unset, so a
        // later fetchInstallReferrer call tries again.
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                // Connection established.
                try{
                    Log.v("wordsearch", "InstallReferrer connected");
                    ReferrerDetails response = referrerClient.getInstallReferrer();
                    handleReferrerDetails(response);
                }catch(RemoteException e){
                    ErrorLogger.logException(e);
                }finally{
                    referrerClient.endConnection();
                }
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                // API not available on the current Play Store app.
                Log.w("wordsearch", "InstallReferrer not supported");
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                // Connection couldn't be established.
                Log.w("wordsearch", "Unable to connect to the service");
                break;
            default:
                Log.w("wordsearch", "responseCode not found.");
        }
    }
    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    public void handleReferrerDetails(ReferrerDetails response){
        String referrerUrl = response.getInstallReferrer();
        long referrerClickTime = response.getReferrerClickTimestampSeconds();
        long appInstallTime = response.getInstallBeginTimestampSeconds();
        // Joins the two timestamps in seconds, e.g. a click at 1000 and install start at 1050 give
        // "1000_1050".
        final String clickAt = referrerClickTime + "_" + appInstallTime;
        String utmSource="unknown", utmMedium = "", utmTerm = "", utmContent = "", utmCampaign = "";
        String action = "install";

        // A failure here is only printed and leaves action as "install"; a non-empty session id
        // turns it into "react".
        try {
            // These need the context to be set before use.
            AppInitializer.setContext(appContext);
            GameConfig.setContext(appContext);
            Tracking.setContext(appContext);
            session = GameConfig.getInstance();
            Tracking.getInstance();
            if(!session.getSessionId().equals(""))
                action = "react";

        } catch (Exception e) {
            e.printStackTrace();
        }

        if(referrerUrl != null){
            try {
                referrerUrl = URLDecoder.decode(referrerUrl, "UTF-8");
                Log.d("wordsearch", "install referrer data: referrer decoded: "+referrerUrl);

                // Splits the decoded string into key=value pairs, e.g.
                // "utm_source=google&utm_term=ref&utm_content=ABC" gives three entries; a pair
                // without "=" throws on values[1] and is skipped, "k=a=b" keeps only "a", and a
                // repeated key keeps its last value.
                String referrerMap[] = referrerUrl.split("&");
                HashMap <String, String> attrs = new HashMap <String, String> ();
                for(int i = 0; i < referrerMap.length; i++){
                    String [] values = referrerMap[i].split("=");
                    try{
                        attrs.put(values[0], values[1]);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
               if(attrs.containsKey("utm_source")) utmSource = attrs.get("utm_source");
               if(attrs.containsKey("utm_medium")) utmMedium = attrs.get("utm_medium");
               if(attrs.containsKey("utm_term")) utmTerm = attrs.get("utm_term");
               if(attrs.containsKey("utm_content")) utmContent = attrs.get("utm_content");
               if(attrs.containsKey("utm_campaign")) utmCampaign = attrs.get("utm_campaign");

               // A referral needs utm_term equal to "ref" and a non-empty utm_content, which
               // becomes the code; the example above schedules code "ABC".
               if(utmTerm != null && utmTerm.equals("ref") && utmContent != null && !utmContent.equals("")){
                    // Track the referral code after a delay.
                    int delayMillis = 10000; //If already synced then a timer is set for 10 seconds
                    if(session.getSessionId().equals("")) delayMillis = 30000; //If not then timer is set for 30 seconds to wait for sync.

                    final String refCode = utmContent;
                    Timer referralTimer = new Timer();
                    referralTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            trackReferralCode(session.getSessionId(), refCode);
                            // Cancelling the timer inside its only task ends the timer's thread
                            // after the event.
                            referralTimer.cancel();
                        }
                    }, delayMillis);
                }
            } 
            catch (UnsupportedEncodingException e) { ErrorLogger.logException(e); e.printStackTrace(); return; }
        }

        
        try {

            // logInstallInfo is the call in this block that can raise the checked
            // UnsupportedEncodingException caught below.
            ErrorLogger.logInstallInfo(action, utmSource, utmMedium, utmTerm, utmContent, utmCampaign);
            Log.i("wordsearch", "Install info:"+action+";"+utmSource+";"+utmMedium+";"+utmTerm+";"+utmContent+";"+utmCampaign);

            final String installSource = action;
            final String utmSourceFinal = utmSource;
            final String utmMediumFinal = utmMedium;
            final String utmContentFinal = utmContent;
            final String utmCampaignFinal = utmCampaign;

            Timer installReferrerTimer = new Timer();

            final Context appCtx = appContext;
            // After 30 seconds the event goes through sendTracking while there is still no session
            // id, and through sendSync once there is one; storeType records whether Play installed
            // the app. The flag is written only if these calls do not throw.
            installReferrerTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try{
                        session = GameConfig.getInstance();
                        Tracking.setContext(appCtx);
                        Tracking.getInstance();
                        String storeType = "unknown_dl";
                        if(isInstalledFromPlayStore(appContext))
                            storeType = "playstore_dl";

                        if(session.getSessionId().equals(""))
                            Tracking.sendTracking(installSource, utmSourceFinal, utmMediumFinal, storeType, utmContentFinal, utmCampaignFinal, clickAt, "0", "");
                        else
                            Tracking.sendSync(installSource, utmSourceFinal, utmMediumFinal, storeType, utmContentFinal, utmCampaignFinal, clickAt, "0", "");
                        Log.i("wordsearch", "Install - Attempting pending tracking sync:"+session.getSessionId());
                        
                        SharedPreferences sharedPref = appContext.getSharedPreferences("prefs_misc", Context.MODE_PRIVATE);
                        sharedPref.edit().putBoolean("install_referrer", true).apply();
                    } catch (Exception e){
                        ErrorLogger.logException(e);
                    }
                    installReferrerTimer.cancel();
                }
            }, 30000);

            
        } catch (UnsupportedEncodingException e) { ErrorLogger.logException(e); e.printStackTrace(); }
    }

    public void fetchInstallReferrer(Context context){
        appContext = context;
        // The flag is written only by the delayed install task; once it is set, every later call
        // returns here without connecting.
        SharedPreferences sharedPref = context.getSharedPreferences("prefs_misc", Context.MODE_PRIVATE);
        boolean alreadyFetched = sharedPref.getBoolean("install_referrer", false);
        if(alreadyFetched){
            Log.d("wordsearch", "install referrer data: details already fetched");
            return;
        }

        try {
            // Create a referrer client to start a connection.
            referrerClient = InstallReferrerClient.newBuilder(context).build();
            referrerClient.startConnection(this);
        } catch (RuntimeException e) {
            // A RuntimeException from build or startConnection is logged, and the flag stays
            // unset.
            ErrorLogger.logException(e);
        }
    }
}
