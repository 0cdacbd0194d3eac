/*
 * Calls AlarmReceiver.onReceive directly with an intent whose info JSON holds a type, after
 * writing the game's native data file. It then inspects the notification posted under id 10022.
 * setUp marks the app live and in the background and puts local time at noon, so sends pass the
 * hour window unless a test changes these. Each check clears notifPrefs, so gaps and daily counts
 * from earlier sends don't carry over. sent() reads the click intent's notifName and day extras to
 * tell which category was chosen.
 */
package in.mellavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Local notifications that AlarmReceiver posts for the alarms the game schedules. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * The default is saved before atHour changes it, because that change is JVM-wide and would
     * leak into later tests without restoreZone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;

    @Before
    public void setUp() throws Exception {
        DartSide.server();
        app = RuntimeEnvironment.getApplication();
        AlarmReceiver.setAppLive(true);
        // Live and in the background is the state in which non-milestone types are sent; see
        // heldWhileTheGameIsOpenExceptMilestones.
        AlarmReceiver.setAppBackground(true);
        atHour(12);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Sets the default time zone so that the local hour is the one given. */
    private static void atHour(int hour) {
        // Example: UTC hour 20 and wanted hour 7 give -13, which is shifted to +11, since zones
        // only run from GMT-12 to GMT+14.
        int offset = hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        if (offset > 14) offset -= 24;
        if (offset < -12) offset += 24;
        // %+03d forces a sign and two digits, e.g. GMT+11:00 or GMT-05:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    /** The game's native data: a current player unless keys say otherwise. */
    private static String game(Object... keysAndValues) throws Exception {
        // Every flag is false and every number is zero, so only the keys a test passes change the
        // outcome.
        JSONObject data = new JSONObject("{\"cl\":0,\"ll\":0,\"drv\":false,\"drndr\":0,\"drndt\":0,\"drmrd\":false,\"ssdqn\":false,\"idqc\":false,\"tr\":\"\"}");
        // Keys and values alternate, and a later put replaces the default for the same key. An odd
        // count throws on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return data.toString();
    }

    /** The stored last-login day that makes the player lapsed by the given days. */
    private static int lapsed(int days) {
        // Example: on day 40, lapsed(5) stores 40-1-5-1 = 33, which the tests expect to yield
        // category L5.
        int lastLogin = NotificationScheduler.getDayOfYear() - 1 - days - 1;
        // Zero or less wraps back by 365, e.g. day 3 with lapsed(5) gives -4+365 = 361.
        return lastLogin <= 0 ? lastLogin + 365 : lastLogin;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("notifPrefs", Context.MODE_PRIVATE);
    }

    /**
     * The game data is written first because the receiver reads ws_native_data.json when the alarm
     * arrives.
     */
    private Notification alarm(int type, String gameData) throws Exception {
        DartSide.writeGameFile("ws_native_data.json", gameData);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll drops the previous test's notification, so a null result below means nothing
        // was posted this time.
        manager.cancelAll();
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("info", "{\"type\":" + type + "}"));
        // Only id 10022 is read, the id that every type checked here posts under.
        return shadowOf(manager).getNotification(10022);
    }

    /** The name and day that the notification's click tracks, or null when none was posted. */
    private String sent(int type, String gameData) throws Exception {
        // Clearing first removes the last-send time and the daily count, so gameData alone decides
        // the category.
        prefs().edit().clear().commit();
        Notification notification = alarm(type, gameData);
        if (notification == null) return null;
        // The content intent's saved Intent holds the extras that a click later tracks.
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        return click.getStringExtra("notifName") + " " + click.getStringExtra("day");
    }

    @Test
    public void eachSendingTypePostsItsNotificationWithBothViews() throws Exception {
        for (int type : new int[] {1, 3, 4, 5}) {
            prefs().edit().clear().commit();
            // ssdqn true is needed because type 4 posts only with it, as
            // questNotificationNeedsACurrentPlayerAndAnOpenQuest shows.
            Notification notification = alarm(type, game("ssdqn", true));
            assertNotNull("type " + type, notification);
            assertEquals(R.layout.wope_day_offer_layout_compact, notification.contentView.getLayoutId());
            // Each notification carries a compact view and an expanded medium view.
            assertEquals(R.layout.wope_day_offer_layout_medium, notification.bigContentView.getLayoutId());
        }
    }

    @Test
    public void notificationsGoOutOnlyFrom7To22LocalTime() throws Exception {
        for (int hour : new int[] {6, 7, 22, 23}) {
            atHour(hour);
            // Hours 7 and 22 are both allowed, while 6 and 23 are not. Even milestone type 5 is
            // held outside the window.
            assertEquals("hour " + hour, hour == 7 || hour == 22, sent(5, game()) != null);
        }
    }

    @Test
    public void recentSendGapAndDailyLimitOfThree() throws Exception {
        prefs().edit().clear().commit();
        assertNotNull(alarm(1, game()));
        // Each send stamps last_daily_notif. The next one needs a gap somewhere between 11 and 13
        // hours.
        assertNull("sent just now", alarm(3, game()));
        lastSentHoursAgo(11);
        assertNull("sent 11 hours ago", alarm(3, game()));
        lastSentHoursAgo(13);
        assertNotNull("sent 13 hours ago", alarm(3, game()));

        // date_sent is compared as dd/MM/yyyy in the default zone, so matching today makes
        // times_sent count.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime());
        prefs().edit().putInt("times_sent", 3).putString("date_sent", today).commit();
        lastSentHoursAgo(13);
        assertNull("limit reached", alarm(1, game()));
        // The limit of three blocks type 1 but not milestone type 5.
        assertNotNull("milestones are forced", alarm(5, game()));
        // Any other date starts a new day's count.
        prefs().edit().putString("date_sent", "01/01/2000").commit();
        assertNotNull("a new day", alarm(1, game()));
    }

    private void lastSentHoursAgo(int hours) {
        // 1000L makes the last multiplication long; 13 hours is 46,800,000 ms.
        prefs().edit().putLong("last_daily_notif", System.currentTimeMillis() - hours * 3600 * 1000L).commit();
    }

    @Test
    public void heldWhileTheGameIsOpenExceptMilestones() throws Exception {
        AlarmReceiver.setAppBackground(false);
        assertNull(sent(1, game()));
        // In the foreground, type 1 is held while milestone type 5 still goes out as C0 for a
        // current player.
        assertEquals("daily_reward_milestone C0", sent(5, game()));
    }

    @Test
    public void currentAndLapsedPlayersGetTheirCategories() throws Exception {
        // ll 3 gives C3 for a current player. Lapsed players get L plus their lapsed days.
        assertEquals("brain C3", sent(1, game("ll", 3)));
        assertEquals("hint L1", sent(1, game("cl", lapsed(1))));
        assertEquals("country L5", sent(3, game("cl", lapsed(5))));
        assertEquals("puzzle L10", sent(1, game("cl", lapsed(10))));
        assertEquals("hint L27", sent(1, game("cl", lapsed(27))));
        // 28 days lapsed gets nothing, and 27 is the last day still covered.
        assertNull(sent(1, game("cl", lapsed(28))));
        assertNull(sent(1, game("cl", lapsed(3))));
        // Day 3 sends only when drv is true, and then it is the daily reward.
        assertEquals("daily_reward_1 L3", sent(1, game("cl", lapsed(3), "drv", true)));
    }

    @Test
    public void questNotificationNeedsACurrentPlayerAndAnOpenQuest() throws Exception {
        assertEquals("daily_quest C0", sent(4, game("ssdqn", true)));
        // An open quest needs ssdqn true and idqc false.
        assertNull(sent(4, game("ssdqn", true, "idqc", true)));
        assertNull(sent(4, game()));
        // A lapsed player gets no quest notification even with ssdqn true.
        assertNull(sent(4, game("ssdqn", true, "cl", lapsed(5))));
    }

    @Test
    public void dailyRewardCountsOnlyWithinItsWindow() throws Exception {
        // Seconds, because drndt is compared in seconds.
        long now = System.currentTimeMillis() / 1000;
        // drndt 1000 s ago is inside the window. drndr then picks daily_reward_1 or _2, and drmrd
        // picks the milestone.
        assertEquals("daily_reward_1 C0", sent(1, game("drv", true, "drndt", now - 1000, "drndr", 1)));
        assertEquals("daily_reward_2 C0", sent(1, game("drv", true, "drndt", now - 1000, "drndr", 2)));
        assertEquals("daily_reward_milestone C0", sent(1, game("drv", true, "drndt", now - 1000, "drmrd", true)));
        // 86000 s ago still counts while 86500 s does not, so the window ends between them, near a
        // day of 86400 s.
        assertEquals("daily_reward_1 C0", sent(1, game("drv", true, "drndt", now - 86000, "drndr", 1)));
        assertEquals("brain C0", sent(1, game("drv", true, "drndt", now - 86500)));
        // A future drndt or drv false both fall back to brain.
        assertEquals("brain C0", sent(1, game("drv", true, "drndt", now + 100)));
        assertEquals("brain C0", sent(1, game("drndt", now - 1000)));
    }
}
