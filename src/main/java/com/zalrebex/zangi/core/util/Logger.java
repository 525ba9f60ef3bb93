/*
 * Sends the app's log lines to android.util.Log at five levels. Each long-named method calls Log
 * directly, and each one-letter alias forwards to its long form, so both spellings log the same
 * way. Every message passes through String.valueOf, so a null message logs as "null".
 */
package com.zalrebex.zangi.core.util;

import android.util.Log;

/**
 * The app's log: every level goes to android.util.Log under the caller's tag.
 */
public class Logger {

    public static void trace(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        trace(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    /**
     * Logs at error level, and Log.e appends the throwable's stack trace to the message.
     */
    public static void exception(String tag, String msg, Throwable e) {
        Log.e(tag, String.valueOf(msg), e);
    }
}
