/*
 * Turns an alarm broadcast carrying a JSON "info" extra into at most one local notification, then
 * lets the process exit if the app is not running. onReceive sets up the helper singletons and
 * reads the player's last login and reward day. It works out whether the player is current or
 * lapsed and how many days have passed. Only between 07:00 and 22:59 does it dispatch on the alarm
 * type. Each type's handler fills in a NotificationBuilder and hands it to sendNotification. That
 * method checks app state and a per-day limit, posts the notification and records send counts and
 * times in the "notifPrefs" preferences.
 */
package in.mellavo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import in.mellavo.common.ErrorLogger;
import in.mellavo.common.AppInitializer;
import in.mellavo.common.PsUtil;
import in.mellavo.common.Tracking;
import in.mellavo.wordsearch.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The day fields, the category and the force flag are instance state: onReceive fills them in, and
 * the send methods read them later in the same call.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Kept from onReceive so that the helpers can build notifications and reach preferences
     * without a parameter.
     */
    private Context mContext = null;

    /**
     * Shared by every receiver in the process and set only through setAppLive and
     * setAppBackground; together they decide whether a send is suppressed and whether the process
     * is later ended.
     */
    private static boolean isAppLive = false, isAppBackground = false;
    /**
     * Set once ErrorLogger.init succeeds; logException reports only while it is true.
     */
    public static boolean loggable;
    /**
     * Game state singleton, fetched in onReceive; it supplies the login day, reward day, daily
     * reward and quest flags.
     */
    GameConfig progress;

    // enums
    public enum SkipReason {
        /**
         * Skip reasons are written into the log lines; the tracking calls pass lowercase strings,
         * which for EARLY_OR_LATE come from the enum itself.
         */
        SENT_RECENTLY, C_0, C_NO_MATCH, C_SENT_RECENTLY, L_0, L_NO_MATCH, L_SENT_RECENTLY, NO_LIVES, DB_GRANTED, PU_DIFFERENT, EARLY_OR_LATE
    }

    /**
     * notifType is the alarm slot from the JSON "type"; notifCategory is the content variant
     * picked by sendCNotif or sendLNotif and then logged.
     */
    private int notifType = 0, notifCategory = 0;
    /**
     * Either "C" plus the reward day for current players, or "L" plus the lapsed days; it is sent
     * with every tracking event and placed in the click intent.
     */
    private String trackDay = "";
    private int lastLogin = 0, rewardDay = 0, curDay = 0, lapsedDays = 0;
    private boolean curPlayer = false;
    /**
     * Starts true and is cleared once the alarm JSON parses; only the reward milestone sets it
     * back, which makes that send skip the app-open check and the daily limit.
     */
    private boolean forceSend = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            mContext = context;
            // A failed logger init is swallowed so that notification handling still runs, and
            // loggable keeps whatever value it already had.
            try {
                ErrorLogger.init(context);
                loggable = true;
            } catch (Exception e) {
            }
            // Every helper is given the receiver's context before any of them is used, because the
            // alarm can fire while no activity has set them up.
            PsUtil.setContext(context);
            AppInitializer.setContext(context);
            GameConfig.setContext(context);
            NotificationScheduler.setContext(context);
            Tracking.setContext(context);
            progress = GameConfig.getInstance();
            Bundle extras = intent.getExtras();
            String info = extras.getString("info");

            // Without the info payload there is nothing to dispatch; returning here also skips
            // scheduleAppExit.
            if (info == null) {
                Tracking.track("local", "info_null", "", "", "", "", "", "1", "");
                return;
            }

            JSONObject infoJson = new JSONObject(info);
            notifType = infoJson.getInt("type");
            Tracking.track("local", "alarm_received", "", "", "" + notifType, "", "", "1", "");
            Log.i("wordsearch", "notif: alarm received: " + notifType);
            forceSend = false;
            lastLogin = progress.getLastLoginDay();
            rewardDay = progress.getRewardDay();
            // Example: lastLogin 10 and curDay 14 give lapsedDays 14 - 10 - 1 = 3, so trackDay
            // becomes "L3".
            curDay = NotificationScheduler.getDayOfYear() - 1;
            lapsedDays = curDay - lastLogin - 1;
            // Handles a year rollover: lastLogin 360 and curDay 2 give 2 - 360 - 1 = -359, and
            // adding 365 gives 6.
            if (lapsedDays < 0)
                lapsedDays += 365;
            // A last login of 0, today or yesterday counts as a current player; a login yesterday
            // already gives lapsedDays 0.
            curPlayer = (lastLogin == 0 || lastLogin == curDay || lastLogin == curDay - 1 || lapsedDays == 0);
            trackDay = (curPlayer ? "C" + rewardDay : "L" + lapsedDays);
            Log.d("wordsearch", "notif: lastLogin" + lastLogin + ", curDay" + curDay + ", lapsedDays" + lapsedDays + ", curPlayer" + curPlayer + ", trackDay" + trackDay);
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // The window runs from 07:00 through 22:59; outside it the alarm is only tracked as
            // early_or_late.
            if (hour < 23 && hour >= 7) {
                Tracking.track("local", "trigger_notif", "", "", "" + notifType, "", "", "1", "");
                Log.i("wordsearch", "notif: notif params: " + lastLogin + ": " + rewardDay + ": " + curDay + ": " + lapsedDays + ": " + curPlayer + ": " + trackDay);

                // Types 1 and 3 both go through the 12-hour gate in sendIfDue; type 4 sends the
                // quest reminder and type 5 the reward milestone. Any other type sends nothing but
                // still schedules the exit.
                switch (notifType) {
                    case 1:
                        handleTypeOne();
                        break;
                    case 3:
                        handleTypeThree();
                        break;
                    case 4:
                        sendTypeFourNotif();
                        break;
                    case 5:
                        sendRewardMilestone();
                        break;
                }
            } else {
                // This early return also skips scheduleAppExit.
                Log.i("wordsearch", "notif: NO-NOTIF :: " + SkipReason.EARLY_OR_LATE);
                Tracking.track("local", "not_sent", trackDay, "", "" + notifType, "", SkipReason.EARLY_OR_LATE.toString().toLowerCase(), "1", "");
                return;
            }

        } catch (Exception e) {
            // A parse or lookup failure is reported and logged; the exit is still scheduled after
            // the try.
            logException(e);
            Log.i("wordsearch", "notif: exception " + e.getMessage());
        }

        scheduleAppExit();
    }

    /**
     * Gates the type 1 and 3 alarms on the time of the last send, then chooses the current or
     * lapsed variant. Example: the last send 5 hours ago gives 18000 seconds, which is below
     * 43200, so the alarm is tracked as sent_recently.
     */
    void sendIfDue() {
        // The last send time is stored in milliseconds; the 43200 threshold is 12 hours in seconds.
        long secsSinceLastNotif = (PsUtil.getTimeMillis() - getLastNotifTime()) / 1000;
        boolean wasRecent = false;

        if (secsSinceLastNotif < 43200L)
            wasRecent = true;

        if (wasRecent == true) {
            Tracking.track("local", "not_sent", trackDay, "", "" + notifType, "", "sent_recently", "1", "");
            Log.i("wordsearch", "notif: NO-NOTIF ::" + SkipReason.L_SENT_RECENTLY + " NOTIF-TYPE :: " + trackDay);
        } else {
            // The choice rests on curPlayer from onReceive, so onReceive must have run first.
            if (curPlayer)
                sendCNotif();
            else
                sendLNotif();
        }
    }

    void handleTypeOne() {
        sendIfDue();
    }

    /**
     * Current players get a daily reward notification while one is active, and otherwise the
     * "brain" one.
     */
    void sendCNotif() {
        NotificationBuilder nb = new NotificationBuilder(mContext);
        boolean hasRewardTask = false;

        // The window opens at the stored reward time and lasts 86400 seconds. With a reward time
        // of 1000, any curTime from 1000 to 87399 counts as active.
        if (progress.getDailyRewardValid()) {
            long curTime = PsUtil.getTimeSeconds();
            // The reward counts as active only within a day opening at the stored reward time,
            // both in epoch seconds as the game keeps its times.
            if (curTime >= progress.getDailyRewardTime() && curTime < progress.getDailyRewardTime() + 86400L) {
                notifCategory = 5;

                hasRewardTask = true;
                nb.setPrimaryIcon(R.drawable.not_1);
                nb.setBackgroundRes(R.drawable.not_c_bg2);

                // A claimed reward gets the milestone art. Otherwise odd rounds use the round-1
                // art and even rounds the round-2 art; round 3, for example, gives 3 % 2 == 1.
                if (progress.getDailyRewardClaimed()) {
                    nb.setText("daily_reward_milestone");
                    nb.setSecondaryIcon(R.drawable.not_m1);
                    nb.setTertiaryIcon(R.drawable.not_m2);
                    nb.setQuaternaryIcon(R.drawable.not_m3);
                } else {
                    if (progress.getDailyRewardRound() % 2 == 1) {
                        nb.setText("daily_reward_1");
                        nb.setSecondaryIcon(R.drawable.not_r1s1);
                        nb.setTertiaryIcon(R.drawable.not_r1s2);
                        nb.setQuaternaryIcon(R.drawable.not_r1s3);
                    } else {
                        nb.setText("daily_reward_2");
                        nb.setSecondaryIcon(R.drawable.not_r2s1);
                        nb.setTertiaryIcon(R.drawable.not_r2s2);
                        nb.setQuaternaryIcon(R.drawable.not_r2s3);
                    }
                }
            }
        }

        // The fallback also applies when the reward is valid but outside its window.
        if (hasRewardTask == false) {
            notifCategory = 4;
            nb.setText("brain");

            nb.setPrimaryIcon(R.drawable.not_0);
            nb.setSecondaryIcon(R.drawable.not_00);
            // Type 3 alarms use the b2/b3 art and the others b1/b0; sendLNotif makes the same
            // choice for category 4.
            if (notifType == 3) {
                nb.setTertiaryIcon(R.drawable.not_b2);
                nb.setQuaternaryIcon(R.drawable.not_b3);
            } else {
                nb.setTertiaryIcon(R.drawable.not_b1);
                nb.setQuaternaryIcon(R.drawable.not_b0);
            }
            nb.setBackgroundRes(R.drawable.not_c_bg1);
        }

        sendNotification(nb);
        Log.i("wordsearch", "notif: sending C notif: " + notifCategory);
    }

    void handleTypeThree() {
        sendIfDue();
    }

    /**
     * Quest reminders bypass the 12-hour gate, and saveLastNotifTime does not stamp them, since
     * that happens only for types 1 and 3.
     */
    void sendTypeFourNotif() {
        sendQuestNotif();
    }

    private void sendQuestNotif() {
        // Send daily quest notifications
        if (curPlayer == true && progress.shouldShowDailyQuestNotif() && !progress.isDailyQuestCompleted()) {
            // Sent only to current players whose quest reminder is due and not yet completed;
            // otherwise nothing is sent or tracked.
            NotificationBuilder nb = new NotificationBuilder(mContext);
            nb.setPrimaryIcon(R.drawable.not_1);
            nb.setBackgroundRes(R.drawable.not_c_bg1);
            nb.setText("daily_quest");
            nb.setSecondaryIcon(R.drawable.not_d);
            nb.setTertiaryIcon(R.drawable.not_d1);
            nb.setQuaternaryIcon(R.drawable.not_d2);
            sendNotification(nb);
        }
    }

    private void sendRewardMilestone() {
        // Setting this before sendNotification makes the milestone go out even while the app is in
        // the foreground and past the daily limit.
        forceSend = true;
        NotificationBuilder nb = new NotificationBuilder(mContext);
        nb.setPrimaryIcon(R.drawable.not_1);
        nb.setBackgroundRes(R.drawable.not_c_bg2);
        nb.setText("daily_reward_milestone");
        nb.setSecondaryIcon(R.drawable.not_m1);
        nb.setTertiaryIcon(R.drawable.not_m2);
        nb.setQuaternaryIcon(R.drawable.not_m3);
        sendNotification(nb);
    }

    /**
     * Maps lapsedDays to a content category. Some days have a fixed category; from day 27 on, a
     * reminder goes out every 7 days.
     */
    void sendLNotif() {
        boolean notifreq = true;

        switch (lapsedDays) {
            case 1:
            case 2:
            case 4:
            case 6:
            case 7:
            case 9:
            case 12:
            case 13:
            case 22:
            case 23:
            case 24:
                notifCategory = 1;
                break;
            case 5:
                notifCategory = 3;
                break;
            // Days 10, 14 and 25 all fall through to category 2.
            case 25:
            case 10:

            case 14:
                notifCategory = 2;
                break;
            case 3:
            case 8:
            case 11:
                // On days 3, 8 and 11 notifCategory is set only when the daily reward is valid;
                // otherwise it keeps its earlier value.
                if (progress.getDailyRewardValid())
                    notifCategory = 5;
                break;
            // lapsedDays values below 27 that are not listed leave notifreq true and notifCategory
            // unchanged.
            default:
                if (lapsedDays >= 27) {
                    // From day 27 on, a reminder goes out when (lapsedDays - 27) % 14 is 0 or 7.
                    // That gives days 27, 34, 41 and 48; day 30 gives 3, so it is skipped.
                    if ((lapsedDays - 27) % 14 == 0 || (lapsedDays - 27) % 14 == 7) {
                        notifCategory = 1;
                    } else {
                        notifreq = false;
                    }
                }
        }

        if (notifreq == false) {
            Tracking.track("local", "not_sent", trackDay, "", "" + notifType, "", "no_match", "1", "");
            Log.i("wordsearch", "notif: NO-NOTIF ::" + SkipReason.L_NO_MATCH + " NOTIF-TYPE :: " + trackDay);
        } else {
            NotificationBuilder nb = new NotificationBuilder(mContext);

            // A category outside 1 to 5 reaches default and returns with no send and no tracking
            // event.
            switch (notifCategory) {
                case 1: {
                    nb.setText("hint");
                    nb.setPrimaryIcon(R.drawable.not_0);
                    nb.setSecondaryIcon(R.drawable.not_h1);
                    nb.setTertiaryIcon(R.drawable.not_h2);
                    nb.setQuaternaryIcon(R.drawable.not_h3);
                    nb.setBackgroundRes(R.drawable.not_c_bg2);
                    break;
                }
                case 2: {
                    nb.setText("puzzle");
                    nb.setPrimaryIcon(R.drawable.not_0);
                    nb.setSecondaryIcon(R.drawable.not_p1);
                    nb.setTertiaryIcon(R.drawable.not_p2);
                    nb.setQuaternaryIcon(R.drawable.not_p3);
                    nb.setBackgroundRes(R.drawable.not_c_bg1);
                    break;
                }
                case 3: {
                    nb.setText("country");
                    nb.setPrimaryIcon(R.drawable.not_0);
                    nb.setSecondaryIcon(R.drawable.not_c1);
                    nb.setTertiaryIcon(R.drawable.not_c2);
                    nb.setQuaternaryIcon(R.drawable.not_c3);
                    nb.setBackgroundRes(R.drawable.not_c_bg1);
                    break;
                }
                case 4: {
                    nb.setText("brain");
                    nb.setPrimaryIcon(R.drawable.not_0);
                    nb.setSecondaryIcon(R.drawable.not_00);
                    if (notifType == 3) {
                        nb.setTertiaryIcon(R.drawable.not_b2);
                        nb.setQuaternaryIcon(R.drawable.not_b3);
                    } else {
                        nb.setTertiaryIcon(R.drawable.not_b1);
                        nb.setQuaternaryIcon(R.drawable.not_b0);
                    }
                    nb.setBackgroundRes(R.drawable.not_c_bg1);
                    break;
                }
                case 5: {
                    nb.setPrimaryIcon(R.drawable.not_1);
                    nb.setBackgroundRes(R.drawable.not_c_bg2);
                    nb.setText("daily_reward_1");
                    nb.setSecondaryIcon(R.drawable.not_r1s1);
                    nb.setTertiaryIcon(R.drawable.not_r1s2);
                    nb.setQuaternaryIcon(R.drawable.not_r1s3);
                    break;
                }
                default:
                    return;
            }
            sendNotification(nb);
            Log.i("wordsearch", "notif: sending L notif: " + notifCategory);
        }
    }

    ///////////////// helpers ///////////////////////

    private boolean sendNotification(NotificationBuilder notifBuilder) {
        // Creating the channel on Android O and later is required before a notification can be
        // posted there. Doing it again with the same id only updates the existing channel.
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(AppConstants.appName, "WordJam", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        String trackingDesc = notifBuilder.getText();
        // Non-forced sends are dropped while the app is live and in the foreground, and they are
        // tracked as app_open.
        if (forceSend == false && isAppLive && !isAppBackground) {
            Log.i("wordsearch", "notif:  Not sending notif as the app is open");
            Tracking.track("local", "not_sent", trackDay, trackingDesc, "" + notifType, "image", "app_open", "1", "");
            return false;
        }

        // A device that blocks notifications does not stop the post here. trackBlock only changes
        // the final tracking event to not_sent with reason trackBlock.
        int trackBlock = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && notificationManager != null) {
            if (notificationManager.areNotificationsEnabled() == false) {
                trackBlock = 1;
                Log.d("wordsearch", "notif: System notification status - blocked in this device :'-(");
            }
        }

        // The check comes before the post, while the count is incremented only after a successful
        // post.
        if (forceSend == false && isDailyLimitReached()) {
            Tracking.track("local", "not_sent", trackDay, trackingDesc, "" + notifType, "image", "limit_reached", "1", "");
            return false;
        }

        // The extras record the source, day, text and slot. SINGLE_TOP lets a running MainActivity
        // receive them without a second copy being created.
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("from", "local");
        bundle.putString("day", trackDay);
        bundle.putString("notifName", trackingDesc);
        bundle.putString("notifSlot", "" + notifType);
        bundle.putString("textOrImage", "image");
        intent.putExtras(bundle);
        Log.i("wordsearch", "Click tracking - on send:" + trackDay + ":" + trackingDesc + ":" + notifType + ":" + "image");

        // The time is truncated to int and used as the request code, so each send gets its own
        // PendingIntent rather than updating an earlier one.
        int id = (int) PsUtil.getTimeMillis();

        PendingIntent pending = PendingIntent.getActivity(mContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Create the notification
        String title = notifBuilder.getTitle();
        String text = notifBuilder.getText();
        Bitmap largeIcon = notifBuilder.getLargeIcon();
        int smallIcon = notifBuilder.getSmallIcon();
        RemoteViews smallView = notifBuilder.createCompactView();
        RemoteViews largeView = notifBuilder.createExpandedView();
        Notification notification = null;

        // Different notification builders for different SDKs
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Before Jelly Bean the custom views are not used; a plain title and big-text
            // notification is built instead.
            notification = buildLegacyNotification(pending, title, text, largeIcon);
        } else {
            Notification.Builder m_notificationBuilder = new Notification.Builder(mContext)
                    .setContentIntent(pending)
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(smallIcon)
                    .setAutoCancel(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                m_notificationBuilder.setChannelId(AppConstants.appName);
            }

            // Android N and later take both custom layouts through the builder. Older versions set
            // the compact view with setContent and assign the expanded view to bigContentView
            // after build.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (smallView != null)
                    m_notificationBuilder.setCustomContentView(smallView);
                if (largeView != null)
                    m_notificationBuilder.setCustomBigContentView(largeView);
                notification = m_notificationBuilder.build();
            } else {
                if (smallView != null)
                    m_notificationBuilder.setContent(smallView);
                notification = m_notificationBuilder.build();
                if (largeView != null)
                    notification.bigContentView = largeView;
            }
        }

        // The fixed id means each post replaces whatever notification this receiver showed before.
        notificationManager.notify(10022, notification);

        // The daily count is recorded after every post, including a blocked one. saveLastNotifTime
        // stamps the time only for types 1 and 3.
        recordNotifSent();
        saveLastNotifTime();

        if (trackBlock == 1)
            Tracking.track("local", "not_sent", trackDay, trackingDesc, "" + notifType, "image", "trackBlock", "1", "");
        else
            Tracking.track("local", "sent", trackDay, trackingDesc, "" + notifType, "image", "", "1", "");

        ErrorLogger.logEvent(trackDay, "" + notifType, trackingDesc, "image");

        return true;
    }

    @SuppressWarnings("deprecation")
    private Notification buildLegacyNotification(
            PendingIntent pendingIntent,
            String title,
            String message,
            Bitmap bitmap) {
        // The channel id is passed to the compat builder and set again for O and later, matching
        // the channel created in sendNotification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, AppConstants.appName);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setContentIntent(pendingIntent);
        builder.setLargeIcon(bitmap);
        // The small icon here is a fixed resource rather than the builder's own small icon.
        builder.setSmallIcon(R.drawable.wope_notification_small);
        builder.setShowWhen(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(message);
        builder.setStyle(style);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(AppConstants.appName);
        }
        return builder.build();
    }

    /**
     * One private preferences file holds last_daily_notif, times_sent and date_sent.
     */
    private SharedPreferences getMyPrefs() {
        return mContext.getSharedPreferences("notifPrefs", Context.MODE_PRIVATE);
    }

    private void saveLastNotifTime() {
        boolean saveNeeded = false;
        SharedPreferences prefs = getMyPrefs();

        // Only the types gated by sendIfDue store a last-send time, so quest and milestone sends
        // do not hold back the next daily alarm.
        if (notifType == 1 || notifType == 3)
            saveNeeded = true;

        if (saveNeeded) {
            long lastNotifTime = PsUtil.getTimeMillis();
            Log.d("wordsearch", "notif: sent recently updated: " + lastNotifTime);
            prefs.edit().putLong("last_daily_notif", lastNotifTime).apply();
        }
    }

    /**
     * It returns 0 when nothing has been saved yet, so the first check always sees more than 12
     * hours elapsed.
     */
    private long getLastNotifTime() {
        return getMyPrefs().getLong("last_daily_notif", 0);
    }

    /**
     * Counts the sends made on the current calendar date, resetting when the stored date differs.
     * Example: a stored "01/01/2000" gives a count of 0, which becomes 1 after this send.
     */
    private void recordNotifSent() {
        SharedPreferences prefs = getMyPrefs();
        // The -1 default is overwritten, because a first call also meets the date mismatch and
        // resets the count to 0.
        int timesSent = prefs.getInt("times_sent", -1);
        String dateSent = prefs.getString("date_sent", "01/01/2000");

        // get today's date
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String dateToday = sdf.format(cal.getTime());

        // if the date is different, reset counter to 0
        if (!dateSent.equals(dateToday))
            timesSent = 0;

        // Update for the next time
        timesSent++;
        // The date and the count are written together so that isDailyLimitReached always compares
        // the count against the date it belongs to.
        Log.d("wordsearch", "notif: notif limit: times sent on " + dateToday + " is " + timesSent);
        prefs.edit().putString("date_sent", dateToday).putInt("times_sent", timesSent).apply();
    }

    /**
     * Reports true only when the stored date is today and at least 3 sends were recorded on it. A
     * count of 2 today, or any count on an older date, leaves room to send.
     */
    private boolean isDailyLimitReached() {
        SharedPreferences prefs = getMyPrefs();
        int notifLimit = 3;
        int timesSent = prefs.getInt("times_sent", -1);
        String dateSent = prefs.getString("date_sent", "01/01/2000");

        // get today's date
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String dateToday = sdf.format(cal.getTime());

        // The default "01/01/2000" never matches today, so a missing record always reads as under
        // the limit.
        if (timesSent < notifLimit || !dateSent.equals(dateToday)) {
            // Limit not reached
            Log.d("wordsearch", "notif: notif limit: " + notifLimit + ", times sent on " + dateSent + " is " + timesSent + ", limit reached not reached");
            return false;
        } else {
            Log.d("wordsearch", "notif: notif limit: " + notifLimit + ", times sent on " + dateSent + " is " + timesSent + ", limit reached");
            return true;
        }
    }

    /**
     * If the app is not live, the process ends itself after 120000 ms, which is 2 minutes, so that
     * an alarm-only start does not keep it running.
     */
    private void scheduleAppExit() {
        Log.i("wordsearch", "exit application :: appLive: " + isAppLive);
        if (!isAppLive) {
            Timer killTimer = new Timer();
            killTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // The flag is read again when the timer fires, so an app opened during
                        // those 2 minutes is not ended.
                        if (!isAppLive) {
                            Log.i("wordsearch", "exit application");
                            System.exit(0);
                        }
                    } catch (Exception ex) {
                        logException(ex);
                    }
                }
            }, 120000);
        }
    }

    /**
     * This flag suppresses foreground sends and cancels the pending exit.
     */
    static public void setAppLive(boolean appLive) {
        AlarmReceiver.isAppLive = appLive;
    }

    /**
     * This flag only matters while isAppLive is true. A live app in the background still gets
     * notifications.
     */
    static public void setAppBackground(boolean appBackground) {
        AlarmReceiver.isAppBackground = appBackground;
    }

    /**
     * Reports only after ErrorLogger.init has succeeded in some call, because reporting through an
     * uninitialised logger could fail in turn.
     */
    private void logException(Exception ex) {
        if (loggable) {
            ErrorLogger.logException(ex);
        }
    }
}
