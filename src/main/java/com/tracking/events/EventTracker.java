package com.tracking.events;

import com.zalrebex.zangi.core.util.Logger;

/**
 * The app's event log: records what the user did (a chat started, a sticker sent) with its level.
 */
public class EventTracker {
    private static final String TAG = EventTracker.class.getCanonicalName();

    public static void log(String event, EventLevel level) {
        Logger.i(TAG, level + ": " + event);
    }
}
