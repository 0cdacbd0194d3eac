/*
 * Drives a fully started app through Dart's method channel. It checks what each call answers and
 * what reaches Dart on the message channel, the alarms, the toasts, the started activities and the
 * log. Each test starts from DartSide.start, reads results through the DartSide object that comes
 * back, and uses Robolectric shadows for battery, alarms, packages and connectivity. Several tests
 * depend on timing: idling the main looper, polling for work done on other threads, or sleeping on
 * the wall clock.
 */
package in.mellavo;

import static in.mellavo.DartSide.args;
import static in.mellavo.DartSide.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import in.mellavo.common.PsUtil;
import in.mellavo.common.s.FlutterHostActivity;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Dart's calls on the method channel of a started app. */
@RunWith(RobolectricTestRunner.class)
public class DartCallsTest {
    private Application app;

    /**
     * Launches MainActivity, answers dartChannelInitialized and idles the main looper, so Dart
     * counts as ready before any test call.
     */
    @Before
    public void start() throws Exception {
        DartSide.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Throws when Dart has received nothing yet.
     */
    private String lastReceived() {
        List<Object> received = DartSide.received();
        return received.get(received.size() - 1).toString();
    }

    /**
     * Each alarm's request code is its slot; sorting makes the list independent of the order of
     * scheduling.
     */
    private List<Integer> scheduledSlots() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .map(alarm -> shadowOf(alarm.operation).getRequestCode()).sorted().collect(Collectors.toList());
    }

    @Test
    public void deviceQueriesAreAnswered() {
        assertEquals("robolectric", call("psutil", args("a", "getDeviceModel")).value);
        assertEquals("1", call("psutil", args("a", "versionCode")).value);
        // An unknown psutil action is still answered, with null, rather than reported as not
        // implemented.
        DartSide unknown = call("psutil", args("a", "noSuchAction"));
        assertTrue(unknown.answered);
        assertNull(unknown.value);
    }

    @Test
    public void forceUpdateEndsInItsFailureListenerWithoutPlayStore() throws Exception {
        assertEquals("forceUpdate", call("psutil", args("a", "forceUpdate")).value);
        // The failure arrives on another thread, so await polls the log for up to about 45 seconds
        // of wall time (900 rounds of 50 ms).
        DartSide.await(() -> ShadowLog.getLogsForTag("Sqflite").stream().anyMatch(log -> log.msg.equals("force update failed")));
    }

    @Test
    public void batteryToastCustomViewAndCriticalMessage() {
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42);
        assertEquals(42, call("getBatteryLevel", null).value);
        assertTrue(call("showNativeToast", args("msg", "Well done")).answered);
        assertEquals("Well done", ShadowToast.getTextOfLatestToast());

        assertTrue(call("initializeCustomView", null).answered);
        assertEquals(FlutterHostActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The true flag holds this request until the host activity exists; it is delivered
        // unchanged once that activity is created.
        GameFacade.sendRequest("{\"route\":\"critical\"}", true);
        Intent host = shadowOf(app).getNextStartedActivity();
        assertFalse(DartSide.receivedContaining("critical"));
        Robolectric.buildActivity(FlutterHostActivity.class, host).create();
        assertEquals("{\"route\":\"critical\"}", lastReceived());
    }

    @Test
    public void userProfileUpdatesReachDart() {
        // Each update answers 1 and forwards its fields; name and email travel as cn and ce, and
        // accepting the policy sends an empty object.
        assertEquals(1, call("updateAgeRange", args("cmin", "18", "cmax", "24")).value);
        assertEquals("{\"cmin\":\"18\",\"cmax\":\"24\"}", lastReceived());
        assertEquals(1, call("updateNameEmail", args("name", "Ann", "email", "ann@mail.test")).value);
        assertEquals("{\"cn\":\"Ann\",\"ce\":\"ann@mail.test\"}", lastReceived());
        assertEquals(1, call("updateChosenCountry", args("cc", "IN")).value);
        assertEquals("{\"cc\":\"IN\"}", lastReceived());
        assertEquals(1, call("acceptPrivacyPolicy", null).value);
        assertEquals("{}", lastReceived());
    }

