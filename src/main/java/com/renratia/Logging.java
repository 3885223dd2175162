/*
 * Static wrappers that pass the tag and message unchanged to android.util.Log at debug, warning or
 * error level, with an optional throwable for errors.
 */
package com.renratia;

import android.util.Log;

/**
 * The app's log, written to android.util.Log.
 */
public final class Logging {

    private Logging() {
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logError(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
