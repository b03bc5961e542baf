/*
 * Static pass-throughs to android.util.Log at verbose, debug, warning and error level, with tag
 * and message unchanged.
 */
package com.mirorix.utils;

import android.util.Log;

/**
 * Writes through android.util.Log under the given tag.
 */
public class Logger {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Logs the throwable with its stack.
     */
    public static void e(String tag, Throwable e) {
        // The message is e.toString(), so a null e throws NullPointerException before anything is
        // logged.
        Log.e(tag, e.toString(), e);
    }
}
