/*
 * Schedules the game's daily local notifications with AlarmManager, each under a numbered slot
 * used as the PendingIntent request code. It cancels them by rebuilding matching intents. Daily
 * times come from GameConfig, so setupDailyAlarm reloads the config first, and slot 5 is kept for
 * a one-off test alarm. It also reads files the Flutter side keeps in the app data directory and
 * reports the last process exit reason. As an instance, it passes the purchase verification result
 * on to Flutter. Methods that use the context need setContext first.
 */
package in.mellavo;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.ApplicationExitInfo;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import c.a.a.j1.i_2;
import c.a.a.j1.j_2;
import c.a.a.j1.l;

import in.mellavo.common.ErrorLogger;
import in.mellavo.common.PsUtil;
import in.mellavo.common.Tracking;
import in.mellavo.common.s.FlutterBridge;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONObject;

public class NotificationScheduler implements l {

    /**
     * Shared by all static methods and instances. While it is null, the path helpers and
     * scheduleAlarm throw NullPointerException, and only setupDailyAlarm checks for it.
     */
    private static Context context;

    // starts the purchase verification; the result arrives in a()
    public static void requestPurchaseVerification(String item, String pd,String dp) {

        // A fresh instance serves as the callback; it has no fields, so any instance behaves the
        // same.
        j_2.c(item, pd,dp, new NotificationScheduler());

    }

    // cancels the alarms in slots [minSlotNumber, maxSlotNumber)
    private static void cancelAlarms(int minSlotNumber, int maxSlotNumber) {
        Log.d("wordsearch", "notif: cancelling older pending alarms in range " + minSlotNumber + ":" + maxSlotNumber);
        // Cancelling needs a PendingIntent equal to the scheduled one, with the same receiver and
        // request code. Extras do not count, so these bare intents match alarms set with an "info"
        // extra. With 1 and 6 the loop clears slots 1 to 4.
        for (int i = minSlotNumber; i < maxSlotNumber; i++) {
            // slot 5 is left to the test notification
            if (i == 5) {
                continue;
            }
            try {

                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
            } catch (Exception e) {
                Log.d("wordsearch", "notif: some error occured while cancelling alarms");
                // A failure ends the loop, so slots after the failing one stay scheduled.
                return;
            }
        }
    }


    public static String readStream(InputStream stream) {
        // Convert stream to string and return it
        try (BufferedReader r = new BufferedReader(new InputStreamReader(stream))) {
            StringBuilder total = new StringBuilder();
            for (String line; (line = r.readLine()) != null; ) {
                total.append(line).append('\n');
            }
            return total.toString();
        } catch (Exception e) {
            Log.i("wordsearch", "game: convertStreamToString exception " + e.getMessage());
        }
        return "";
    }

    public static int getDayOfYear() {
        Calendar cal = Calendar.getInstance();
        // Day of the year in the default time zone, from 1 to 366.
        return cal.get(Calendar.DAY_OF_YEAR);
    }

    public static String getAppDataPath() {
        // Parent of the files directory, which is the app's data directory.
        return NotificationScheduler.context.getFilesDir().getParentFile().getAbsolutePath();
    }

    public static String getFlutterFilePath(String name) {
        // For "ws_native_data.json" this gives <data dir>/app_flutter/flutter-ws_native_data.json.
        return getAppDataPath() + "/app_flutter/flutter-" + name;
    }

    public static void initializeApp() {
        PsUtil.sendAdvertiserId();
        ErrorLogger.initialize();
    }

    public static boolean isSupported(String method, String argData) {
        return false;
    }

    public static void sendTestNotification() {
        final int TEST_SLOT = 5;
        Calendar timeNow = Calendar.getInstance();
        // Calendar.add carries over, so 10:59:58 becomes 11:00:03.
        timeNow.add(Calendar.SECOND, 5);
        int hour = timeNow.get(Calendar.HOUR_OF_DAY);
        int minute = timeNow.get(Calendar.MINUTE);
        int second = timeNow.get(Calendar.SECOND);
        // scheduleAlarm neither moves slot 5 to tomorrow nor repeats it, so this alarm fires once.
        scheduleAlarm(TEST_SLOT, hour, minute, second);
    }

    public static void setContext(Context context) {
        NotificationScheduler.context = context;
    }

