package in.mellavo;

import static org.junit.Assert.assertTrue;

import in.mellavo.wordsearch.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric as Android would, plays Dart's side once and
 * prints what Dart received and what the server stand-in got. Run with mvn -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = DartSide.start();
        // Calls the psutil handler as Dart would.
        DartSide model = DartSide.call("psutil", DartSide.args("a", "getDeviceModel"));
        // Waits for the first server request so the printout below shows the start traffic.
        DartSide.await(() -> !DartSide.server.requests.isEmpty());
        System.out.println("Dart asked getDeviceModel, answered: " + model.value);
        for (Object message : DartSide.received()) System.out.println("Dart received: " + message);
        for (String request : DartSide.server.requests) System.out.println("Server got: " + request);
        assertTrue(activity != null && !DartSide.received().isEmpty());
    }
}
