// Stand-in for the Adjust attribution SDK (not served here). Nothing in this code starts the SDK,
// and an unstarted SDK has no adid: it answers null.
package com.adjust.sdk;

public class Adjust {
    public static String getAdid() {
        return null;
    }
}
