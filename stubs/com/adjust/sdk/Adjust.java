/*
 * Stand-in for the Adjust attribution SDK, which is not served here: it keeps no session and sends
 * nothing, and logs what the app hands it.
 */
package com.adjust.sdk;

import android.util.Log;

public final class Adjust {

    private static final String TAG = "Adjust";
    private static boolean enabled;

    private Adjust() {
    }

    public static void onCreate(AdjustConfig config) {
        enabled = true;
        Log.d(TAG, "onCreate: token " + config.appToken + ", environment " + config.environment);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void onPause() {
        Log.d(TAG, "onPause");
    }

    public static void onResume() {
        Log.d(TAG, "onResume");
    }
}