    @Test
    public void privacyDataIsAccepted() {
        assertEquals(1, call("data_privacy", args("consent", "all")).value);
    }

    @Test
    public void miniGamesSendOnlyTheArgumentsPresent() {
        for (String game : new String[] {"PSContent", "LetterHunt", "LetterRush", "WordSearch", "Boggle"}) {
            // The a argument selects the event and is not forwarded; only eventType remains.
            assertEquals(true, call(game, args("a", "assetsDownloaded", "eventType", game)).value);
            assertEquals("{\"eventType\":\"" + game + "\"}", lastReceived());
        }
        assertEquals(true, call("LetterHunt", args("a", "objectRevealed", "objectIndex", 3, "score", 70)).value);
        // Both numbers, 3 and 70, reach Dart as numbers, not strings.
        assertEquals("{\"score\":70,\"objectIndex\":3}", lastReceived());
    }

    @Test
    public void experimentVariantComesFromTheAdConfiguration() throws Exception {
        // The file must exist before the lookup, because AdManager keeps a configuration once it
        // has read one.
        DartSide.writeGameFile("ad_intelligence.json", "{\"hint_button\":\"B\"}");
        assertEquals("B", call("experiment", args("name", "hint_button")).value);
        // A name the configuration lacks gives the empty string, not null.
        assertEquals("", call("experiment", args("name", "unknown")).value);
    }

    @Test
    public void facebookAndMopubAnswerFalse() {
        assertEquals(false, call("facebook", args("a", "login")).value);
        assertEquals(false, call("mopub", null).value);
    }

    @Test
    public void flutterExceptionIsLogged() {
        assertEquals(1, call("logFlutterException", args("e", "Bad state", "s", "#0      Board.solve (package:ws/board.dart:12:5)")).value);
    }

    @Test
    public void flutterTrackingReachesDartSanitizedOncePerSecond() throws Exception {
        // Both calls must fall in one wall-clock second for the second call to be suppressed.
        DartSide.startOfASecond();
        int before = DartSide.received().size();
        assertEquals(1, call("sendTrackingFlutter", args("k", "level", "p", "win:fast\n", "c", "", "o", "3", "f", "", "g", "")).value);
        assertEquals(1, call("sendTrackingFlutter", args("k", "level", "p", "win:fast\n", "c", "", "o", "3", "f", "", "g", "")).value);
        // Two identical calls give one message. The colon inside win:fast became a dash and the
        // newline was dropped, so the value cannot add fields to the colon-separated data.
        assertEquals(List.of("{\"route\":\"psUtil\",\"action\":\"tracking\",\"data\":\"level:win-fast::3::::1:\"}"),
                DartSide.received().subList(before, DartSide.received().size()));
    }

    @Test
    public void gameSpecificSchedulesAlarmsAndVerifiesPurchases() {
        assertEquals("true", call("gameSpecific", args("a", "setupDailyAlarm")).value);
        // The daily setup schedules slots 1, 3 and 4; the test notification adds slot 5.
        assertEquals(List.of(1, 3, 4), scheduledSlots());
        assertEquals("true", call("gameSpecific", args("a", "sendTestNotif")).value);
        assertEquals(List.of(1, 3, 4, 5), scheduledSlots());
        assertEquals("true", call("gameSpecific", args("a", "adjustPurchaseVerification", "sku", "coins", "purchaseToken", "t")).value);
        // Purchase verification is answered true at once, and its outcome, Failed here, reaches
        // Dart as a separate message.
        assertEquals("{\"route\":\"native\",\"action\":\"adjustPurchaseVerification\",\"status\":\"Failed\"}", lastReceived());
    }

