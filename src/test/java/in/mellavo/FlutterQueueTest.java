/*
 * Checks the bridge's start-up queue. Before Dart reports dartChannelInitialized, plain sends and
 * sends with the queue flag false are dropped, while queued sends wait. Once Dart is ready the
 * queued sends arrive in order, and later sends go out at once.
 */
package in.mellavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import in.mellavo.common.s.FlutterBridge;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlutterQueueTest {

    @Test
    public void queuedMessagesWaitForDartInOrderAndOthersAreDropped() {
        FlutterBridge.initEngine(Robolectric.buildActivity(Activity.class).setup().get());
        FlutterBridge.sendMessage("dropped", false);
        FlutterBridge.sendOrQueue("first", false, true);
        FlutterBridge.sendOrQueue("not queued", false, false);
        FlutterBridge.sendOrQueue("second", false, true);
        DartSide.idle(5000);
        // Five seconds of idling deliver nothing while Dart is not ready.
        assertTrue(DartSide.received().isEmpty());

        DartSide.call("dartChannelInitialized", null);
        DartSide.idle(8000);
        assertEquals(List.of("first", "second"), DartSide.received());
        FlutterBridge.sendMessage("now", false);
        assertEquals(List.of("first", "second", "now"), DartSide.received());
    }
}
