/*
 * Static hub shared by the host activity and the Flutter side: lifecycle callbacks are forwarded
 * to the game bridge and queued to Flutter as psUtil route actions, while device, time and network
 * queries are answered directly or through handleDartCall. init must run first, because it stores
 * the activity and context that the device queries read and hands the same activity to the other
 * helpers. The resumed flag, set in onResume and cleared in onStop, is combined with
 * FlutterHostActivity.resumed to decide isActive and isBackgrounded. checkForceUpdate and
 * showUpdateDialog share the stored AppUpdateManager to drive an in-app update.
 */
package in.mellavo.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.facebook.CallbackManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import in.mellavo.GameSpecificBridge;
import in.mellavo.common.s.FlutterBridge;
import in.mellavo.common.s.FlutterHostActivity;
import in.mellavo.common.r.AdIntelligenceLoader;
import in.mellavo.common.r.StartupHook;

import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PsUtil {
    /**
     * Set by init to the activity itself, or replaced through setContext; used by the package,
     * settings and system-service lookups.
     */
    private static Context context; // application context
    /**
     * Only assigned in init; the display, country and toast helpers check it for null, while
     * getBatteryLevel and showUpdateDialog use it directly.
     */
    private static Activity activity; // activity
    /**
     * Created in checkForceUpdate and read later by the Install button in showUpdateDialog; null
     * until an update check has started.
     */
    private static AppUpdateManager updateManager;
    /**
     * True between onResume and onStop of this activity; the Flutter host activity keeps its own
     * flag.
     */
    private static boolean resumed;

    /**
     * Time in seconds of the last real connectivity query; because it starts at 0, the first call
     * always queries.
     */
    private static long lastNetworkCheck;
    /**
     * Cached answer that hasNetworkConnectivity returns while its five-second window is open.
     */
    private static boolean hasNetwork = true;

    /**
     * Delay in ms before init starts the Flutter engine and Facebook; only a value set before init
     * has an effect.
     */
    private static int countdownMillis = 1500;

    /***************************************************************************************/
    /* Bridge calls from activity *************************************************************/
    /***************************************************************************************/

    public static boolean isAppInstalled(String packagename) {
        // Linear scan over every installed application with an exact, case-sensitive package name
        // match.
        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(packagename)){
                return true;
            }
        }
        return false;
    }

    public static boolean isActive() {
        // True if either this activity or the Flutter host activity is resumed, so it is not the
        // inverse of isBackgrounded, which is true if either one is not.
        if (resumed || FlutterHostActivity.resumed) return true;
        return false;
    }

    public static boolean isOnline() {
        // Goes through the five-second cache, so a change in connectivity can show up to five
        // seconds late.
        if (!hasNetworkConnectivity()) return false;
        return true;
    }

    public static boolean launchApp(String packagename) {
        // The package manager returns null both for a missing package and for one without a
        // launcher activity, and both cases yield false.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packagename);
        if (launchIntent != null) {
            context.startActivity(launchIntent);//null pointer check in case package name was not found
            return true;
        }
        return false;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handledResult;
        // Handlers are tried in order: game bridge, then the Facebook callback manager, then the
        // speech result. Each later one runs only if the earlier ones did not claim the result.
        handledResult = GameSpecificBridge.handleActivityResult(requestCode, resultCode, data);
        CallbackManager callbackManager = FacebookBridge.getCallbackManager();
        // With no Facebook callback manager, the speech branch below is not reached either.
        if (!handledResult && (callbackManager!=null)) {
            handledResult = callbackManager.onActivityResult(requestCode, resultCode, data);
            if (!handledResult) {
                // 100 is the speech input request code
                if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
                    if (null != data) {
                        // The recognizer lists candidate transcriptions best first, and only the
                        // first is logged.
                        ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        Log.i("wordsearch", "Result of speech input:" + result.get(0));
                    }
                }
            }
        }
    }

    public static void onCreate(Bundle savedInstanceState) {
        // The saved state bundle is not passed on; only the game bridge is notified.
        GameSpecificBridge.onCreate();
    }

    public static void onDestroy() {
        // Every lifecycle hook here except onCreate queues its own name to Flutter under the
        // psUtil route before calling the game bridge's matching hook.
        FlutterBridge.queueRouteAction("psUtil", "onDestroy");
        GameSpecificBridge.onDestroy();
    }

    public static void onPause() {
        FlutterBridge.queueRouteAction("psUtil", "onPause");
        GameSpecificBridge.onPause();
        ErrorLogger.log("App paused");
    }


    public static void onRestart(Context context) {
        Log.d("wordsearch", "activity re-starting");
        // An expired session restarts the app; otherwise the session start is set back to 0.
        if (GameSpecificBridge.isSessionExpired()) {
            GameSpecificBridge.restartApp(context);
        } else {
            GameSpecificBridge.setSessionStart(0L);
        }
        FlutterBridge.queueRouteAction("psUtil", "onRestart");
        // Runs after the restart decision, so it is also reached when restartApp was called.
        GameSpecificBridge.onRestart(context);
    }

    public static void onResume() {
        Log.d("wordsearch", "activity resuming");
        // Set before the check below, so isBackgrounded then depends only on whether the Flutter
        // host activity is resumed.
        resumed = true;
        FlutterBridge.queueRouteAction("psUtil", "onResume");
        // The resume work (error logger resume, server time sync, game resume) runs only while the
        // Flutter host activity is not marked resumed. If that host already shows as resumed, all
        // three are skipped and only the log line runs.
        if (isBackgrounded()) {
            ErrorLogger.onAppResumed();
            ServerTime.syncServerTime();
            GameSpecificBridge.onResume();
        }
        ErrorLogger.log("App resumed");
    }

    public static void onStart() {
        Log.d("wordsearch", "activity starting");
        FlutterBridge.queueRouteAction("psUtil", "onStart");
        GameSpecificBridge.onStart();
    }

    public static void onStop() {
        // Cleared here rather than in onPause, so a paused but still visible activity still counts
        // as resumed for isActive.
        resumed = false;
        FlutterBridge.queueRouteAction("psUtil", "onStop");
        GameSpecificBridge.onStop();
    }


    public static void showUpdateDialog(){
        // Posted to the UI thread so it can be called from any thread; the activity must already
        // be set by init.
        activity.runOnUiThread(()->{
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("New update is ready!")
                    .setTitle("Download Completed");
            builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The manager exists only after checkForceUpdate; completeUpdate installs the
                    // downloaded package, which restarts the app.
                    if(updateManager!=null){
                        updateManager.completeUpdate();
                    }
                }
            });
            // No negative button is added, so the user leaves the dialog through the default back
            // or outside-tap dismissal.
            AlertDialog dialog = builder.create();
            dialog.show();
        });
    }

    /***************************************************************************************/
    /* Utility calls from game ****************************************************************/
    /***************************************************************************************/

    public static void setContext(Context newContext) {
        // Replaces the context stored by init, which changes what every context-based lookup here
        // uses.
        context = newContext;
    }

    public static void setCountdownMillis(int set){
        PsUtil.countdownMillis = set;
    }

    public static void showMessage(String msg) {
        // Returns quietly on a missing or finishing activity, so no toast is attempted on it.
        if (activity == null || activity.isFinishing()) {
            Log.i("wordsearch", "Activity not set in showMessage");
            return;
        }
        activity.runOnUiThread(() -> {
            final Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });
    }


    public static void sendAdvertiserId(){
        // The advertising id lookup blocks, so it runs in doInBackground and the result is sent
        // from onPostExecute on the main thread.
        new AsyncTask<Void, Void, Void>() {
            // Values sent when the lookup fails: an empty id and tracking not limited.
            String advertiserId = "";
            boolean limitAdTracking = false;

            @Override
            protected Void doInBackground(Void... params) {
                Log.i("wordsearch", "advid: trying to retrieve adv id:");
                try {
                    AdvertisingIdClient.Info adsInfo = AdvertisingIdClient.getAdvertisingIdInfo(PsUtil.context);
                    advertiserId = adsInfo.getId();
                    limitAdTracking = adsInfo.isLimitAdTrackingEnabled();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result){
                try {
                    JSONObject bridgeData = new JSONObject();
                    bridgeData.put("route", "native");
                    bridgeData.put("action", "blockingCalls");
                    bridgeData.put("advertiserId", advertiserId);
                    bridgeData.put("isLimitAdTracking", limitAdTracking);
                    // Both values go to Flutter as a native route blockingCalls action.
                    FlutterBridge.sendOrQueue(bridgeData.toString(), false, true);
                } catch (Exception e) {e.printStackTrace();}
            }
        }.execute();
    }


    public static void checkForceUpdate() {
        String apiVersion = GameSpecificBridge.getApiVersion();
        if (apiVersion == "0") return;
        updateManager = AppUpdateManagerFactory.create(context);
        // When a flexible download reaches DOWNLOADED, the "1" branch shows the Install dialog and
        // the other branch calls completeUpdate at once. INSTALLING and INSTALLED states return
        // without action.
        InstallStateUpdatedListener listener = new InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(InstallState state) {
                updateManager.getAppUpdateInfo();
                Log.i("Sqflite", "force update install start");
                if (state.installStatus() == InstallStatus.DOWNLOADED) { //CallBack state on install complete
                    if(apiVersion!="0") {
                        try {
                            if (apiVersion == "1") {
                                showUpdateDialog(); //Nudge Type
                            } else {
                                updateManager.completeUpdate(); //Notify Type
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (state.installStatus() == InstallStatus.INSTALLED || state.installStatus() == InstallStatus.INSTALLING) {
                    return;
                } else {
                    state.installStatus();
                }
            }
        };


        Log.i("Sqflite", "this is force update v "+apiVersion);
        // The listener is registered before update info is requested, so a download started from
        // the success handler reports its states to it.
        updateManager.registerListener(listener);
        Task<AppUpdateInfo> appUpdateInfoTask = updateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                try {
                    Log.i("Sqflite","force update start "+appUpdateInfo.updateAvailability());
                    // Only UPDATE_AVAILABLE starts a flow. Update type 0 is flexible and 1 is
                    // immediate, and both use request code 1, so the result comes back to the
                    // activity's onActivityResult with that code.
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        Log.i("Sqflite", "force update available");
                        int available = appUpdateInfo.availableVersionCode();
                        if (apiVersion != "0") {
                            if (appUpdateInfo.isUpdateTypeAllowed(0) && apiVersion == "1") {
                                Log.i("Sqflite", "force update flexible");
                                updateManager.startUpdateFlowForResult(appUpdateInfo, 0, activity, 1); //flexible update available
                            } else if (appUpdateInfo.isUpdateTypeAllowed(1) && apiVersion == "2") {
                                Log.i("Sqflite", "force update immediate");
                                updateManager.startUpdateFlowForResult(appUpdateInfo, 1, activity, 1); //immediate update available
                            }
                        }
                    }
                } catch (Exception e) {e.printStackTrace();}
            }
        });

        // A failed info request is only logged, and no update flow starts.
        appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.i("Sqflite","force update failed");
                e.printStackTrace();
            }
        });
    }

    public static String getAdjustId() {
        return Adjust.getAdid();
    }

    public static String getAdvertiserId() {
        // Runs the lookup on the calling thread and maps any failure to an empty string. Called on
        // the main thread, the library throws, so the result is then empty.
        try {
            AdvertisingIdClient.Info adsInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            String adId = adsInfo.getId();
            return adId;
        } catch (Exception e) {
            return "";
        }
    }

    // returns the battery level in percent
    public static int getBatteryLevel() {
        int batteryLevel;
        // From Lollipop on, the capacity property already gives a percentage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager bm = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
            batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            Intent intent = new ContextWrapper(activity.getApplicationContext()).registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Older releases read the sticky battery broadcast and scale the level to a
            // percentage. For example, level 45 with scale 50 gives 4500 / 50 = 90.
            batteryLevel = (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }

        return batteryLevel;
    }

    public static String getCountry() {
        if (activity == null) {
            Log.i("wordsearch", "Activity not set in getCountry");
            return "";
        }
        String countryCode = "";
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // The ISO country code of the SIM provider, empty when no SIM is present. Errors are
            // logged and also give an empty string.
            countryCode = tm.getSimCountryIso();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return countryCode;
    }

    public static String getCpuAbi() {
        return Build.CPU_ABI;
    }

    public static long getSessionTime() {
        // Server-adjusted time from ServerTime, which is re-synced when the app resumes from the
        // background.
        return ServerTime.currentServerTime();
    }

    public static long getTimeSeconds() {
        // Integer division truncates: 12,999 ms gives 12.
        return getTimeMillis() / 1000;
    }

    public static long getTimeMillis() {
        return System.currentTimeMillis();
    }

    public static int getDeviceHeight() {
        if (activity == null) {
            Log.i("wordsearch", "Activity not set in getDeviceHeight");
            return 0;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        return height;
    }

    public static String getDeviceId() {
        if (context == null) {
            Log.i("wordsearch", "Context not set in getDeviceId");
            return "";
        }
        // ANDROID_ID from secure settings; an empty string means no context was set.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static float getDeviceRefreshRate() {
        float refreshRate = 0;
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // The result stays 0 if the lookup throws, and the error is logged.
            refreshRate = wm.getDefaultDisplay().getRefreshRate();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return refreshRate;
    }

    public static int getDeviceWidth() {
        if (activity == null) {
            Log.i("wordsearch", "Activity not set in getDeviceWidth");
            return 0;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        return width;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int randomInt(int lo, int hi) {
        // lo is inclusive and hi exclusive, so randomInt(1, 100000) yields 1 to 99999; equal
        // bounds return lo.
        return lo + (int) (Math.random() * (hi - lo));
    }

    // get total device memory size in MB
    public static long getTotalMemory() {
        ActivityManager mi = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        mi.getMemoryInfo(info);
        long total = info.totalMem;
        // Bytes are converted to MiB by integer division: 4,294,967,296 bytes gives 4096.
        long totalMB = total / (1024 * 1024);
        return totalMB;
    }

    public static int getVersionCode() {
        if (context == null) {
            Log.i("wordsearch", "Context not set in getVersionCode");
            return 0;
        }
        int appVersionCode;
        try {
            // Reads the legacy int versionCode; a lookup failure yields 0, the same as a missing
            // context.
            appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            appVersionCode = 0;
        }
        return appVersionCode;
    }

    public static String handleDartCall(MethodCall call) {
        // handle some calls on native
        String action = call.argument("a");
        Log.i("wordsearch", "flutter handle Dart Call - action:" + action);
        String ret = null;
        switch (action) {
            case "getOsVersion":
                ret = getOsVersion();
                break;
            case "getCountry":
                ret = getCountry();
                break;
            case "getTotalMemory":
                // Numeric and boolean answers are turned into text by concatenation with an empty
                // string.
                ret = "" + getTotalMemory();
                break;
            case "getDeviceModel":
                ret = getDeviceModel();
                break;
            case "getDeviceWidth":
                ret = "" + getDeviceWidth();
                break;
            case "getDeviceHeight":
                ret = "" + getDeviceHeight();
                break;
            case "getDeviceId":
                ret = getDeviceId();
                break;
            case "versionCode":
                ret = "" + getVersionCode();
                break;
            case "isOnline":
                ret = "" + isOnline();
                break;
            case "getDeviceRefreshRate":
                ret = "" + getDeviceRefreshRate();
                break;
            case "getAdjustId":
                ret = getAdjustId();
                break;
            case "getAdvertiserId":
                ret = getAdvertiserId();
                break;
            case "forceUpdate":
                // The update check is asynchronous, so this returns its action name before any
                // result is known.
                checkForceUpdate();
                ret = "forceUpdate";
                break;
        }
        return ret;
    }

    public static boolean hasNetworkConnectivity() {
        // A check at second 100 is reused for calls at seconds 101 to 104, and a call at second
        // 105 queries again.
        long now = PsUtil.getTimeSeconds();
        long secondsDiff = now-lastNetworkCheck;
        // reuse the cached result for 5 seconds
        if (secondsDiff < 5) return hasNetwork;

        // A missing context returns false without updating the cache time, so the next call
        // retries.
        if (context == null) {
            Log.i("wordsearch", "Context not set in hasNetworkConnectivity");
            return false;
        }
        lastNetworkCheck = now;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any active network counts as online, even one without working internet access.
        if (cm.getActiveNetworkInfo() == null) {
            hasNetwork = false;
        } else {
            hasNetwork = true;
        }
        return hasNetwork;
    }

    public static void init(Activity activity) {
        // The activity doubles as the context. Both must be stored before the helpers below and
        // the device queries at the end run.
        PsUtil.activity = activity;
        PsUtil.context = activity;

        AdIntelligenceLoader.loadAdConfig(activity);
        ErrorLogger.setActivity(activity);

        AppInitializer.setContext(activity);

        FacebookBridge.setActivity(activity);
        AdManager.setContext(activity);
        // Tracking and User get their context here, ahead of Tracking.getInstance below. That call
        // throws without a context, and its constructor asks for the User instance.
        Tracking.setContext(activity);
        User.setContext(activity);

        StartupHook.run(activity);

        RuntimeDataChecker.setup(activity);
        ServerTime.setContext(activity);

        // Tick and finish share one interval, so onFinish fires once after countdownMillis (1500
        // ms by default), after the rest of init has run.
        new CountDownTimer(countdownMillis, countdownMillis) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                FlutterBridge.initEngine(PsUtil.activity);
                FacebookBridge.initialize();
            }
        }.start();

        // Creating these singletons now loads their stored data; a failure is printed and init
        // continues.
        try {
            AdManager.getInstance();
            Tracking.getInstance();
        } catch (Exception e) {
                e.printStackTrace();
        }

        // Device facts are gathered last, once the activity and context are set.
        ErrorLogger.setDeviceInfo(getCpuAbi(), (""+getDeviceWidth()), (""+getDeviceHeight()), getDeviceModel(), getDeviceId(), getCountry(), (""+isOnline()));
    }

    public static boolean isBackgrounded() {
        // True when either activity is not resumed, for example this one resumed and the Flutter
        // host not.
        return !resumed || !FlutterHostActivity.resumed;
    }
}
