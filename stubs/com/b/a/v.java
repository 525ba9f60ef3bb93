/*
 * Stand-in for com.b.a.v, the entry class of the outside event and crash-reporting SDK (an obfuscated
 * build, so its names are the SDK's own and cannot change), which cannot be had here: its reporting
 * service is outside this machine. It logs the session settings and the events through the app's Logger;
 * nothing is sent anywhere.
 */
package com.b.a;

import android.content.Context;

import com.zalrebex.zangi.core.util.Logger;

public class v {

    private static final String TAG = v.class.getCanonicalName();

    /** Starts the reporting session under the app's key (the key is not logged). */
    public static void a(Context context, String apiKey) {
        Logger.info(TAG, "Reporting session started");
    }

    /** Turns on or off the capture of the app's log lines for crash reports. */
    public static void a(boolean enabled) {
        Logger.info(TAG, "Log capture " + (enabled ? "on" : "off"));
    }

    /** Sets how many log lines a crash report carries. */
    public static void a(int linesCount) {
        Logger.info(TAG, "Crash reports carry " + linesCount + " log lines");
    }
}
