/*
 * Launches the app from a local notification's extras and checks that its click reaches Dart only
 * after Dart signals dartChannelInitialized.
 */
package in.mellavo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationClickTest {

    @Test
    public void notificationClickIsTrackedOnceChannelsAreReady() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("from", "local");
        extras.putString("day", "L5");
        extras.putString("notifName", "country");
        extras.putString("notifSlot", "3");
        extras.putString("textOrImage", "image");
        DartSide.launch(extras);
        DartSide.idle(4000);
        // Four idle seconds pass, yet nothing is sent while the channel is unready.
        assertFalse(DartSide.receivedContaining("local:click"));

        DartSide.call("dartChannelInitialized", null);
        DartSide.idle(8000);
        // The tracked data carries day, name, slot and image type from the extras, in that order.
        assertTrue(DartSide.receivedContaining("\"data\":\"local:click:L5:country:3:image::1:\""));
    }
}
