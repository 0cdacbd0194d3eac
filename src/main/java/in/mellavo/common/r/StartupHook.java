/*
 * Provides a static run hook taking an Activity, whose body performs no work.
 */
package in.mellavo.common.r;

import android.app.Activity;

public class StartupHook {
    public static void run(Activity activity) {}
}
