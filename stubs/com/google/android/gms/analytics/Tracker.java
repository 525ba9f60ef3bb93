/*
 * Stand-in for com.google.android.gms.analytics.Tracker (Google Play services analytics), which cannot be
 * had here: no served artefact builds with the support library this app uses (see android-build.md).
 * The app only creates and keeps trackers; this one logs its creation through the app's Logger.
 */
package com.google.android.gms.analytics;

import com.zalrebex.zangi.core.util.Logger;

public class Tracker {

    private static final String TAG = Tracker.class.getCanonicalName();

    Tracker(int configResId) {
        Logger.info(TAG, "Tracker created from config 0x" + Integer.toHexString(configResId));
    }
}
