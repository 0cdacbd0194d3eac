/*
 * Writes the app's messages to the Android log under the tag wordsearch. Breadcrumbs go at info
 * level through log, and exceptions go at error level with their stack trace and the last device
 * info. Callers format install and notification events into single breadcrumb lines.
 */
package in.mellavo.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The app's error and breadcrumb log. No crash-report service runs here: everything goes to the
 * device log, exceptions with their stack trace and the device info last given.
 */
public class ErrorLogger {
    private static Context context;
    private static Activity activity;
    /**
     * Empty until setDeviceInfo runs, so exceptions logged earlier carry empty brackets.
     */
    private static String deviceInfo = "";

    public static void init(Context newContext) {
        context = newContext;
    }

    public static void setActivity(Activity newActivity) {
        activity = newActivity;
        // The activity also replaces any context set by init.
        context = newActivity;
    }

    public static void initialize() {
        log("Session started");
    }

    public static void setDeviceInfo(String cpuAbi, String width, String height, String model, String deviceId, String country, String online) {
        // Each call replaces the whole string rather than adding to it.
        deviceInfo = "abi=" + cpuAbi + " screen=" + width + "x" + height + " model=" + model
                + " device=" + deviceId + " country=" + country + " online=" + online;
    }

    public static void log(String message) {
        Log.i("wordsearch", "log: " + message);
    }

    public static void logException(Exception e) {
        Log.e("wordsearch", "exception: " + e + " [" + deviceInfo + "]", e);
    }

    public static void logEvent(String day, String slot, String name, String textOrImage) {
        log("notif sent: day=" + day + " slot=" + slot + " name=" + name + " type=" + textOrImage);
    }

    /**
     * Each value is URL-encoded, so a source of google play logs as google+play; a null argument
     * makes encode throw a NullPointerException.
     */
    public static void logInstallInfo(String action, String source, String medium, String term, String content, String campaign) throws UnsupportedEncodingException {
        log("install: action=" + URLEncoder.encode(action, "UTF-8")
                + "&utm_source=" + URLEncoder.encode(source, "UTF-8")
                + "&utm_medium=" + URLEncoder.encode(medium, "UTF-8")
                + "&utm_term=" + URLEncoder.encode(term, "UTF-8")
                + "&utm_content=" + URLEncoder.encode(content, "UTF-8")
                + "&utm_campaign=" + URLEncoder.encode(campaign, "UTF-8"));
    }

    public static void onAppResumed() {
        log("App back in the foreground");
    }
}
