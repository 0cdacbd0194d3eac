/*
 * Checks how InstallReferrerHandler turns Play install-referrer details into tracking. details()
 * builds the ReferrerDetails from a Bundle, the handler runs alongside DartSide, and each test
 * reads the result from what Dart received, a preference flag, or Robolectric's log for tag
 * wordsearch.
 */
package in.mellavo;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.android.installreferrer.api.ReferrerDetails;

import in.mellavo.common.InstallReferrerHandler;
import in.mellavo.wordsearch.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    private static ReferrerDetails details(String referrer) {
        Bundle bundle = new Bundle();
        bundle.putString("install_referrer", referrer);
        // Both timestamps reappear in the tracked data as 1700000000_1700000042, click time first.
        bundle.putLong("referrer_click_timestamp_seconds", 1700000000L);
        bundle.putLong("install_begin_timestamp_seconds", 1700000042L);
        return new ReferrerDetails(bundle);
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("wordsearch").stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void installReferrerIsTrackedOnceWithItsUtmValues() throws Exception {
        MainActivity activity = DartSide.start();
        DartSide.writeGameFile("ws_native_data.json", "{\"sid\":\"\"}");
        // The referrer arrives URL-encoded (%3D is =, %26 is &), so it reads
        // utm_source=google&utm_medium=cpc&utm_campaign=spring once decoded.
        new InstallReferrerHandler().handleReferrerDetails(details("utm_source%3Dgoogle%26utm_medium%3Dcpc%26utm_campaign%3Dspring"));
        // google, cpc and spring fill the first, second and fifth fields. The empty sid written
        // above gives this form of the message.
        DartSide.await(() -> DartSide.receivedContaining("\"data\":\"install:google:cpc:unknown_dl::spring:1700000000_1700000042:0:\""));
        // Await polls, because the flag is set after the handling rather than inside the call.
        DartSide.await(() -> activity.getSharedPreferences("prefs_misc", Context.MODE_PRIVATE).getBoolean("install_referrer", false));

        // With the flag already set, a second fetch stops early and only logs.
        new InstallReferrerHandler().fetchInstallReferrer(activity);
        assertTrue(logged("install referrer data: details already fetched"));
    }

    @Test
    public void pairsWithoutEqualsAreSkippedAndASessionMakesItReact() throws Exception {
        DartSide.start();
        DartSide.writeGameFile("ws_native_data.json", "{\"sid\":\"s1\"}");
        // broken has no =, so it is skipped without breaking the parse, and utm_term=x still
        // lands.
        new InstallReferrerHandler().handleReferrerDetails(details("utm_source=fb&broken&utm_term=x"));
        // With sid s1 the handler logs a react line: source fb, then term x two fields later, all
        // separated by semicolons.
        assertTrue(logged("Install info:react;fb;;x;;"));
    }
}