    public static boolean scheduleAlarm(int slotNumber, int hour, int min, int second) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        JSONObject data = new JSONObject();
        try {
            // The receiver gets the slot back as the "type" field of the "info" JSON extra.
            data.put("type", slotNumber);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        Bundle bundle = new Bundle();
        bundle.putString("info", data.toString());
        intent.putExtras(bundle);
        // request codes need to be unique to easily cancel them
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, slotNumber, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar cal = Calendar.getInstance();
        int todayHour = cal.get(Calendar.HOUR_OF_DAY);
        int todayMin = cal.get(Calendar.MINUTE);
        boolean didFire = false;
        // A time counts as passed when its hour and minute are at or before the current ones;
        // seconds are ignored. At 14:20 a 13:05 slot has passed and moves to tomorrow, while at
        // 12:59 it stays today.
        if ((todayHour == hour && todayMin >= min) || todayHour > hour) {
            didFire = true;
        }
        if (didFire == true && slotNumber != 5) {
            cal.add(Calendar.DATE, 1);
        }
        int todayHour12hrs = hour - 12;
        cal.set(Calendar.HOUR, todayHour12hrs);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.AM_PM, Calendar.PM);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Clears any earlier alarm for this slot, so a slot holds at most one alarm.
        alarmManager.cancel(pendingIntent);
        if (slotNumber == 5) {
            // test notification fires exactly
            alarmManager.setExact(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
        } else {
            // Repeats every 86,400,000 ms (24 hours). The timing is inexact, so the system may
            // shift delivery, and RTC does not wake a sleeping device.
            alarmManager.setInexactRepeating(AlarmManager.RTC, cal.getTimeInMillis(), 24 * 60 * 60 * 1000, pendingIntent);
        }
        Log.i("wordsearch", "notif: Setting up alarm in Android: " + slotNumber + " " + cal.getTime());
        return true;
    }

    public static void setupDailyAlarm() {
        // Returns without changes when no context was set, leaving earlier alarms in place.
        if (NotificationScheduler.context == null) {
            Log.i("wordsearch", "notif: Context not set in setupDailyAlarm");
            return;
        }

        GameConfig gameConfig = null;

        try{
            // getInstance throws without a GameConfig context, so this context is lent to it when
            // none is set. The call also rereads the config file.
            if(!GameConfig.isContextSet()){
                GameConfig.setContext(NotificationScheduler.context);
            }
            gameConfig =  GameConfig.getInstance();
        }
        catch (Exception exception){
            ErrorLogger.logException(exception);
            return;
        }
        // cancel any older scheduled notifications
        int slot = 1;
        final int lastNotifSlot = 6;
        // Clears slots 1 to 4 before rescheduling; slot 2 is cleared and not rescheduled here.
        cancelAlarms(slot, lastNotifSlot);
        int alarmMinute = gameConfig.getAlarmMinute();
        // All three slots share the configured minute, so with alarmMinute 30 they fire at 13:30,
        // 18:30 and 19:30.
        scheduleAlarm(1, 13, alarmMinute, 0); // 1pm
        scheduleAlarm(3, 18, alarmMinute, 0); // 6pm
        scheduleAlarm(4, 19, alarmMinute, 0); // 7pm
    }

    public static void logExitReasons() {
        try {
            // Exit records are read only on API 30 and later; on older versions nothing is sent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // requires API 30
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                Iterator<ApplicationExitInfo> exitInfos =
                        activityManager.getHistoricalProcessExitReasons("in.mellavo.wordsearch", 0, 0).iterator();
                // Only the first record the iterator yields is reported.
                if (exitInfos.hasNext()) {
                    final ApplicationExitInfo item = exitInfos.next();
                    Log.d("wordsearch", "exit info: reason: " + item.getReason() + ", timestamp: " +
                            item.getTimestamp() + ", description: " + item.getDescription());
                    Tracking.sendSync("debug", "app_close_reason", String.valueOf(item.getReason()),
                            String.valueOf(item.getTimestamp()), item.getDescription(), "", "",
                            "", "");
                }
            }
        } catch (Exception e) {
            // Any exception is reported as a separate debug event carrying the exception text.
            Tracking.sendSync("debug", "app_close_reason_err", e.toString(),
                    "", "", "", "",
                    "", "");
        }
    }

    @Override
    public void a(c.a.a.j1.g_2 result) {
        // forwards the verification status to Flutter
        String status = "Not verified";
        // result.a() is compared with three i_2 constants, and any other value keeps "Not
        // verified".
        if (result.a() == i_2.ADJPVerificationStatePassed) {
            status = "Passed";
        }
        else if (result.a() == i_2.ADJPVerificationStateFailed) {
            status = "Failed";
        }
        else if (result.a() == i_2.ADJPVerificationStateUnknown) {
            status = "Unknown";
        }

        try {
            JSONObject object = new JSONObject();
            object.put("route", "native");
            object.put("action", "adjustPurchaseVerification");
            object.put("status", status);
            // A JSON error drops the message without any report.
            FlutterBridge.sendOrQueue(object.toString(), false, true);
        }
        catch (Exception e) {
        }

    }
}
