/*
 * Application entry point. It makes three calls on v, with a key, a flag and a log line count,
 * before the base ZangiApplication.onCreate runs. It also builds Google Analytics trackers lazily
 * per TrackerType and broadcasts an app-wide intent when the system reports low memory.
 */
package com.zalrebex.wisp;

import android.content.Intent;

import com.b.a.v;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.Logger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class ZangiMainApplication extends ZangiApplication {

    private static final String TAG = ZangiMainApplication.class.getCanonicalName();

    private static final String MINT_API_KEY = "YOUR_MINT_API_KEY";
    private static final int MINT_LOG_LINES_COUNT = 1000;
    /*
     * Identifies the tracker to use; each tracker is created once and cached
     * in mTrackers.
     */
    public enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
    }

    private Map<TrackerType, Tracker> mTrackers = new HashMap<TrackerType, Tracker>();

    public ZangiMainApplication() {
        Logger.i(TAG, "AppMainApplication");
    }

    @Override
    public void onCreate() {
        try {
            // Loads and initialises android.os.AsyncTask on the thread running onCreate; any
            // failure is ignored so startup continues.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }

        v.a(this, MINT_API_KEY);
        v.a(true);
        v.a(MINT_LOG_LINES_COUNT);
        super.onCreate();
    }

    /**
     * Synchronized, so concurrent callers asking for one type share one tracker. APP_TRACKER is
     * built from R.xml.app_tracker and GLOBAL_TRACKER from R.xml.global_tracker, each only on its
     * first request.
     */
    public synchronized Tracker getTracker(TrackerType trackerType) {
        if (!mTrackers.containsKey(trackerType)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker = trackerType == TrackerType.APP_TRACKER ? analytics.newTracker(R.xml.app_tracker) : analytics.newTracker(R.xml.global_tracker);
            mTrackers.put(trackerType, tracker);
        }
        return mTrackers.get(trackerType);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The broadcast has no package restriction and is sent before the error log.
        sendBroadcast(new Intent("com.zalrebex.wisp.APPLICATION_LOW_MEMORY"));
        Logger.e(TAG, "!!!!!!!!!!!!!!!!!!!!!!APPLICATION_LOW_MEMORY!!!!!!!!!!!!!!!!!!!!!!");
    }
}
