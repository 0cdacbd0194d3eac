/*
 * Checks server time and HTTP tracking against GameServer while Dart's channel is never
 * initialized. setUp hands the application to AppInitializer, GameConfig, Tracking and ServerTime
 * before any call, and keeps the server's request list, whose entries read "<path> <data>".
 * syncs() counts the tracking requests with controller track and action sync that contain a given
 * fragment.
 */
package in.mellavo;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import in.mellavo.common.AppInitializer;
import in.mellavo.common.PsUtil;
import in.mellavo.common.ServerTime;
import in.mellavo.common.Tracking;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Server time and tracking over HTTP against the server stand-in, with Dart's channel not ready. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
    private Application app;
    private List<String> requests;

    @Before
    public void setUp() throws Exception {
        requests = DartSide.server().requests;
        app = RuntimeEnvironment.getApplication();
        AppInitializer.setContext(app);
        GameConfig.setContext(app);
        Tracking.setContext(app);
        ServerTime.setContext(app);
    }

    private long syncs(String part) {
        return requests.stream().filter(r -> r.startsWith("/tracking/rest {\"c\":\"track\",\"a\":\"sync\"") && r.contains(part)).count();
    }

    @Test
    public void serverTimeResetsAfterARebootThenFollowsTheServerClock() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("in.mellavo.wordsearch.serverTimePrefs", Context.MODE_PRIVATE);
        // A saved elapsed time later than now cannot come from this boot. The timestamp falls back
        // to the device clock within 2 s, and the stored server time is reset to 0.
        prefs.edit().putLong("last_synced_server_time", 1000).putLong("last_synced_elapsed_time", SystemClock.elapsedRealtime() + 60000).commit();
        assertEquals(PsUtil.getTimeSeconds(), GameFacade.getTimestamp(), 2);
        assertEquals(0, prefs.getLong("last_synced_server_time", -1));

        ServerTime.syncServerTime();
        DartSide.await(() -> prefs.getLong("last_synced_server_time", 0) > 0);
        // After the sync, one idle hour must move the timestamp 3600 s ahead of PsUtil's device
        // time, within 5 s.
        DartSide.idle(3600 * 1000);
        assertEquals(PsUtil.getTimeSeconds() + 3600, GameFacade.getTimestamp(), 5);
    }

    @Test
    public void trackingGoesOverHttpWhileDartIsNotReady() throws Exception {
        DartSide.writeGameFile("ws_native_data.json", "{\"tr\":\"ref7\",\"pi\":\"p9\"}");
        Tracking.track("level", "win", "", "4", "", "", "", "1", "");
        // rid and gps come from tr and pi in the game file, and the tr field joins tr and the
        // event fields with colons.
        DartSide.await(() -> syncs("\"rid\":\"ref7\",\"gps\":\"p9\",\"tr\":\"ref7:level:win::4:::") == 1);
    }

    @Test
    public void syncNeedsAReferenceIdExceptOnFirstLaunch() throws Exception {
        DartSide.writeGameFile("ws_native_data.json", "{\"tr\":\"\"}");
        // With tr empty, level/lose is dropped, while first_launch below still goes out using
        // dummy_refid.
        Tracking.sendSync("level", "lose", "", "", "", "", "", "1", "");
        Tracking.sendSync("first_launch", "retry", "", "", "", "", "", "1", "");
        DartSide.await(() -> syncs("dummy_refid:first_launch:retry:") == 1);
        // The pause gives a dropped request time to appear, so a count of 0 means it was not sent.
        Thread.sleep(500);
        assertEquals(0, syncs(":level:lose:"));
    }

    @Test
    public void sameEventInTheSameSecondIsSentOnce() throws Exception {
        DartSide.writeGameFile("ws_native_data.json", "{\"tr\":\"ref8\"}");
        // Starting at the top of a second keeps all three calls within one second.
        DartSide.startOfASecond();
        Tracking.sendSync("shop", "open", "", "", "", "", "", "1", "");
        Tracking.sendSync("shop", "open", "", "", "", "", "", "1", "");
        Tracking.sendSync("shop", "close", "", "", "", "", "", "1", "");
        // Waiting for close, then pausing, lets both opens settle before they are counted. The
        // duplicate open goes out once.
        DartSide.await(() -> syncs("ref8:shop:close:") == 1);
        Thread.sleep(500);
        assertEquals(1, syncs("ref8:shop:open:"));
    }
}
