/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Play services analytics), which
 * cannot be had here: no served artefact builds with the support library this app uses (see
 * android-build.md). It hands out trackers that log through the app's Logger; nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** Makes a tracker configured by the given xml resource. */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