    @Test
    public void questNotificationIsScheduledOnlyWhenDue() {
        // The unlock is 3 hours and 125 seconds ahead, in epoch seconds, as updateQuestNotifs
        // takes it.
        int unlock = (int) (System.currentTimeMillis() / 1000) + 3 * 3600 + 125;
        call("updateQuestNotifs", args("dailyQuestUnlockTime", unlock, "shouldShowDailyQuestNotif", true, "isDailyQuestCompleted", true));
        call("updateQuestNotifs", args("dailyQuestUnlockTime", unlock, "shouldShowDailyQuestNotif", false, "isDailyQuestCompleted", false));
        // A completed quest, or one not meant to be shown, schedules nothing.
        assertTrue(scheduledSlots().isEmpty());

        assertTrue(call("updateQuestNotifs", args("dailyQuestUnlockTime", unlock, "shouldShowDailyQuestNotif", true, "isDailyQuestCompleted", false)).answered);
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(4, shadowOf(alarm.operation).getRequestCode());
        Calendar expected = Calendar.getInstance();
        expected.setTimeInMillis(unlock * 1000L);
        Calendar scheduled = Calendar.getInstance();
        scheduled.setTimeInMillis(alarm.triggerAtTime);
        // Only hour, minute and second are compared, since only those are passed to the scheduler.
        for (int field : new int[] {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND}) {
            assertEquals(expected.get(field), scheduled.get(field));
        }
    }

    @Test
    public void installedAppsAreFoundAndLaunched() {
        // Two of the three bundles are installed, and only com.studio.c gets a launcher activity.
        for (String bundle : new String[] {"com.studio.a", "com.studio.c"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = bundle;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        ComponentName launcher = new ComponentName("com.studio.c", "com.studio.c.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // Game ids are matched to bundle ids by position, so the installed bundles a and c give
        // ids 1 and 3.
        assertEquals(List.of("1", "3"), call("getInstalledApps", args("bundleIds", "com.studio.a,com.studio.b,com.studio.c", "gameIds", "1,2,3")).value);
        assertTrue(call("launchAnotherApp", args("bundleId", "com.studio.c")).answered);
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
        // A method name the handler does not know is reported as not implemented.
        assertTrue(call("noSuchMethod", null).notImplemented);
    }

    @Test
    public void sharedDataGoesBetweenGames() {
        call("shareDataBetweenGames", args("allGamesData", "{\"ws\":4}", "crossGameProgress", "7"));
        // The second bundle is this app's own, so its provider returns what the previous call
        // saved; com.studio.none answers nothing and is left out.
        assertTrue(call("gettingSharedData", args("androidBundleIds", "com.studio.none,in.mellavo.wordsearch", "androidGameIds", "5,22")).answered);
        // allGamesData arrives as a string holding escaped JSON, not as a nested object.
        assertEquals("{\"route\":\"pspn\",\"controller\":\"quests\",\"action\":\"gettingSharedData\","
                + "\"data\":{\"22\":{\"allGamesData\":\"{\\\"ws\\\":4}\",\"crossGameProgress\":\"7\"}}}", lastReceived());
    }

    @Test
    public void flutterHostLifecycleReachesDart() {
        // The main activity is paused and stopped first, so that only the host's lifecycle
        // messages are counted.
        DartSide.main.pause().stop();
        int before = DartSide.received().size();
        ActivityController<FlutterHostActivity> host = Robolectric.buildActivity(FlutterHostActivity.class).setup();
        host.pause().stop();
        String sent = DartSide.received().subList(before, DartSide.received().size()).toString();
        // The host's start and stop together send these six actions; the test checks only that
        // each is present, not their order.
        for (String action : new String[] {"onStart", "onResume", "gettingSharedData", "onPause", "shareDataBetweenGames", "onStop"}) {
            assertTrue(action, sent.contains("\"action\":\"" + action + "\""));
        }
        // A session that began 301 seconds ago makes a restart finish the host activity.
        GameSpecificBridge.setSessionStart(PsUtil.getTimeSeconds() - 301);
        host.restart();
        assertTrue(host.get().isFinishing());
    }

    @Test
    public void gameFacadeReachesWhatItFronts() {
        assertTrue(GameFacade.isPurchaseValid("coins", "token"));
        // With the false flag the request is delivered at once, unchanged, without idling.
        GameFacade.sendRequest("{\"route\":\"facade\"}", false);
        assertEquals("{\"route\":\"facade\"}", lastReceived());
    }

    @Test
    public void networkStateIsCachedForFiveSeconds() throws Exception {
        assertTrue(PsUtil.isOnline());
        // With no active network, the cached online answer still holds until the cache expires
        // after five seconds; the 5100 ms sleep goes past that.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(PsUtil.isOnline());
        Thread.sleep(5100);
        assertFalse(PsUtil.isOnline());
    }
}
