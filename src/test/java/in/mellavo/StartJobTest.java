/*
 * Launches MainActivity without extras and checks that messages to Dart wait for
 * dartChannelInitialized, while the first-launch sync reaches the server regardless.
 */
package in.mellavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void startHoldsMessagesUntilDartIsReadyAndSyncsFirstLaunch() throws Exception {
        DartSide.launch(null);
        DartSide.await(() -> !DartSide.server.requests.isEmpty());
        // The server has already got a request, yet Dart has received nothing.
        assertTrue(DartSide.received().isEmpty());

        DartSide.call("dartChannelInitialized", null);
        DartSide.await(() -> DartSide.receivedContaining("blockingCalls"));
        List<Object> received = DartSide.received();
        // Held messages arrive in order: onStart with appActive false before onResume with true.
        assertEquals("{\"route\":\"psUtil\",\"action\":\"onStart\",\"appActive\":false}", received.get(0));
        assertEquals("{\"route\":\"psUtil\",\"action\":\"onResume\",\"appActive\":true}", received.get(1));
        assertTrue(DartSide.server.requests.stream().anyMatch(r -> r.startsWith("/tracking/rest {\"c\":\"track\",\"a\":\"sync\"")
                && r.contains("dummy_refid:first_launch:start:")));
    }
}
